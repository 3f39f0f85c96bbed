/*
 * Shows the menu as a plain vertical list. Its adapter is fed by the DynamicMenuViewModel scoped
 * to the hosting activity.
 */
package com.jalmetia.myme.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme_dynamic_menu.DynamicMenuViewModel

/**
 * Lists the current level of the device's general-settings menu. The view model is the one
 * DynamicMenuActivity created with its factory.
 */
class DynamicMenuFragment : Fragment() {

    /**
     * The view is a RecyclerView built in code, with no layout file.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because it is scoped to requireActivity(), this returns the activity's existing instance
        // instead of creating one for the fragment. The adapter receives viewLifecycleOwner, which
        // ends with this view and not with the fragment.
        val vm = ViewModelProviders.of(requireActivity()).get(DynamicMenuViewModel::class.java)
        (view as RecyclerView).adapter = DynamicMenuAdapter(viewLifecycleOwner, vm)
    }
}
