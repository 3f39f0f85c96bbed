/*
 * Shows the groups whose keys the caller passes in the intent, lets the user pick one and returns
 * its id as the activity result. The keys are resolved to TagData by SourcesPickerViewModel and
 * fed to MeSourcePickerAdapter, which shares the same view model. A row tap posts to
 * onTagSelected, and the observer here finishes with RESULT_OK and the id under
 * SELECTED_TAG_ID_KEY.
 */
package com.jalmetia.myme.v6.activities.me.sourcesPicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.me.MeViewModel

class SourcePickerActivity : MasterActivity() {
    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.form("Choose a Group")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_source_picker)

        // Scoped to this activity, so the adapter and the observer below share one onTagSelected.
        val vm = ViewModelProviders.of(this).get(SourcesPickerViewModel::class.java)

        vm.onTagSelected.observe(this) {
            val resultIntent = Intent()
            resultIntent.putExtra(MeViewModel.SELECTED_TAG_ID_KEY, it)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        // A missing extra becomes an empty list, which leads to the empty-state view.
        val tagKeys = intent.getStringArrayListExtra(MeViewModel.AVAILBLE_GROUPS_KEYS) ?: emptyList()


        val groups = vm.getGroups(tagKeys)

        // Empty when no keys were passed or none matched a group in the repository, so the list
        // setup is skipped.
        if (groups.isEmpty()) {
            noData()
            return
        }

        val adapter = MeSourcePickerAdapter(groups, vm)

        findViewById<RecyclerView>(R.id.recycler_view_groups).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view_groups).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recycler_view_groups).addItemDecoration(
            DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        )

        findViewById<RecyclerView>(R.id.recycler_view_groups).adapter = adapter
    }

    private fun noData() {
        findViewById<RecyclerView>(R.id.recycler_view_groups).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.no_groups_to_select).visibility = View.VISIBLE
    }
}
