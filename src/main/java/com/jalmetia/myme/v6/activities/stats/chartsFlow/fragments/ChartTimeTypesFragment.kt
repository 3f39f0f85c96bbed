/*
 * Shows the chart-type samples from the activity-scoped ChartsFlowViewModel in a recycler and
 * switches the screen between loading, empty-message and content states as the samples LiveData
 * emits. onCreateView inflates rootView and fetches viewModel before calling setList, because
 * setList and its observer read both. setLoading is the shared helper that toggles the progress
 * bar and the description text. A tab listener swaps between the time and mood panes independently
 * of the loading state.
 */
package com.jalmetia.myme.v6.activities.stats.chartsFlow.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterFragment
import com.jalmetia.myme.v6.activities.stats.ChartsViewAdapter
import com.jalmetia.myme.v6.activities.stats.chartsFlow.ChartsFlowViewModel

import kotlinx.android.synthetic.main.fragment_chart_time_types.view.*

class ChartTimeTypesFragment : MasterFragment() {

    lateinit var rootView: View
    lateinit var viewModel: ChartsFlowViewModel

    override fun getConfig(): ActivityConfig {
        return ActivityConfig.details("Choose Chart Style")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chart_time_types, container, false)

        // Scoping to requireActivity() returns the same ChartsFlowViewModel instance to every
        // fragment of this activity, so selections made on other screens of the flow are visible
        // here.
        viewModel =
            ViewModelProviders.of(requireActivity()).get(ChartsFlowViewModel::class.java)
        setList()

        // Only selection matters: reselecting or unselecting a tab changes nothing.
        rootView.tabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab 0 shows the time pane and tab 1 the mood pane; any other position leaves
                // both panes as they are.
                when (tab.position) {
                    0 -> {
                        rootView.mood_content.visibility = View.GONE
                        rootView.time_content.visibility = View.VISIBLE
                    }
                    1 -> {
                        rootView.mood_content.visibility = View.VISIBLE
                        rootView.time_content.visibility = View.GONE
                    }
                }


            }
        })

        return rootView
    }




    // Starts in the loading state, then lets the observer pick the final state from each emission.
    fun setList () {
        rootView.content.visibility = View.GONE
        rootView.loading.visibility = View.VISIBLE

        // The adapter gets the same samples LiveData that is observed below, plus the currently
        // selected type from the view model.
        val adapter =
            ChartsViewAdapter(viewLifecycleOwner, viewModel.chartsSamples(), viewModel.typeSelected)
        rootView.recycler_charts_types.layoutManager = LinearLayoutManager(context)
        rootView.recycler_charts_types.itemAnimator = DefaultItemAnimator()
        rootView.recycler_charts_types.adapter = adapter

        // Observed with the fragment's view lifecycle as owner. Null means still loading, an empty list
        // shows the no-types message, and a non-empty list shows the content.
        viewModel.chartsSamples().observe(viewLifecycleOwner, Observer { chartsSamples ->
            if (chartsSamples == null) {
                rootView.content.visibility = View.GONE
                setLoading(true)
            } else if (chartsSamples.isEmpty()) {
                // The content view is not touched here, so it stays hidden from the start of
                // setList and only the message is shown.
                rootView.progress.visibility = View.GONE
                rootView.description.visibility = View.VISIBLE
                rootView.description.text = "No available types for the chosen sources. Please choose another sources."
            } else {
                rootView.content.visibility = View.VISIBLE
                // Calling setLoading(false) hides both the progress bar and the description, so a
                // leftover empty message disappears as well.
                setLoading(false)
            }
        })
    }


    // With show true, the progress bar and description become visible with the loading text. With
    // false, both are hidden and the text is left as it was.
    fun setLoading(show : Boolean) {
        rootView.progress.visibility = if (show) View.VISIBLE else View.GONE
        rootView.description.visibility = if (show) View.VISIBLE else View.GONE

        //If requested show Loading Data
        if (show) {
            rootView.description.text = "Loading Data..."
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
