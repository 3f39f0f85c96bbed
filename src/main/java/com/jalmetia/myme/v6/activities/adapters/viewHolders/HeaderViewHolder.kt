/*
 * Holds the title text view of a section header row, found once when the holder is created.
 */
package com.jalmetia.myme.v6.activities.adapters.viewHolders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.client.R

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal val title: TextView = view.findViewById(R.id.title)
}
