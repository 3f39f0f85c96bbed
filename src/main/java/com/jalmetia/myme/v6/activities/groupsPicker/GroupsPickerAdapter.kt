/*
 * Shows a filterable, checkable list of groups from GroupsPickerViewModel and writes each check
 * change back to it. The adapter watches the view model's groupsLiveData, keeps the latest list in
 * groups, and rebuilds groupsFilteredList from it with the current filter text on every emission
 * and every updateFilter call. Row positions always index groupsFilteredList, not groups. Ticking
 * a row, or clicking anywhere on it, calls onItemClick and then changeTagState on the view model.
 * Disabled rows are drawn in a lighter gray and ignore clicks.
 */
package com.jalmetia.myme.v6.activities.groupsPicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

class GroupsPickerAdapter(val viewModel: GroupsPickerViewModel, lifecycleOwner: LifecycleOwner, val onItemClick: ()-> Unit) : RecyclerView.Adapter<GroupsPickerAdapter.GroupSuggestionViewHolder>() {

    class GroupSuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val color: View = itemView.findViewById(R.id.color)
        val checkBox: CheckBox = itemView.findViewById<AppCompatCheckBox>(R.id.checkBox)
    }

    internal var groupsFilteredList = listOf<GroupSuggestionData>()
    private var mFilter = ""

    var initialGroups: List<GroupSuggestionData>? = null
    var groups: List<GroupSuggestionData> = listOf()

    init {
        updateFilter(mFilter)
        // Each emission replaces groups and reapplies the saved filter, so a group added while a
        // search is active appears only if its name matches.
        viewModel.groupsLiveData.observe(lifecycleOwner, Observer {
            // initialGroups is the view model's selection at opening, the same on every emission.
            it?.let { groups ->
                initialGroups = viewModel.initialGroups
                this.groups = groups
                updateFilter(mFilter)
                notifyDataSetChanged()
            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupSuggestionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_suggestion, parent, false)
        val holder = GroupSuggestionViewHolder(view)
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!holder.checkBox.isEnabled) return
                // The position is NO_POSITION while the item is being removed or the list is
                // waiting for a new layout; indexing the list then would be unsafe.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                onItemClick.invoke()
                holder.checkBox.isChecked = !holder.checkBox.isChecked
                val groupData = groupsFilteredList[holder.adapterPosition]
                // Changing isChecked above already fires the checked-change listener set in
                // onBindViewHolder, which records the new state, so this comparison stops the view
                // model being updated a second time.
                if (groupData.isSelected != holder.checkBox.isChecked) {
                    groupData.isSelected = holder.checkBox.isChecked
                    viewModel.changeTagState(groupData.id, holder.checkBox.isChecked)
                }
            }
        })
        return holder
    }

    override fun getItemCount(): Int = groupsFilteredList.size

    override fun onBindViewHolder(holder: GroupSuggestionViewHolder, position: Int) {
        val group = groupsFilteredList[position]
        // Removing the listener before setting isChecked keeps a recycled holder from reporting
        // this row's stored state through the listener of the row it showed before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.name.text = group.name
        holder.color.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, group.color)
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = group.isSelected
        holder.checkBox.isEnabled = group.isEnabled
        if (!group.isEnabled) {
            holder.name.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.gray200))
        } else {
            holder.name.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.gray600))

        }
        holder.checkBox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                onItemClick.invoke()
                if (group.isSelected != isChecked)  {
                    group.isSelected = isChecked
                    viewModel.changeTagState(group.id, isChecked)
                }
            }
        })
    }

    fun updateFilter(filter: String?) {
        mFilter = filter ?: ""
        // The match ignores case and an empty filter keeps every group; for example "fam" keeps
        // "Family" and drops "Work".
        groupsFilteredList = ArrayList(groups.filter { it.name.contains(mFilter, true) })
        notifyDataSetChanged()
    }
}
