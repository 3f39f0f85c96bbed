/*
 * Shows a log stream in a RecyclerView backed by LoggingActivityAdapter and lets the user narrow
 * it in two ways. Five checkboxes add or remove a level name in the adapter's logLevelFilterList
 * and then ask it to refilter. A SearchView in the options menu passes each query change or
 * submission to updateFilter with the text. The search listener is created in onCreateOptionsMenu
 * and attached again whenever another menu item is selected.
 */
package com.jalmetia.myme.infrastructure.activities

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.syroza.Logging.Levels
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

import kotlinx.android.synthetic.main.activity_logging.*

class LoggingActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig = ActivityConfig.details("Log Stream")

    private lateinit var mAdapter: LoggingActivityAdapter
    private var searchView: SearchView? = null
    private lateinit var queryTextListener: SearchView.OnQueryTextListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logging)

        // Must be created before the checkbox listeners below, since each of them reads mAdapter.
        mAdapter = LoggingActivityAdapter(this)

        logging_recycler.layoutManager = LinearLayoutManager(this)
        logging_recycler.itemAnimator = DefaultItemAnimator()
        logging_recycler.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        logging_recycler.adapter = mAdapter

        // Each listener edits logLevelFilterList first and only then calls updateFilter(), so the
        // adapter sees the new set of level names; unchecking removes the name that checking
        // added.
        logging_checkbox_debug.setOnCheckedChangeListener { _, isChecked -> if (isChecked) mAdapter.logLevelFilterList.add(Levels.DEBUG.name) else mAdapter.logLevelFilterList.remove(Levels.DEBUG.name); mAdapter.updateFilter(); }
        logging_checkbox_info.setOnCheckedChangeListener { _, isChecked -> if (isChecked) mAdapter.logLevelFilterList.add(Levels.INFO.name) else mAdapter.logLevelFilterList.remove(Levels.INFO.name); mAdapter.updateFilter(); }
        logging_checkbox_verbose.setOnCheckedChangeListener { _, isChecked -> if (isChecked) mAdapter.logLevelFilterList.add(Levels.VERBOSE.name) else mAdapter.logLevelFilterList.remove(Levels.VERBOSE.name); mAdapter.updateFilter(); }
        logging_checkbox_warning.setOnCheckedChangeListener { _, isChecked -> if (isChecked) mAdapter.logLevelFilterList.add(Levels.WARNING.name) else mAdapter.logLevelFilterList.remove(Levels.WARNING.name); mAdapter.updateFilter(); }
        logging_checkbox_error.setOnCheckedChangeListener { _, isChecked -> if (isChecked) mAdapter.logLevelFilterList.add(Levels.ERROR.name) else mAdapter.logLevelFilterList.remove(Levels.ERROR.name); mAdapter.updateFilter(); }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // findItem returns null when the inflated menu has no action_search item, which leaves
        // searchView unset and no listener attached.
        if (searchMenuItem != null) {
            searchView = searchMenuItem.actionView as SearchView
        }
        if (searchView != null) {
            // Takes the searchable configuration registered for this activity's componentName from
            // SearchManager.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))

            queryTextListener = object : SearchView.OnQueryTextListener {
                // Both callbacks filter on the same text, so results update with each keystroke;
                // returning true marks the query as handled, so SearchView skips its default
                // submit action.
                override fun onQueryTextChange(newText: String): Boolean { mAdapter.updateFilter(newText); return true }
                override fun onQueryTextSubmit(query: String): Boolean { mAdapter.updateFilter(query); return true }
            }
            searchView!!.setOnQueryTextListener(queryTextListener)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Returning false leaves the search item's selection unconsumed, so normal menu
            // handling goes on.
            R.id.action_search -> false
            else -> {
                // Attaches the same listener again before default handling of any other item.
                searchView?.setOnQueryTextListener(queryTextListener)
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
