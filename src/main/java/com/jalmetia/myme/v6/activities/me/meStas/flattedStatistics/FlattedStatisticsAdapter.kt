/*
 * Shows a list of contacts, each with a name, a duration and a photo, and reports which contact
 * the user taps. The list comes from the LiveData passed to the constructor: every new value is
 * handed to submitList. The Callback class then diffs the new list against the old one. Each row
 * is bound from one ContactDurationData. A tap sends that row's personId to
 * contactSelectedObserver.
 */
package com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.repository.getToShortTimeFormat
import com.jalmetia.myme.R
import io.reactivex.Observer
import kotlinx.android.synthetic.main.item_contact_duration.view.*

class FlattedStatisticsAdapter(peopleList : LiveData<List<ContactDurationData>>, lifecycle: LifecycleOwner)
    : ListAdapter<ContactDurationData, FlattedStatisticsAdapter.ContactDurationViewHolder>
    (FlattedStatisticsAdapter.Callback()) {

    // The owner sets this to receive the personId of a tapped row through onNext; while it is
    // null, taps do nothing.
    var contactSelectedObserver : Observer<String>? = null

    class ContactDurationViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    init {
        /**
         * The LiveData observer only delivers while the lifecycle is active and is removed when it
         * is destroyed, so list updates stop with the owner.
         */
        peopleList.observe(lifecycle, androidx.lifecycle.Observer { submitList(it) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactDurationViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_contact_duration, parent, false)
        return ContactDurationViewHolder(v)
    }

    override fun onBindViewHolder(holder: ContactDurationViewHolder, position: Int) {
        val item = getItem(position)

        holder.itemView.name_contact.text = item.name
        // The duration is stored as a Long and shown in the short form that getToShortTimeFormat
        // produces.
        holder.itemView.duration.text = item.duration.getToShortTimeFormat()

        ImageLoaderLogic.load(item.image)
            .progress(holder.itemView.image_progress_bar)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .into(holder.itemView.image_contact)

        // The listener captures this binding's item, and rebinding a recycled view replaces it, so
        // a tap always reports the row currently shown.
        holder.view.setOnClickListener {
            contactSelectedObserver?.onNext(item.personId)
        }
    }


    private class Callback : DiffUtil.ItemCallback<ContactDurationData>() {
        override fun areItemsTheSame(oldItem: ContactDurationData, newItem: ContactDurationData): Boolean {
            // Rows are matched by personId, so a contact whose duration changes is updated in
            // place rather than removed and inserted.
            return oldItem.personId == newItem.personId
        }

        override fun areContentsTheSame(oldItem: ContactDurationData, newItem: ContactDurationData): Boolean {
            return oldItem == newItem
        }
    }
}
