/*
 * Only inflates the no-Bluetooth handshake layout. It has no presenter or listeners, and
 * onDestroyView just calls the superclass, so nothing on this screen itself advances onboarding.
 */
package com.jalmetia.myme.v6.activities.onboarding.enableBT

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class EnableBluetoothFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_handshake_no_ble, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
