/*
 * Lists the person's groups, each with a name and a colored circle, and lets the user remove the
 * editable ones. Its contents come only from the view model's groupsLiveData, observed from
 * construction onward with the given lifecycle owner. Each update replaces the whole list and
 * redraws every row. Removing a group edits the local list, redraws, then passes the shortened
 * list to the view model to update the database.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenViewModel

class PersonEditScreenGroupsAdapter(private val viewModel: PersonEditScreenViewModel,
                                    lifecycleOwner: LifecycleOwner) :
        RecyclerView.Adapter<PersonEditScreenGroupsHolder>() {



    /**
     * Replaced on every live data update, so a local removal lasts only until the next emission.
     */
    private var groups : MutableList<GroupData> = ArrayList()

    init {
        viewModel.groupsLiveData.observe(lifecycleOwner, object : Observer<List<GroupData>>{
            override fun onChanged(t: List<GroupData>?) {
                // Copied into a new mutable list, so removeGroup can delete from it without
                // changing the emitted list.
                groups = t!!.toMutableList()
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonEditScreenGroupsHolder {
        return  PersonEditScreenGroupsHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_edit_screen_groups,parent,false))
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun onBindViewHolder(holder: PersonEditScreenGroupsHolder, position: Int) {
        holder.name.text = groups[position].name
        // A group without a color falls back to CustomColors.placeHolderColor, and the value is
        // used as a color resource id for the tint.
        holder.circle.imageTintList = ContextCompat.getColorStateList(holder.itemView.context, groups[position].color
                ?: CustomColors.placeHolderColor)

        if (groups[position].isEditable){
            holder.delete.visibility = View.VISIBLE
            holder.delete.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Uses the position captured at bind time, which stays correct only because
                    // every removal redraws all rows with fresh positions.
                    removeGroup(position)
                }
            })
        }else{
            // INVISIBLE keeps the button's layout space for groups that cannot be removed.
            holder.delete.visibility = View.INVISIBLE
        }
    }


    private fun removeGroup(index: Int){
        groups.removeAt(index)
        notifyDataSetChanged()
        // Sent after the local removal, so the database gets the shortened list; removing index 1
        // of [A, B, C] sends [A, C].
        viewModel.updateGroupsListInDb(groups)
    }
}
