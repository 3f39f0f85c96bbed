/*
 * Shows the tag's currently chosen members as a horizontal-style list of removable chips and keeps
 * the view model in step when one is removed. The list comes from the view model's tagMembers,
 * which the adapter copies into ListAdapter on creation and after each delete. Pressing a chip's
 * delete button removes the matching entry from both tagMembers and streamableTagMembers, then
 * resubmits, so DiffUtil animates the removal. Contacts get a loaded avatar, while groups and the
 * everyone entry get a tinted circle.
 */
package com.jalmetia.myme.v6.activities.editAddTag.createTag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerItem

/**
 * Needs the lifecycle owner only to scope each chip's delete click listener.
 */
class SelectedMembersAdapter(
        private val lifeCycleOwner: LifecycleOwner,
        private val viewModel: CreateTagViewModel
) : ListAdapter<SourcePickerItem, SelectedMembersAdapter.SourcePickerViewHolder>(SelectedMembersAdapter.Callback()) {

    init {
        // A copy is submitted because ListAdapter skips a list that is the same instance it
        // already holds, so later in-place changes to tagMembers would never be diffed.
        viewModel.tagMembers.toMutableList().let {
            submitList(it)
        }
    }

    /**
     * Each item type gets its own view type, though onCreateViewHolder inflates the same layout
     * for all of them.
     */
    override fun getItemViewType(position: Int): Int =
            getItem(position).type.numberValue

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): SelectedMembersAdapter.SourcePickerViewHolder = SelectedMembersAdapter.SourcePickerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                    R.layout.circle_selected_item,
                    parent,
                    false/* should NOT attach as the recyclerview does it itself */
            )
    )


    override fun onBindViewHolder(holder: SelectedMembersAdapter.SourcePickerViewHolder, position: Int) {
        val data = getItem(position)
        val view = holder.view

        val deleteBtn: ImageView = view.findViewById(R.id.delete_btn)

        // The listener captures the item bound now and is replaced on every bind, so a recycled
        // holder always deletes its current item.
        deleteBtn.setOnFirstClickListener({
                // streamableTagMembers is matched by key and tagMembers by id; both must be
                // removed or the two lists drift apart.
                viewModel.streamableTagMembers.remove(viewModel.streamableTagMembers.firstOrNull { streamableWithOrigin -> streamableWithOrigin.key == data.id })
                viewModel.tagMembers.remove(viewModel.tagMembers.firstOrNull { sourcePickerItem -> sourcePickerItem.id == data.id })
                submitList(viewModel.tagMembers.toMutableList())
        }, lifeCycleOwner.lifecycle)

        when (data) {
            is SourcePickerItem.SourcePickerContactItem -> {
                val displayName = data.data.displayName
                val txt: TextView = view.findViewById(R.id.txt)
                txt.text = displayName
                // The spinner is made visible before the load starts and is handed to the loader.
                val progress: ProgressBar = view.findViewById(R.id.progress)
                progress.visibility = View.VISIBLE

                ImageLoaderLogic.load(data.data.imageId)
                        .progress(progress)
                        .placeHolder(R.drawable.place_holder)
                        .error(R.drawable.place_holder)
                        .into(view.findViewById(R.id.img))
            }
            is SourcePickerItem.SourcePickerGroupItem -> {
                val txt: TextView = view.findViewById(R.id.txt)
                txt.text = data.data.tagName
                val img: ImageView = view.findViewById(R.id.img)
                img.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle)
                // tagColor is used as a color resource id, not as a raw color value.
                img.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, data.data.tagColor)
                // Clears any avatar a recycled holder may still show from an earlier contact
                // binding.
                img.setImageDrawable(null)
                val progress: ProgressBar = view.findViewById(R.id.progress)
                progress.visibility = View.GONE
            }
            is SourcePickerItem.SourcePickerEveryoneItem -> {
                val txt: TextView = view.findViewById(R.id.txt)
                txt.text = data.data.tagName
                val img: ImageView = view.findViewById(R.id.img)
                img.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle)
                img.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, data.data.tagColor)
                img.setImageDrawable(null)
                val progress: ProgressBar = view.findViewById(R.id.progress)
                progress.visibility = View.GONE
            }
        }
    }

    class Callback : DiffUtil.ItemCallback<SourcePickerItem>() {
        override fun areItemsTheSame(
            oldItem: SourcePickerItem,
            newItem: SourcePickerItem
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: SourcePickerItem,
            newItem: SourcePickerItem
        ): Boolean = oldItem == newItem
    }

    class SourcePickerViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
