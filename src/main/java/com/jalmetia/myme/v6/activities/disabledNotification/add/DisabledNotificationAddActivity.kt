/*
 * Lets the user pick people from a source picker and turns off their notifications on confirm.
 * Callers build the launch intent with createIntent, passing ids to exclude, and onCreate reads
 * them back to limit the picker to people-origin items not in that list. Each selection change
 * invalidates the options menu, so onPrepareOptionsMenu re-checks whether Done is enabled and
 * recolours its title. Pressing Done hands the selected keys to the view model and closes the
 * screen.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.add

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProviders
import com.zalvalin.Data.StreamableDSOriginType
import com.interfaces.extensions.toArrayList
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.sourcesPicker.OnSelectedItemsChangedListener
import kotlinx.android.synthetic.main.activity_add_contact_without_notification.*

class DisabledNotificationAddActivity : MasterActivity() {

    companion object {
        val FILTER_IDS_KEY = "filter_people_ids"
        /**
         * The list is converted to an ArrayList because onCreate reads the extra back with
         * getStringArrayListExtra.
         */
        fun createIntent(context: Context, filterPeopleIds : List<String>) = Intent(context, DisabledNotificationAddActivity::class.java).apply {
            putExtra(FILTER_IDS_KEY, filterPeopleIds.toArrayList())
        }
    }

    lateinit var viewModel: DisabledNotificationAddViewModel

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.form("Select to turn off")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_contact_without_notification)
        viewModel = ViewModelProviders.of(this).get(DisabledNotificationAddViewModel::class.java)

        // A missing extra gives an empty list, so the filter then admits every people-origin item.
        val filterIds = intent.getStringArrayListExtra(FILTER_IDS_KEY) ?: listOf()
        // only people that are not already filtered out can be picked
        source_picker.configure()
                .setFilter { it.origin == StreamableDSOriginType.PEOPLE && !filterIds.toSet().contains(it.key) }
                .apply()

        source_picker.setOnSelectionChangedListener(OnSelectedItemsChangedListener {
            // Makes onPrepareOptionsMenu run again, so the state of Done tracks whether anything
            // is selected.
            invalidateOptionsMenu()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.action_done)
        // Done is enabled only while at least one item is selected, and the span below greys the
        // whole title, from 0 to its length, when it is disabled.
        menuItem.isEnabled = source_picker.getSelectedItems().isNotEmpty()
        val menuItemTitle = SpannableString(menuItem.title)
        val titleColorRes = if (menuItem.isEnabled) R.color.colorPrimary else R.color.gray400
        menuItemTitle.setSpan(ForegroundColorSpan(resources.getColor(titleColorRes)), 0, menuItemTitle.length, 0)
        menuItem.title = menuItemTitle

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_done) {
            // Only the item keys are passed on, so the view model receives person ids rather than
            // picker items.
            val selectedItemsIds = source_picker.getSelectedItems().map { it.key }
            viewModel.addItemsToList(selectedItemsIds)
            finish()
            return true
        }

        else {
            return super.onOptionsItemSelected(item)
        }
    }
}
