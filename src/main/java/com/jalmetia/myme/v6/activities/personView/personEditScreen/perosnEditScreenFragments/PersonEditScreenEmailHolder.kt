/*
 * Looks up the text field, add button and delete button of one email row once, so the email
 * adapter can bind and wire them on each rebind without searching the view again.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

class PersonEditScreenEmailHolder (view : View) : RecyclerView.ViewHolder(view){

    internal val email = view.findViewById<TextView>(R.id.edit_email_number)
    internal val add = view.findViewById<ImageView>(R.id.edit_email_add)
    internal val delete = view.findViewById<ImageView>(R.id.edit_email_delete)

}
