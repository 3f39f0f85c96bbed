/*
 * Holds the name label, circle image and trash icon of one group grid item, looked up once, so the
 * groups adapter can bind them directly.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.myme.R

class PersonEditScreenGroupsHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal val name: TextView = view.findViewById(R.id.edit_screen_group_name)
    internal val circle: ImageView = view.findViewById(R.id.edit_screen_group_circle)
    internal val delete: ImageView = view.findViewById(R.id.edit_screen_group_trash)
}
