/*
 * Holds the failed_layout screen, shown in the container after a page error.
 */
package ru.pelridex.app

import androidx.fragment.app.Fragment

class FailedFragment : Fragment(R.layout.failed_layout)
