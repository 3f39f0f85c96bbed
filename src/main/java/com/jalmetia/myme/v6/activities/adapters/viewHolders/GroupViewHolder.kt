/*
 * Holds the views of one group row in a RecyclerView, each looked up once when the holder is
 * built, and maps a slot index from 0 to 2 onto one of three image and progress bar pairs, so
 * callers can fill or hide the slots by position.
 */
package com.jalmetia.myme.v6.activities.adapters.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal val imageView1: ImageView = view.findViewById(R.id.image_groups1)
    internal val progressBar1: ProgressBar = view.findViewById(R.id.progressBar_image_contacts1)
    internal val imageView2: ImageView = view.findViewById(R.id.image_groups2)
    internal val progressBar2: ProgressBar = view.findViewById(R.id.progressBar_image_contacts2)
    internal val imageView3: ImageView = view.findViewById(R.id.image_groups3)
    internal val progressBar3: ProgressBar = view.findViewById(R.id.progressBar_image_contacts3)
    internal val imageViewNumber: ImageView = view.findViewById(R.id.image_groups_number)
    internal val color: View = view.findViewById(R.id.group_color)
    internal val name: TextView = view.findViewById(R.id.name_groups)
    internal val numberOfContact: TextView = view.findViewById(R.id.number_of_contacts)

    init {
        val tagSelectedImage: ImageView = view.findViewById(R.id.tag_selected)
    }

    /**
     * Returns the image and progress bar of a slot together, and any index outside 0..2 gives an
     * empty list, so that, for example, index 3 makes a loop over the result do nothing.
     */
    fun viewsForIndex(index: Int): List<View> {
        return when (index) {
            0 -> listOf(imageView1, progressBar1)
            1 -> listOf(imageView2, progressBar2)
            2 -> listOf(imageView3, progressBar3)
            else -> listOf()
        }
    }

    /**
     * Uses the same slot mapping as viewsForIndex but returns only the image, and an index outside
     * 0..2 gives null, so callers need a safe call.
     */
    fun imageForIndex(index: Int): ImageView? {
        return when (index) {
            0 -> imageView1
            1 -> imageView2
            2 -> imageView3
            else -> null
        }
    }

    fun progressForIndex(index: Int): ProgressBar? {
        return when (index) {
            0 -> progressBar1
            1 -> progressBar2
            2 -> progressBar3
            else -> null
        }
    }
}
