/*
 * Shows the last step of the chart flow: a preview card of the chart built from the shared view
 * model's sources and type, plus a field to edit its name before submitting. The preview's title
 * fills the name field, and every edit is copied onto the card's chart_title. Both the save button
 * and the menu's save action post the field text to nameSelected. That makes the view model save
 * the chart and finish the flow.
 */
package com.jalmetia.myme.v6.activities.stats.chartsFlow.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterFragment
import com.jalmetia.myme.v6.activities.stats.chartCard.ChartCardView
import com.jalmetia.myme.v6.activities.stats.chartsFlow.ChartsFlowViewModel

class ChartNameFragment : MasterFragment() {


    lateinit var viewModel: ChartsFlowViewModel

    override fun getConfig(): ActivityConfig {
        return ActivityConfig.details("Name Chart")
    }

    lateinit var rootView: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chart_name, container, false)

        // Scoped to the activity, so this fragment sees the sources and type chosen in earlier
        // steps.
        viewModel = ViewModelProviders.of(requireActivity())[ChartsFlowViewModel::class.java]

        val chartView = ChartCardView(context!!).also { it.enableClose(false) }

        // Cleared first so that the preview card is the container's only child.
        rootView.findViewById<FrameLayout>(R.id.chart_container).let {
            it.removeAllViews()
            it.addView(chartView)
        }

        // Delivery waits until the view lifecycle is started, after the watcher below is attached.
        // Setting the name text therefore also updates the card title, so the field and the title
        // start out equal.
        viewModel.getChartSample().observe(viewLifecycleOwner, Observer { builder ->
            if (builder == null) return@Observer
            chartView.build(builder)

            rootView.findViewById<EditText>(R.id.name_edittext).setText(builder.title)
        })

        rootView.findViewById<EditText>(R.id.name_edittext).addTextChangedListener(

            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    chartView.findViewById<TextView>(R.id.chart_title).setText(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            }
        )

        rootView.findViewById<ImageView>(R.id.clear_btn).setOnClickListener {
            rootView.findViewById<EditText>(R.id.name_edittext).text.clear()
        }

        // Empty text is posted too; the view model ignores only null.
        rootView.findViewById<Button>(R.id.save_btn).setOnClickListener {
            viewModel.nameSelected.postValue(rootView.findViewById<EditText>(R.id.name_edittext).text.toString())
        }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.chart_create_menu, menu)
    }

    /**
     * Does the same as the save button, so both paths post the same value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_save -> {
                viewModel.nameSelected.postValue(rootView.findViewById<EditText>(R.id.name_edittext).text.toString())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
