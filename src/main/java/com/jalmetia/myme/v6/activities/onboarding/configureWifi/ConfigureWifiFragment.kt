/*
 * Shows the Wi-Fi handshake layout and hands main-button clicks to a presenter created in
 * onViewCreated, which emits on the shared onboarding nextScreen stream.
 */
package com.jalmetia.myme.v6.activities.onboarding.configureWifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class ConfigureWifiFragment : Fragment() {

    private lateinit var presenter: ConfigureWifiPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_handshake_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before the listener is set, so any click finds the lateinit presenter
        // initialized.
        presenter = ConfigureWifiPresenter(this)
        initMainButtonClickListener()
    }

    private fun initMainButtonClickListener() {
        requireView().findViewById<Button>(R.id.main_button).setOnClickListener { presenter.mainButtonClicked() }
    }
}
