/*
 * Shows a short preview of a person's reminders. It observes the reminders view model, keeps only
 * the two most recently created items and fills two fixed rows; with no reminders it shows a
 * placeholder button instead. Both view models come from the host activity, so their state is
 * shared with anything else that asks that activity for them. Ticking a row's checkbox sends the
 * change to setCompleted. The "all" link and the placeholder both call showRemindersList.
 */
package com.jalmetia.myme.v6.activities.personView.personReminders

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.lib_reminders.Reminder
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.personView.PersonViewModel

class PersonReminderFragment : Fragment() {
    private lateinit var personViewModel: PersonViewModel

    lateinit var viewModel: PersonRemindersViewModel

    companion object {
        fun newInstance(): PersonReminderFragment {
            return PersonReminderFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_person_reminder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the observer below, which reads viewModel. setUi(null) then shows the
        // empty state until the first list arrives.
        initViewModels()
        setUi(null)

        viewModel.reminders().observe(viewLifecycleOwner, Observer {
            // only the two newest reminders are shown here
            val list = it.sortedByDescending{ it.dateCreated }.take(2)
            // Example: reminders created on days 1, 5 and 3 become [day 5, day 3]. A single
            // reminder gives a one-item list.
            setUi(list)
        })

        setViews()
    }

    private fun initViewModels() {
        activity?.also {
            // Scoped to the activity, not the fragment, so the same instance survives this
            // fragment's view being recreated.
            viewModel = ViewModelProviders.of(it).get(PersonRemindersViewModel::class.java)
            personViewModel = ViewModelProviders.of(it).get(PersonViewModel::class.java)
        } ?: throw RuntimeException("fragment must have an activity")
    }

    private fun setViews() {
        requireView().findViewById<Button>(R.id.link_all).setOnFirstClickListener(
            View.OnClickListener { personViewModel.showRemindersList() },
            lifecycle
        )
    }

    private fun setUi(list: List<Reminder>?) {
        // A null list and an empty list take the same path.
        if (list == null || list.isEmpty()) {
            updateEmptyRemindersUI()
        } else {
            // The empty state hides and disables link_all, so a non-empty update has to turn it
            // back on.
            requireView().findViewById<Button>(R.id.no_reminders).visibility = View.GONE
            requireView().findViewById<Button>(R.id.link_all).also {
                it.visibility = View.VISIBLE
                it.isEnabled = true
            }

            // This branch only runs for a non-empty list, so list[0] exists.
            updateFirstReminderUI(list)
            updateSecondReminderUI(list)
        }
    }

    private fun updateEmptyRemindersUI() {
        requireView().findViewById<View>(R.id.reminder1).visibility = View.GONE
        requireView().findViewById<View>(R.id.reminder2).visibility = View.GONE
        requireView().findViewById<Button>(R.id.no_reminders).also {
            it.visibility = View.VISIBLE
            it.setOnFirstClickListener(
                View.OnClickListener { personViewModel.showRemindersList() },
                lifecycle
            )
        }
        requireView().findViewById<Button>(R.id.link_all).also {
            // INVISIBLE keeps the button's layout space, while the reminder rows above use GONE.
            it.visibility = View.INVISIBLE
            it.isEnabled = false
        }
    }

    private fun updateFirstReminderUI(list: List<Reminder>) {
        requireView().findViewById<View>(R.id.reminder1).visibility = View.VISIBLE
        val oneReminder = list[0]

        requireView().findViewById<View>(R.id.reminder1).findViewById<TextView>(R.id.text).also {
            it.text = oneReminder.reminderText
            if (oneReminder.dateClosed != null) {
                // OR adds the strike-through bit and leaves the other paint flags as they are.
                it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            } else {
                // AND with the inverted bit clears only strike-through. Without it, a reopened
                // reminder would keep the line left over from an earlier update.
                it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            }
        }

        requireView().findViewById<View>(R.id.reminder1).findViewById<CheckBox>(R.id.completed).also {
            // Removing the old listener first stops the programmatic isChecked below from calling
            // setCompleted for an earlier reminder or echoing the stored state back.
            it.setOnCheckedChangeListener(null)
            it.isChecked = oneReminder.dateClosed != null

            // The new listener captures this reminder's id, so each update rebinds the row to
            // whatever item it shows now.
            it.setOnCheckedChangeListener { _, isChecked ->
                viewModel.setCompleted(oneReminder.id, isChecked)
            }
        }
    }

    private fun updateSecondReminderUI(list: List<Reminder>) {
        // take(2) means the size here is 1 or 2.
        if (list.size == 2) {
            requireView().findViewById<View>(R.id.reminder2).visibility = View.VISIBLE
            val secondReminder = list[1]

            requireView().findViewById<View>(R.id.reminder2).findViewById<TextView>(R.id.text).also {
                it.text = secondReminder.reminderText
                if (secondReminder.dateClosed != null) {
                    it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                } else {
                    it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

                }
            }

            requireView().findViewById<View>(R.id.reminder2).findViewById<CheckBox>(R.id.completed).also {
                it.setOnCheckedChangeListener(null)
                it.isChecked = secondReminder.dateClosed != null

                it.setOnCheckedChangeListener { _, isChecked ->
                    viewModel.setCompleted(secondReminder.id, isChecked)
                }
            }
        } else {
            // With only one reminder, the second row is removed from the layout.
            requireView().findViewById<View>(R.id.reminder2).visibility = View.GONE

        }
    }

}
