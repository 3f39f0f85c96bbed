/*
 * Full-screen list of one person's reminders, opened through createIntent with the person id.
 * onCreate reads the id and builds both view models through factories keyed on it. It then sets
 * the title from the person's name and calls setList, which wires a RecyclerView. Swiping a row
 * asks for confirmation before the reminder is deleted through the view model.
 */
package com.jalmetia.myme.v6.activities.personView.personReminders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.swipeToDelete
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.personView.PersonViewModel

class PersonRemindersActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig {
            return ActivityConfig.details()
        }

    private lateinit var personViewModel: PersonViewModel

    lateinit var viewModel: PersonRemindersViewModel

    companion object {
        /**
         * The extra key must match the one read in onCreate.
         */
        fun createIntent(personId: String, context: Context): Intent {
            return Intent(context, PersonRemindersActivity::class.java).apply {
                putExtra("person_id", personId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_person_reminders)

        // Without the extra the activity cannot build its view models, so it fails at once.
        val personId =
            intent.getStringExtra("person_id")
                ?: throw RuntimeException("can't open PersonActivity without a person id")

        viewModel = ViewModelProviders
            .of(this, PersonRemindersViewModel.Factory(personId))
            .get(PersonRemindersViewModel::class.java)

        personViewModel = ViewModelProviders
            .of(this, PersonViewModel.Factory(application, personId))
            .get(PersonViewModel::class.java)

        // A null or empty name shows "Unknown".
        title = "Icebreakers for ${if (personViewModel.person.name.isNullOrEmpty()) "Unknown" else personViewModel.person.name}"

        setList()
    }

    fun setList() {
        val recyclerAdapter = PersonRemindersAdapter(this,viewModel)
        with(findViewById<RecyclerView>(R.id.recycler_reminders)) {
            layoutManager = LinearLayoutManager(this@PersonRemindersActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = recyclerAdapter
            isNestedScrollingEnabled = false
            // The first lambda allows a swipe only when the adapter has data at that position.
            swipeToDelete( { recyclerAdapter.data(it) != null }, {
                Dialogs.common.showConfirmDeleteDialog(this@PersonRemindersActivity, lifecycle, {
                    // On confirm, the reminder is deleted by its id, if the row still has one.
                    recyclerAdapter.data(it)?.id?.let(viewModel::deleteReminder)
                }, {
                    // On cancel, the row is rebound so the swiped item is drawn again.
                    recyclerAdapter.notifyItemChanged(it)
                })

            })
        }
    }
}
