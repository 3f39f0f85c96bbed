/*
 * Binds a list of TagData groups to rows that show the group name, a color tint, up to three
 * member images and a "+N" count for further members. Each image slot loads through
 * ImageLoaderLogic with its own progress bar and a placeholder for loading and error. Tapping a
 * row posts the group's tagId to the shared SourcesPickerViewModel, which the hosting activity
 * observes to return the choice.
 */
package com.jalmetia.myme.v6.activities.me.sourcesPicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.db.dataClasses.TagData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.adapters.viewHolders.GroupViewHolder

class MeSourcePickerAdapter(private val groupsList: List<TagData>, val vm: SourcesPickerViewModel) :
    RecyclerView.Adapter<GroupViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_people_groups, parent, false)

        return GroupViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return groupsList.size
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = groupsList[position]
        holder.name.text = group.tagName

        // tagColor is used as a color resource id, resolved against the row's own context.
        holder.color.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, group.tagColor)
        // Slots 0-2 are the member images, slot 3 is the "more people" image
        for (i in 0..3) {
            var imgViewToUse: ImageView = holder.imageView1
            var progressViewToUse: ProgressBar = holder.progressBar1
            // Slot 0 keeps the defaults; slot 3 swaps only the image view, so its progress
            // variable still refers to progressBar1.
            when (i) {
                1 -> {
                    imgViewToUse = holder.imageView2
                    progressViewToUse = holder.progressBar2
                }
                2 -> {
                    imgViewToUse = holder.imageView3
                    progressViewToUse = holder.progressBar3
                }
                3 -> {
                    imgViewToUse = holder.imageViewNumber
                }
            }

            // When built by SourcesPickerViewModel, imageIds holds at most three entries, so slot
            // 3 always takes the else branch.
            if (group.imageIds.size > i) {
                imgViewToUse.visibility = View.VISIBLE

                ImageLoaderLogic.load(group.imageIds[i])
                    .progress(progressViewToUse)
                    .placeHolder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(imgViewToUse)
            } else {
                imgViewToUse.visibility = View.INVISIBLE
                // The guard stops slot 3 from hiding progressBar1, which slot 0 may be using.
                if (i < 3) progressViewToUse.visibility = View.INVISIBLE
                // Hidden on every empty slot because recycled holders may still show it from an
                // earlier row; the check below shows it again when needed.
                holder.numberOfContact.visibility = View.INVISIBLE
            }
        }

        // Example: totalPeople of 5 shows "+2" next to the three images.
        if (group.totalPeople > 3) {
            holder.numberOfContact.visibility = View.VISIBLE
            holder.imageViewNumber.visibility = View.VISIBLE
            holder.numberOfContact.text = "+${group.totalPeople - 3}"
        }

        holder.itemView.setOnClickListener {
            vm.onTagSelected.postValue(group.tagId)
        }

    }
}
