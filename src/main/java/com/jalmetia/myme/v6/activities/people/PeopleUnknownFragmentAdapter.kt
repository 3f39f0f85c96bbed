/*
 * Feeds a RecyclerView of unknown people from a LiveData of ContactData, and ListAdapter diffs
 * each new list through Callback. Each row shows an image, a last-seen text and an add button.
 * Tapping the button posts that row's personId into the shared unknownTaps LiveData. When an
 * incoming list is longer than the one on screen, onNewItemsInList runs after the diff has been
 * applied.
 */
package com.jalmetia.myme.v6.activities.people

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.db.dataClasses.ContactData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

class PeopleUnknownFragmentAdapter(private val lifeCycleOwner: LifecycleOwner, unknownList: LiveData<List<ContactData>>,
                                   private val unknownTaps: MutableLiveData<String>, val onNewItemsInList: () -> Unit) :
        ListAdapter<ContactData, PeopleUnknownFragmentAdapter.MyViewHolder>(Callback()) {

    init {
        unknownList.observe(lifeCycleOwner) { data ->
            data?.let {
                // Only growth triggers the callback. For example, going from 3 shown rows to 4
                // runs it, but going from 4 to 4 with one person replaced does not.
                if (currentList.size < it.size) {
                    // ListAdapter runs the Runnable once the new list is committed, so the scroll
                    // sees the updated rows.
                    submitList(it, Runnable { onNewItemsInList() })
                } else {
                    submitList(it)
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_people_unknowns, parent, false))

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.addBtn.setOnFirstClickListener({
            // The listener is set at bind time but reads adapterPosition when tapped, so a row
            // that has moved reports its current item. NO_POSITION means the row is being removed,
            // and the tap is ignored.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnFirstClickListener
            val data = getItem(holder.adapterPosition)
            unknownTaps.postValue(data.personId)
        }, lifeCycleOwner.lifecycle)
        val item = getItem(position)
        holder.lastSeen.text = "Last Seen: ${item.relativeTimeString}"
        ImageLoaderLogic.load(item.imageId).progress(holder.progressBar)
            .placeHolder(R.drawable.place_holder).error(R.drawable.place_holder).into(holder.imageView)

    }

    /**
     * The position must be valid in the current list, because getItem throws for an index outside
     * it.
     */
    fun personId(position: Int) = getItem(position).personId

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val imageView: ImageView = view.findViewById(R.id.image_unknown)
        internal val lastSeen: TextView = view.findViewById(R.id.last_seen_unknown)
        internal val progressBar: ProgressBar = view.findViewById(R.id.progressBar_image_contacts)
        internal val addBtn: Button = view.findViewById(R.id.add_btn)
    }

    /**
     * Rows are matched by personId, and their contents are compared with equals, so a changed
     * entry for the same person is rebound in place rather than re-inserted.
     */
    class Callback : DiffUtil.ItemCallback<ContactData>() {
        override fun areItemsTheSame(oldItem: ContactData, newItem: ContactData) =
                oldItem.personId == newItem.personId

        override fun areContentsTheSame(oldItem: ContactData, newItem: ContactData) =
                oldItem == newItem
    }
}
