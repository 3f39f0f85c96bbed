/*
 * Shows contacts in a RecyclerView, each row with a name, a grey background and a profile image.
 * The adapter subscribes to the given LiveData in its init block and submits every emitted list,
 * and Callback lets DiffUtil work out which rows changed. Owners therefore never call submitList
 * themselves, and updates arrive only while the passed lifecycle owner is active.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.auto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import kotlinx.android.synthetic.main.contact_item.view.*

class AutoDisabledNotificationAdapter(private val listLiveData: LiveData<List<ContactDescriptionData>>, lifecycleOwner: LifecycleOwner) : ListAdapter<ContactDescriptionData, AutoDisabledNotificationAdapter.ViewHolder>(Callback()) {
    init {
        // Observation is bound to the lifecycle owner, so it ends when that owner is destroyed;
        // the fragment also removes these observers explicitly.
        listLiveData.observe(lifecycleOwner, Observer { submitList(it) })
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =  LayoutInflater.from(parent.context).inflate(R.layout.contact_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        with (holder.itemView.findViewById<TextView>(R.id.contact_name)) {
            text = item.displayName
        }

        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.grey_100))

        // The same placeholder covers both pending and failed loads, and the row's progress bar is
        // shown while the image loads.
        ImageLoaderLogic.load(item.imageId)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .progress(holder.itemView.progressBar_contact)
                .into(holder.itemView.image_contact)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class Callback : DiffUtil.ItemCallback<ContactDescriptionData>() {
        override fun areItemsTheSame(oldItem: ContactDescriptionData, newItem: ContactDescriptionData): Boolean
                = oldItem.personId == newItem.personId

        override fun areContentsTheSame(oldItem: ContactDescriptionData, newItem: ContactDescriptionData): Boolean
                = oldItem == newItem
    }
}
