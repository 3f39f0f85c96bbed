/*
 * Shows the wifi explanation screen. Its main button moves the activity-scoped WifiViewModel to
 * WIFI_SETUP, and the hosting activity then swaps in the setup fragment.
 */
package com.jalmetia.myme.v6.activities.handshake.wifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.R

class HandshakeWifiDescriptionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_handshake_wifi, container, false)
        // Gets the instance HandshakeWifiActivity already created with its Factory, so the
        // fragment and the activity share one state.
        val viewModel = ViewModelProviders.of(requireActivity()).get(WifiViewModel::class.java)
        view.findViewById<Button>(R.id.main_button).setOnClickListener {
            viewModel.moveToSetup()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
