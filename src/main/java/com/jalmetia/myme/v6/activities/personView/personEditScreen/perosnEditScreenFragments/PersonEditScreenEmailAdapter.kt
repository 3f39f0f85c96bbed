/*
 * Shows the person's email contact details as an editable RecyclerView list and keeps every edit
 * in the public emails list, which the hosting fragment reads once editing is done. The list is
 * built once from the view model's person when the adapter is created. Each bound row either gets
 * a text watcher and an active delete button, when its entry is editable, or is shown disabled.
 * Text edits replace the entry at the row's position, delete removes it, and the add button on
 * each row appends a blank editable entry. Watchers are tracked per holder, so a recycled row
 * drops its old listener before a new one is attached.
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

class PersonEditScreenEmailAdapter(private val viewModel: PersonEditScreenViewModel,
                                   private val lifecycleOwner: LifecycleOwner) :
        RecyclerView.Adapter<PersonEditScreenEmailHolder>(){

    /**
     * Current edit state, one entry per row; it is replaced outright when the only row is deleted,
     * so readers should fetch it again rather than keep an old reference.
     */
    var emails: MutableList<EditContactDetail> = ArrayList()

    /**
     * The watcher attached to each holder's text field, kept so rebinding can detach it; without
     * this a reused holder would also write into the row it showed before.
     */
    private val watchers = HashMap<PersonEditScreenEmailHolder, TextWatcher>()

    init {
        emails = viewModel.person.contactDetails.filter {
            it.type == PersonContactDetailsType.EMAIL
        }.map{
            // Only entries whose source is MYME are editable, and the others are shown locked; one
            // MYME email plus one from another source gives two rows, the second disabled.
            EditContactDetail(it.value, it.source == PersonContactDetailsSource.MYME)
        }.toMutableList()
        // Keeps at least one row, so the add button, which sits on the rows, can always be
        // reached.
        if (emails.isEmpty()){
            emails.add(EditContactDetail("", true))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonEditScreenEmailHolder {
        return PersonEditScreenEmailHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_edit_screen_email,parent,false))
    }

    override fun getItemCount(): Int {
        return emails.size
    }

    override fun onBindViewHolder(holder: PersonEditScreenEmailHolder, position: Int) {
        watchers.remove(holder)?.let { holder.email.removeTextChangedListener(it) }
        holder.email.text = if (emails.size > 0)  emails[holder.adapterPosition].value else ""

        if (emails[holder.adapterPosition].isEditable){
            holder.delete.visibility = View.VISIBLE
            holder.email.isEnabled = true
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Writes at the holder's current position when the text changes, so an edit
                    // lands on the row now shown even after rows above it were inserted or
                    // removed; the stored entry is always editable.
                    emails[holder.adapterPosition] = EditContactDetail(s.toString(), true)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

            }
            holder.email.addTextChangedListener(watcher)
            watchers[holder] = watcher

            holder.delete.setOnFirstClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Deleting the only row swaps in a blank entry rather than leaving an empty
                    // list, which would hide the add button.
                    if (emails.size == 1){
                        emails = mutableListOf(EditContactDetail("", true))
                        notifyDataSetChanged()
                    }else{
                        emails.removeAt(holder.adapterPosition)
                        notifyItemRemoved(holder.adapterPosition)
                    }
                }
            }, lifecycleOwner.lifecycle)
        }else{
            // INVISIBLE keeps the delete button's layout space, and the disabled field cannot be
            // edited.
            holder.delete.visibility = View.INVISIBLE
            holder.email.isEnabled = false
        }


        // Wired on every row, editable or not; the blank entry goes to the end, so with three rows
        // it is inserted at index 3.
        holder.add.setOnFirstClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                emails.add(EditContactDetail("", true))
                notifyItemInserted(emails.size - 1)
            }
        }, lifecycleOwner.lifecycle)
    }
}
