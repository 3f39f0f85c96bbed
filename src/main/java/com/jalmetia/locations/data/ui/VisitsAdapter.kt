/*
 * Lists stored visits in a RecyclerView, newest first, by observing a LiveData map of visits for a
 * lifecycle owner. Each emission replaces the whole list and redraws every row, and binding fills
 * one row per visit with formatted times, address and coordinates.
 */
package com.jalmetia.locations.data.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.locations.R
import com.jalmetia.locations.data.Visit
import java.text.SimpleDateFormat
import java.util.Locale

class VisitsAdapter(visitsLiveData: LiveData<Map<String, Visit>>, lifecycleOwner: LifecycleOwner): RecyclerView.Adapter<VisitsAdapter.Holder>() {
    private var visits: List<Visit> = listOf()
    private val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
    class Holder(view: View): RecyclerView.ViewHolder(view) {
        val startTime: TextView = view.findViewById(R.id.start_time)
        val endTime: TextView = view.findViewById(R.id.end_time)
        val locationGeocode: TextView = view.findViewById(R.id.location_geocode)
        val locationCoords: TextView = view.findViewById(R.id.location_coordinates)
    }

    init {
        visitsLiveData.observe(lifecycleOwner, Observer {
            it?.let {map ->
                setVisits(map.values.toList().sortedByDescending { it.startMs })
                // No diff is computed, so every visible row rebinds on each emission.
                notifyDataSetChanged()
            }
        })
    }

    /**
     * This does not notify the RecyclerView, so callers other than the observer must do that
     * themselves.
     */
    fun setVisits(visits: List<Visit>) {
        this.visits = visits
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.visit_item, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return visits.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        visits[position].let {visit ->
            holder.startTime.text = "start: ${convertMsToDisplayTime(visit.startMs)}"
            // A null end time means the visit is still ongoing.
            holder.endTime.text = visit.endMs?.let { "end: ${convertMsToDisplayTime(it)}" } ?: "still on going..."
            // A missing address is set to empty text so a recycled row never keeps an earlier
            // visit's address.
            holder.locationGeocode.text = visit.location.displayAddress ?: ""
            holder.locationCoords.text = "lat: ${visit.lat} \nlong: ${visit.long}\naccuracy ${visit.accuracy}"
        }
    }

    private fun convertMsToDisplayTime(l: Long) : String {
        return formatter.format(l)
    }

}
