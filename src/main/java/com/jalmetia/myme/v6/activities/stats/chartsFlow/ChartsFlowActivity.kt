/*
 * Runs a three-step chart creation flow in one container and swaps the fragment for each step. The
 * flow state lives in an activity-scoped ChartsFlowViewModel, not here. Fragments post the user's
 * choices to it, and the observers below react by replacing the fragment in main_fl, closing the
 * activity or showing a long toast.
 */
package com.jalmetia.myme.v6.activities.stats.chartsFlow

import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.stats.chartsFlow.fragments.ChartNameFragment
import com.jalmetia.myme.v6.activities.stats.chartsFlow.fragments.ChartSourcesFragment
import com.jalmetia.myme.v6.activities.stats.chartsFlow.fragments.ChartTimeTypesFragment

class ChartsFlowActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.form()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charts_flow)

        // A fresh onCreate starts the flow at the sources step; a re-created one keeps its restored fragments.
        if (savedInstanceState == null) {
            setFragments(ChartsFlowState.SOURCES)
        }

        val viewModel = ViewModelProviders.of(this)[ChartsFlowViewModel::class.java]
        // On re-creation the retained view model still holds the last step, and LiveData
        // redelivers that value to the new observer. This flag drops that one replay, so the
        // restored fragment is not replaced by a second copy. After process death the view model
        // is new and its value is null, so nothing is skipped.
        var skipRestoredStep = savedInstanceState != null && viewModel.onNextUi.value != null
        viewModel.onNextUi.observe(this, Observer<ChartsFlowState> {
            if (it == null) return@Observer
            if (skipRestoredStep) {
                skipRestoredStep = false
                return@Observer
            }

            setFragments(it)
        })
        // Any emitted value closes the activity, whether it is true or not.
        viewModel.onFinish.observe(this, Observer<Boolean> {
            finish()
        })

        viewModel.onError.observe(this, Observer<String> {
            if (it == null) return@Observer
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        })

    }

    fun setFragments(state: ChartsFlowState) {
        when (state) {
            ChartsFlowState.SOURCES -> Utils.fragmentTransaction(this, ChartSourcesFragment(), R.id.main_fl, true)
            ChartsFlowState.TIME_TYPES -> Utils.fragmentTransaction(this, ChartTimeTypesFragment(), R.id.main_fl, true)
            ChartsFlowState.NAME -> Utils.fragmentTransaction(this, ChartNameFragment(), R.id.main_fl, true)
        }
    }
}
