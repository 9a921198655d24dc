/*
 * Holds the loading_layout screen, shown in the container until the page finishes.
 */
package ru.pelridex.app

import androidx.fragment.app.Fragment

class LoadingFragment : Fragment(R.layout.loading_layout)
