/*
 * Caches the address, time, smile image and together-with container views of one inflated meeting
 * row, so an adapter can bind each meeting without looking the views up again.
 */
package com.jalmetia.myme.v6.activities.personView.personMeetings

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.myme.R

class MeetingViewHolder(view: View) : RecyclerView.ViewHolder(view) {//view holder for a single meeting row
    /**
     * Each lookup is cast unchecked, so a row layout that lacks one of these ids, or holds a
     * different view type under it, makes construction throw.
     */
    internal val address: TextView = view.findViewById<View>(R.id.address) as TextView
    internal val time: TextView = view.findViewById<View>(R.id.time) as TextView
    internal val smile: ImageView = view.findViewById<View>(R.id.smile) as ImageView
    internal val togetherWithContainer: LinearLayout = view.findViewById<View>(R.id.together_with_container) as LinearLayout

}
