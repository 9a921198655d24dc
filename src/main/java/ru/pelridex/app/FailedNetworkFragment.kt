/*
 * Shows the no-network screen and hands each tap on its refresh button to the host's onButtonClick
 * callback.
 */
package ru.pelridex.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

class FailedNetworkFragment : Fragment() {

    /**
     * Stays null until the host assigns it; while null, a tap on the refresh button does nothing.
     */
    var onButtonClick: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.failed_network_layout, container, false)
        view.findViewById<AppCompatButton>(R.id.buttonRefresh)
            .setOnClickListener {
                onButtonClick?.invoke()
            }
        return view
    }
}
