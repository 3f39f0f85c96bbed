/*
 * Shows one day in a TodayViewFragment inside main_frame, with the day's date as a subtitle that
 * opens a date picker when tapped. onCreate first gets the CalendarViewModel and subscribes to its
 * two navigation events, then picks the day to show. That day is the restored picked date if there
 * is one, else the intent's date, else the current time. setFragment needs viewModel to be
 * assigned because it calls setDate and then reads viewModel.date for the subtitle. The picked
 * date is written in onSaveInstanceState, so recreating the screen keeps the chosen day.
 */
package com.jalmetia.myme.v6.activities.calendar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class CalenderActivity : MasterActivity(), DatePickerDialog.OnDateSetListener {

    companion object {
        val OPEN_DATE_KEY = "open_date"
        private const val PICKED_DATE_KEY = "picked_date"

        /**
         * The time goes under OPEN_DATE_KEY, and onCreate reads it back with 0 as the default, so
         * passing 0 opens the current day.
         */
        fun createIntent(time: Long, context: Context): Intent {
            val intent = Intent(context, CalenderActivity::class.java)
            intent.putExtra(OPEN_DATE_KEY, time)
            return intent
        }
    }

    lateinit var viewModel: CalendarViewModel

    // Day chosen in the picker, kept across recreation; 0 means none was chosen.
    private var pickedDate = 0L

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.main("Calendar")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        viewModel = ViewModelProviders.of(this).get(CalendarViewModel::class.java)
        // 0 here means the intent carried no date.
        val time = intent.getLongExtra(OPEN_DATE_KEY, 0)
        pickedDate = savedInstanceState?.getLong(PICKED_DATE_KEY, 0L) ?: 0L
        // Both observers use the activity as lifecycle owner and skip null values, so a null event
        // opens nothing.
        viewModel.onRequestForPersonScreen.observe(this, Observer {
            it?.let {
                startActivity(PersonActivity.createIntent(it, this))
            }
        })
        viewModel.onRequestForUnknownPersonScreen.observe(this, Observer {
            it?.let {
                startActivity(NamePickerActivity.createIntent(this, it))
            }
        })
        // A restored pick wins over the intent date, so recreating the screen after picking a day
        // keeps that day; only the intent-date branch passes renderLists as true.
        if (pickedDate != 0L) {
            setFragment(pickedDate)
        } else if (time == 0L) {
            setFragment(System.currentTimeMillis())
        } else {
            setFragment(time, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(PICKED_DATE_KEY, pickedDate)
    }

    private fun setFragment(time: Long, renderLists: Boolean = false) {
        viewModel.setDate(time, renderLists)
        Utils.fragmentTransaction(this, TodayViewFragment(), R.id.main_frame, false)
        // The subtitle uses viewModel.date.startTime after setDate has run, not the raw time
        // argument.
        val date = Utils.timeToString(viewModel.date.startTime, "EEE MMM dd , yyyy")
        setSubtitle(date, View.OnClickListener { openDatePicker() })
    }

    private fun openDatePicker() {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, which matches the monthOfYear that onDateSet gets back.
        calendar.timeInMillis = viewModel.date.startTime
        val dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        )
        dpd.show(fragmentManager, "Datepickerdialog")
    }

    override fun onDateSet(view: com.wdullaer.materialdatetimepicker.date.DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // set(year, month, day) leaves the current hour, minute and second in place, so pickedDate
        // is the chosen day at the present time of day and is not 0.
        calendar.set(year, monthOfYear, dayOfMonth)
        pickedDate = calendar.timeInMillis
        setFragment(pickedDate)
    }
}
