/*
 * One page of the charts screen, listing editable charts for a single ChartTimeUnit. newInstance
 * stores the unit's enum name in the arguments, and onCreateView reads it back. The unit is then
 * passed, with the activity-scoped ChartsViewModel, to EditableChartsAdapter.
 */
package com.jalmetia.myme.v6.activities.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.zalvalin.ChartTimeUnit
import com.jalmetia.myme.R

import kotlinx.android.synthetic.main.fragment_charts_list.view.*

class ChartsListFragment : Fragment() {

    lateinit var chartTimeUnit: ChartTimeUnit
    lateinit var rootView: View
    lateinit var viewModel: ChartsViewModel

    companion object {
        /**
         * The enum is stored by name so that valueOf can rebuild it. The arguments bundle is
         * restored by the framework when the fragment is recreated.
         */
        fun newInstance(chartTimeUnit: ChartTimeUnit) = ChartsListFragment().apply {
            val args = Bundle().apply {
                putString("chart_time_unit_key", chartTimeUnit.name)
            }
            arguments = args
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_charts_list, container, false)
        // A missing argument throws here. A name that matches no ChartTimeUnit constant makes
        // valueOf throw IllegalArgumentException.
        arguments?.getString("chart_time_unit_key")?.let {
            chartTimeUnit = ChartTimeUnit.valueOf(it)
        } ?: throw RuntimeException("must have a TIME UNIT")

        // viewModel is only assigned here, and setList reads it. This step must therefore find the
        // fragment attached to an activity.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(ChartsViewModel::class.java)
        }

        // Runs last because the adapter needs both chartTimeUnit and viewModel already set.
        setList()

        return rootView
    }

    private fun setList() {
        val adapter = EditableChartsAdapter(chartTimeUnit, viewModel, this)

        rootView.recycler_chart.layoutManager = LinearLayoutManager(context)


        rootView.recycler_chart.itemAnimator = DefaultItemAnimator()
        rootView.recycler_chart.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
