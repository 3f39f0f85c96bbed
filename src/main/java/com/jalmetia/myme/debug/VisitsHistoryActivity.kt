/*
 * Shows a debug screen listing every stored visit, newest first, with start and end times, geocode
 * text and coordinates. onCreate sets up a vertical RecyclerView with a ListAdapter, then
 * subscribes to LocationsLogic.changes. Each emission reloads all visits from repo, puts their
 * count in the title and submits the sorted list on the main thread, where Callback diffs it
 * against the previous one and each row's Holder is filled in onBindViewHolder.
 */
package com.jalmetia.myme.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.syroza.logger
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.locations.LocationsLogic
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_view_visits_history.*

import java.text.SimpleDateFormat
import java.util.Locale

class VisitsHistoryActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig = ActivityConfig.details()

    val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_visits_history)
        recycler_visits.apply {
            layoutManager = LinearLayoutManager(this@VisitsHistoryActivity, LinearLayoutManager.VERTICAL, false)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(this@VisitsHistoryActivity, LinearLayoutManager.VERTICAL))
            setAdapter(this@VisitsHistoryActivity.adapter)
        }


        // The emitted change value is ignored; each emission only triggers a fresh read of
        // repo.visits.all(). The subscription goes to disposedBy(bag), and errors are logged
        // instead of reaching the screen.
        LocationsLogic.changes
            .map { repo.visits.all().values }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ visits ->
                title = "Total visits: ${visits.size}"
                // Sorted by begin, descending, so the latest visit comes first.
                adapter.submitList(visits.sortedByDescending { it.begin })
            }, {
                logger.error("can't show visits", it)
            }).disposedBy(bag)
    }

    class Callback : DiffUtil.ItemCallback<VisitInterface>() {
        /**
         * Rows match by id, so an updated visit keeps its row and is rebound rather than removed
         * and reinserted.
         */
        override fun areItemsTheSame(oldItem: VisitInterface, newItem: VisitInterface): Boolean = oldItem.id == newItem.id
        /**
         * Relies on the equals of the VisitInterface implementation to decide whether a matched
         * row needs rebinding.
         */
        override fun areContentsTheSame(oldItem: VisitInterface, newItem: VisitInterface): Boolean = oldItem == newItem
    }

    class Adapter : ListAdapter<VisitInterface, Holder>(Callback()) {
        /**
         * One formatter is shared by all rows; SimpleDateFormat holds mutable state, and here it
         * is used only from onBindViewHolder.
         */
        private val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_visit, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = getItem(position)

            // end time only once the visit is over, in milliseconds
            val endTime = (item.timestamp + item.duration).takeIf { it * 1000 <= System.currentTimeMillis() }?.let { it * 1000 }

            // timestamp is in seconds, so it is scaled to milliseconds before formatting.
            holder.startTime.text = "start: ${formatter.format(item.timestamp * 1000)}"
            // A null endTime means the computed end lies in the future: for example, timestamp
            // 1000 s plus duration 60 s becomes 1,060,000 ms, and until the clock reaches it the
            // row reads "still on going...".
            holder.endTime.text = endTime?.let { "end: ${formatter.format(it)}" } ?: "still on going..."
            holder.locationGeocode.text = "geocode: ${item.geocodingDisplayString ?: ""}"
            holder.locationCoords.text =  "lat: ${item.coordinates.latitude} \nlong: ${item.coordinates.longitude}"
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val startTime: TextView = view.findViewById(R.id.start_time)
        val endTime: TextView = view.findViewById(R.id.end_time)
        val locationGeocode: TextView = view.findViewById(R.id.location_geocode)
        val locationCoords: TextView = view.findViewById(R.id.location_coordinates)
    }
}
