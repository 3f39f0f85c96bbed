/*
 * Shows the first step of the chart flow, where the user picks data sources and moves on. The
 * picker is preselected from the shared view model's dataSources, so earlier choices survive a
 * return to this step or a rebuilt view. Each change in the selection is pushed back through
 * updateSourcesChanged. The menu's next action posts sourcesSelected, and the view model then
 * decides whether to move on or report that no source was chosen.
 */
package com.jalmetia.myme.v6.activities.stats.chartsFlow.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import com.zalvalin.Data.StreamableWithOrigin
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterFragment
import com.jalmetia.myme.v6.activities.sourcesPicker.OnStreamableSelectedItemsListChangedListener
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerView
import com.jalmetia.myme.v6.activities.stats.chartsFlow.ChartsFlowViewModel

class ChartSourcesFragment : MasterFragment() {

    lateinit var viewModel: ChartsFlowViewModel

    override fun getConfig(): ActivityConfig {
        return ActivityConfig.form("Choose Sources")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_chart_sources, container, false)

        viewModel = ViewModelProviders.of(requireActivity())[ChartsFlowViewModel::class.java]
        rootView.findViewById<SourcePickerView>(R.id.sources_picker)
            .configure()
            .setDisclaimerText(getString(R.string.charts_source_picker_disclaimer_text))
            .setSearchText(getString(R.string.charts_search_hint_text))
            .setSelectedItems(viewModel.dataSources.map {
                it.key
            })
            .apply()
        // Each change replaces the whole list in the view model rather than adding to it.
        rootView.findViewById<SourcePickerView>(R.id.sources_picker)
            .setOnStreamableListSelectionChangedListener(object : OnStreamableSelectedItemsListChangedListener {
                override fun onSelectedItemsChanged(list: List<StreamableWithOrigin>) {
                    viewModel.updateSourcesChanged(list)
                }
            })
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.charts_flow_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_next -> {
                // The posted value itself is ignored; only the event matters to the view model's
                // observer.
                viewModel.sourcesSelected.postValue(true);true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
