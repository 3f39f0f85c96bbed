/*
 * Shows people ranked by face-to-face time in a date range, either for one group or for everyone
 * outside the excluded groups. The launching intent picks the mode: a group id extra selects the
 * group ViewModel, otherwise the exclude-list extra is required. The ViewModel's sorted LiveData
 * feeds the adapter and toggles the empty-data view. Row taps pass person ids through a
 * PublishSubject to open the person screen.
 */
package com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.me.meStas.DateRangeData
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity

import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.activity_flatted_statistics.*

class FlattedStatisticsActivity : MasterActivity() {
    // Each factory method sets exactly one of GROUP_ID_KEY or EXCLUDE_LIST_KEY, plus DATE_KEY, and
    // onCreate relies on this to choose the mode.
    companion object {
        val GROUP_ID_KEY = "group_id_key"
        val DATE_KEY = "date_key"
        val EXCLUDE_LIST_KEY = "exclude_list_key"

        fun createIntentForGroup(context: Context, groupId : String, dateRangeData: DateRangeData) : Intent {
            val intent = Intent(context, FlattedStatisticsActivity::class.java)
            intent.putExtra(GROUP_ID_KEY, groupId)
            intent.putExtra(DATE_KEY, dateRangeData)
            return intent
        }

        fun createIntentForEveryone(context: Context, excludeList: List<String>, dateRangeData: DateRangeData) : Intent {
            val intent = Intent(context, FlattedStatisticsActivity::class.java)
            // The list is stored as a String array because onCreate reads it back with
            // getStringArrayExtra.
            intent.putExtra(EXCLUDE_LIST_KEY, excludeList.toTypedArray())
            intent.putExtra(DATE_KEY, dateRangeData)
            return intent
        }
    }

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.details()
    }


    // The adapter pushes the selected person id here. onCreate subscribes, and the subscription is
    // disposed with bag.
    private val contactSelectedObservable : PublishSubject<String> = PublishSubject.create()
    private lateinit var adapter : FlattedStatisticsAdapter
    lateinit var viewModel : FlattedStatisticsViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flatted_statistics)


        val groupId = intent.getStringExtra(GROUP_ID_KEY)
        val excludeList = intent.getStringArrayExtra(EXCLUDE_LIST_KEY)
        // The cast assumes DATE_KEY is always present, which both factory methods guarantee.
        val dateRangeData = intent.getSerializableExtra(DATE_KEY) as DateRangeData

        if(groupId != null){
            val group = repo.groups[groupId]

            // For an unknown group id the activity closes at once, before any views or observers
            // are set up.
            if(group != null){
                title = group.name

                viewModel = ViewModelProviders.of(this, GroupFlattedStatisticsViewModel.Factory(group, dateRangeData.startTime, dateRangeData.endTime, bag)).get(
                    GroupFlattedStatisticsViewModel::class.java)
            }else{
                finish()
                return
            }

        }else{
            title = "People Seen"

            // Everyone mode needs the exclude extra; an empty array still works and excludes
            // nobody.
            viewModel = ViewModelProviders.of(this, EveryoneFlattedStatisticsViewModel.Factory(excludeList!!.toList(), dateRangeData.startTime, dateRangeData.endTime, bag)).get(
                EveryoneFlattedStatisticsViewModel::class.java)
        }

        contactSelectedObservable.subscribe{ personId ->
            startActivity(PersonActivity.createIntent(personId, this))
        }.disposedBy(bag)

        setSubtitle(dateRangeData.text)

        // The adapter and the empty-state observer below both read the same sorted LiveData.
        adapter = FlattedStatisticsAdapter(viewModel.contactsDurationsLiveDataSorted, this)

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.itemAnimator = DefaultItemAnimator()
        recycler_view.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        recycler_view.adapter = adapter

        adapter.contactSelectedObserver = contactSelectedObservable


        // An empty posted list, for example when every contact was excluded, shows no_data in
        // place of the rows.
        viewModel.contactsDurationsLiveDataSorted.observe(this, Observer {
            if(it.isEmpty()){
                no_data.visibility = View.VISIBLE
            }else{
                no_data.visibility = View.GONE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Rebinds all rows whenever the screen comes back to the foreground, such as after
        // PersonActivity closes.
        adapter.notifyDataSetChanged()
    }
}
