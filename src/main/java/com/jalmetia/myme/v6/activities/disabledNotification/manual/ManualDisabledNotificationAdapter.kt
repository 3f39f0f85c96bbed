/*
 * Shows the contacts without notifications as RecyclerView rows and forwards row taps to the view
 * model. At construction the adapter subscribes itself to the view model's contact LiveData. Each
 * emitted list then goes through submitList and DiffUtil, which match rows by personId and redraw
 * only the rows whose data changed. The fragment reads personId by position to act on swipes.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.manual

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import de.hdodenhof.circleimageview.CircleImageView

class ManualDisabledNotificationAdapter(val viewModel: ManualDisabledNotificationViewModel, lifecycleOwner: LifecycleOwner) : ListAdapter<ContactDescriptionData, ManualDisabledNotificationAdapter.ViewHolder>(Callback()) {

    /**
     * Observing in init ties updates to the given lifecycle owner, and no rows are shown until the
     * LiveData emits.
     */
    init {
        viewModel.contactsWithoutNotificationLiveData.observe(lifecycleOwner, Observer {
            submitList(it)
        })
    }
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        // create a new view
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.contact_item, parent, false)

        return ViewHolder(itemView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val contact = getItem(position)
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.itemView.findViewById<TextView>(R.id.contact_name).text = contact.displayName
        // The same placeholder is used while loading and on error, and the row's progress bar is
        // handed to the loader.
        ImageLoaderLogic.load(contact.imageId)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .progress(holder.itemView.findViewById<ProgressBar>(R.id.progressBar_contact))
            .into(holder.itemView.findViewById<CircleImageView>(R.id.image_contact))
        // The listener is set again on every bind, so a recycled row opens the dialog for its
        // current contact rather than a previous one.
        holder.itemView.setOnClickListener {
            viewModel.openDeleteDialog(contact)
        }
    }

    /**
     * Reads from the list that is currently submitted, so the position must be valid for that
     * list.
     */
    fun personId(position: Int): String {
        return getItem(position).personId
    }



    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)


    class Callback : DiffUtil.ItemCallback<ContactDescriptionData>() {
        override fun areItemsTheSame(oldItem: ContactDescriptionData, newItem: ContactDescriptionData): Boolean {
            // Row identity is personId alone, so a contact whose other fields change keeps its row
            // and is only rebound.
            return oldItem.personId == newItem.personId
        }

        override fun areContentsTheSame(oldItem: ContactDescriptionData, newItem: ContactDescriptionData): Boolean {
            // Relies on ContactDescriptionData's equals to decide whether a row needs rebinding.
            return oldItem == newItem
        }
    }
}
