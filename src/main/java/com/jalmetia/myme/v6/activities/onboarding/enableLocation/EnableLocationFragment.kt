/*
 * Only inflates the enable-location layout. It has no presenter or listeners, and onDestroyView
 * just calls the superclass, so nothing on this screen itself advances onboarding.
 */
package com.jalmetia.myme.v6.activities.onboarding.enableLocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class EnableLocationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enable_location, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
