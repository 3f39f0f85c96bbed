/*
 * Holds one phone row's views: the number text plus the add and delete icons. They are looked up
 * once per row, so binding does not search the layout again.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

class PersonEditScreenPhoneHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal val phone: TextView = view.findViewById(R.id.edit_phone_number)
    internal val add: ImageView = view.findViewById(R.id.edit_phone_add)
    internal val delete : ImageView = view.findViewById(R.id.edit_phone_delete)
}
