/*
 * Backs the editable phone list of the person edit screen. phones is built once from the person's
 * PHONE contact details, and a row is editable only when its source is MYME. Binding reads phones
 * at the holder's adapter position. Editable rows get a visible delete icon and a text watcher
 * that writes edits back into phones. Other rows are disabled. Add and delete clicks change phones
 * and notify the RecyclerView, so phones holds the current edited values.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.repository.interfaces.faces.PersonContactDetailsSource
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonContactDetailsType
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.personView.personEditScreen.EditContactDetail
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenViewModel

class PersonEditScreenPhoneAdapter(private val viewModel: PersonEditScreenViewModel, private val lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<PersonEditScreenPhoneHolder>() {

    /**
     * Public and reassignable. Deleting the only row replaces the whole list instead of removing
     * from it.
     */
    var phones = mutableListOf<EditContactDetail>()

    init {
        // Example: details [PHONE "123" from MYME, an EMAIL, PHONE "456" from another source]
        // become [("123", editable), ("456", read-only)].
        phones = viewModel.person.contactDetails.filter { it.type == PersonContactDetailsType.PHONE }.map { EditContactDetail(it.value, it.source == PersonContactDetailsSource.MYME) }.toMutableList()
        if (phones.isEmpty())
            // Guarantees one blank editable row, so there is always a field to type into.
            phones.add(EditContactDetail("", true))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonEditScreenPhoneHolder {
        return PersonEditScreenPhoneHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_edit_screen_phone, parent, false))
    }

    override fun getItemCount(): Int {
        return phones.size
    }

    override fun onBindViewHolder(holder : PersonEditScreenPhoneHolder, position: Int) {
        // Reads by holder.adapterPosition rather than the position argument. The click and text
        // handlers use the same index.
        if (phones[holder.adapterPosition].isEditable) {
            holder.delete.visibility = View.VISIBLE
            holder.phone.isEnabled = true
            holder.phone.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Each text change of an editable row replaces the entry at the row's current
                    // position and keeps it editable.
                    if (phones[holder.adapterPosition].isEditable)
                        phones[holder.adapterPosition] = EditContactDetail(s.toString(), true)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
            holder.delete.setOnFirstClickListener({
                // Deleting the last remaining row clears it to a blank editable row, so the list
                // never drops below one entry. Example: ["123"] becomes [""].
                if (phones.size == 1) {
                    phones = mutableListOf(EditContactDetail("", true))
                    notifyDataSetChanged()
                }
                else {
                    // Removes the entry at the holder's position and animates that single removal.
                    phones.removeAt(holder.adapterPosition)
                    notifyItemRemoved(holder.adapterPosition)
                }
            } , lifecycleOwner.lifecycle)
        } else {
            // Non-MYME numbers are shown read-only, with no delete icon and no text watcher.
            holder.delete.visibility = View.INVISIBLE
            holder.phone.isEnabled = false
        }
        // Every row, editable or not, has an add button that appends a blank editable entry at the
        // end. Example: with 2 rows the new one lands at index 2.
        holder.add.setOnFirstClickListener({
            phones.add(EditContactDetail("", true))
            notifyItemInserted(phones.size - 1)
        }, lifecycleOwner.lifecycle)
        // Runs last. For editable rows it fires the watcher attached above, which writes the same
        // value back as an editable entry.
        holder.phone.setText(if (phones.size > 0) phones[holder.adapterPosition].value else "")
    }
}
