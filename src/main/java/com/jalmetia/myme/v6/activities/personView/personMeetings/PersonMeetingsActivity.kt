/*
 * Lists the meetings with one person, whose id arrives in the intent built by createIntent.
 * onCreate reads that id first, then gets a PersonMeetingsViewModel and observes its tap events to
 * navigate. It builds a PersonViewModel for the id to set the title. Last, it attaches a
 * PersonMeetingsAdapter that shares the same view model and id with the recycler.
 */
package com.jalmetia.myme.v6.activities.personView.personMeetings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.calendar.CalenderActivity
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.PersonViewModel
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity

import kotlinx.android.synthetic.main.activity_all_meetings.*

class PersonMeetingsActivity : MasterActivity() {
    lateinit var viewModel: PersonMeetingsViewModel
    lateinit var personId: String
    lateinit var personViewModel: PersonViewModel

    companion object {
        fun createIntent(personId:String, context: Context) : Intent {
            val intent = Intent(context, PersonMeetingsActivity::class.java)
            // The "person_id" key must match the one onCreate reads; without it onCreate throws.
            intent.putExtra("person_id", personId)
            return intent
        }
    }

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.details()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_meetings)

        // Fails at once when the extra is missing, since the PersonViewModel factory and the
        // adapter below both need the id.
        personId = intent?.getStringExtra("person_id") ?: throw RuntimeException("must have a person id")
        viewModel = ViewModelProviders.of(this).get(PersonMeetingsViewModel::class.java)

        // Observed with this activity as lifecycle owner, so callbacks arrive only while it is
        // active and are dropped when it is destroyed.
        viewModel.onImageWasTapped.observe(this, object : Observer<String> {
            override fun onChanged(personId: String?) {
                // This parameter shadows the personId field: it is the tapped person, who may
                // differ from the person whose meetings are listed.
                if (personId == null) return
                // Recognized people open their person screen; anyone else opens the name picker
                // for that id.
                if (repo.people[personId].isRecognized){
                    startActivity(PersonActivity.createIntent(personId,this@PersonMeetingsActivity))
                } else {
                    startActivity(NamePickerActivity.createIntent(this@PersonMeetingsActivity, personId))
                }
            }
        })

        // The tapped meeting's time is passed as a Long to open the calendar at that moment.
        viewModel.onDateWasTapped.observe(this, object : Observer<Long> {
            override fun onChanged(time: Long?) {
                if (time == null) return
                startActivity(CalenderActivity.createIntent(time, this@PersonMeetingsActivity))
            }
        })

        // A factory is needed because this view model is built from the application and the person
        // id.
        personViewModel = ViewModelProviders.of(this, PersonViewModel.Factory(application,personId)).get(PersonViewModel::class.java)

        // An empty name gives the title "Meetings with Unknown".
        title = "Meetings with ${if (personViewModel.person.name.isNotEmpty()) personViewModel.person.name else "Unknown"}"

        // The adapter receives the same view model, which it can use to report image and date taps
        // back to the observers above.
        val adapter = PersonMeetingsAdapter(viewModel, personId, this)
        all_meetings_recycler.layoutManager = LinearLayoutManager(this)
        all_meetings_recycler.itemAnimator = DefaultItemAnimator()
        // Draws a divider between consecutive meeting rows.
        all_meetings_recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        all_meetings_recycler.adapter = adapter
    }
}
