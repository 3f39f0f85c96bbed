/*
 * Lets the user pick groups for one person, identified by a required intent extra, and returns the
 * chosen groups as an activity result. Group data and saving go through GroupsPickerViewModel, and
 * the adapter gets its data from that view model. Typing in the search view filters the adapter
 * and turns the new-group button on or off. The button adds a tag through the view model. The done
 * menu item is rebuilt with invalidateOptionsMenu whenever the selection may have changed, and is
 * shown only while the selection differs from the initial one. Tapping done saves, then finishes
 * with RESULT_OK. Any other exit finishes with RESULT_CANCELED.
 */
package com.jalmetia.myme.v6.activities.groupsPicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import kotlinx.android.synthetic.main.activity_groups_picker.*

class GroupsPickerActivity : MasterActivity() {


    lateinit var mAdapter: GroupsPickerAdapter
    lateinit var viewModel: GroupsPickerViewModel

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.form()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_groups_picker)

        val personId = intent.getStringExtra(PERSON_ID_KEY)
            ?: throw RuntimeException("this activity must be opened with a personId")
        // Null when the launching intent has no CHOSEN_GROUPS_KEY extra, or when that extra is not
        // a GroupsPickerSelectedData.
        val selectedData = getSelectedData(intent)

        viewModel = ViewModelProviders.of(this, GroupsPickerViewModel.Factory(personId, selectedData)).get(
            GroupsPickerViewModel::class.java)

        viewModel.getPersonName()?.let { title = "groups for $it" }

        // This must run inside onCreate, because isDoneButtonVisible reads the lateinit mAdapter
        // once the options menu is built.
        setList()
        setLoading(false)
        initSearchView()
        initNewGroupButton()
    }

    private fun initSearchView() {
        search_view.setSubmitButtonEnabled(false)
        // Expands the search view straight away, so the field is ready for input.
        search_view.isIconified = false
        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                mAdapter.updateFilter(newText)
                new_group.setTextColor(if(isNewButtonShouldBeEnabled(newText)) ContextCompat.getColor(this@GroupsPickerActivity, R.color.colorAccent) else Color.GRAY)
                new_group.isEnabled = isNewButtonShouldBeEnabled(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })
    }

    private fun isNewButtonShouldBeEnabled(query: String?): Boolean{
        // Elvis binds tighter than &&, so a null or empty query returns false before the name
        // check runs. For example, with an existing group "Work", the query "work" matches
        // case-insensitively and gives false, while "Home" gives true.
        return query?.isEmpty()?.not()
            ?: false && viewModel.getGroupsData().filter { it.name.toLowerCase() == query!!.toLowerCase() }.any().not()
    }

    private fun initNewGroupButton(){
        new_group.setOnClickListener {
            // The query is read before the next line clears the field, otherwise the text would be
            // lost.
            val query = search_view.query.toString()
            search_view.setQuery("", false)
            search_view.clearFocus()
            if (viewModel.getGroupsData().filter { it.name.toLowerCase() == query.toLowerCase() }.any())
                Dialogs.common.showGroupAlreadyExistDialog(this, this.lifecycle, query)
            else {
                viewModel.addNewTag(query)
                // Adding a tag changes the groups, so the done item's visibility is worked out
                // again.
                invalidateOptionsMenu()
            }
        }

        // At startup only emptiness is checked. Duplicate names are caught again in the click
        // handler above.
        new_group.setTextColor(if(search_view.query.toString().isEmpty()) Color.GRAY else ContextCompat.getColor(this,
            R.color.colorAccent))
        new_group.isEnabled = search_view.query.toString().isEmpty().not()
    }


    fun setList() {
        // The callback rebuilds the menu, so the done item follows selection changes made in the
        // list.
        this.mAdapter = GroupsPickerAdapter(viewModel, this){
            invalidateOptionsMenu()
        }
        recycler_groups_picker.layoutManager = LinearLayoutManager(this)
        recycler_groups_picker.itemAnimator = DefaultItemAnimator()
        recycler_groups_picker.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_groups_picker.adapter = mAdapter
    }


    private fun setLoading(isLoading: Boolean){
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        menu?.findItem(R.id.action_done)?.isVisible = isDoneButtonVisible()
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.action_done)?.isVisible = isDoneButtonVisible()
        return super.onPrepareOptionsMenu(menu)
    }

    // The done button is shown only when the selection differs from the initial one
    private fun isDoneButtonVisible(): Boolean{
        // List equality compares element by element and in order, so the same groups selected in a
        // different order still count as a change.
        return  mAdapter.groups.filter { it.isSelected }.toList() != mAdapter.initialGroups
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_done -> {
                // The spinner stays visible until the save callback finishes the activity.
                setLoading(true)
                viewModel.saveChangesInDb {
                    done()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun done() {
        val resultIntent = Intent()
        resultIntent.putExtra(GroupsPickerActivity.CHOSEN_GROUPS_KEY, viewModel.getSelectedData())
        setResult(Activity.RESULT_OK, resultIntent)
        // Calls super.finish() directly so that the overridden finish below does not replace
        // RESULT_OK with RESULT_CANCELED.
        super.finish();
    }

    // Every close path other than done, such as back navigation, reports cancellation with an
    // empty intent.
    override fun finish() {
        setLoading(false)
        setResult(Activity.RESULT_CANCELED, Intent())
        super.finish()
    }

    companion object {

        const val PERSON_ID_KEY = "person_id_key"
        const val  CHOSEN_GROUPS_KEY = "chosen_groups_key"

        /**
         * Sets only the person id. A caller that wants a preselection adds CHOSEN_GROUPS_KEY to
         * the intent, which getSelectedData reads.
         */
        fun createIntent(context: Context, personId: String) : Intent{
            return Intent(context, GroupsPickerActivity::class.java).apply {
                putExtra(PERSON_ID_KEY, personId)
            }
        }

        fun getSelectedData(intent: Intent): GroupsPickerSelectedData?{
            return intent.getSerializableExtra(CHOSEN_GROUPS_KEY) as? GroupsPickerSelectedData
        }
    }
}
