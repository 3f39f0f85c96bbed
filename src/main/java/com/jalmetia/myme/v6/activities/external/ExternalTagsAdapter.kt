/*
 * Shows external tags as rows with a name and an on/off switch, and forwards switch changes to
 * each tag. The list comes from the view model's live data, observed in the constructor. Each
 * non-null emission replaces the whole list and redraws every row. Rows are bound by position, so
 * a switch acts on whichever tag is at that position in the current list when it is flipped.
 */
package com.jalmetia.myme.v6.activities.external

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

class ExternalTagsAdapter(private val viewModel: ExternalViewModel,
                          lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<ExternalTagsAdapter.ExternalTagViewHolder>() {

    private var tagsList: List<ExternalTagData> = emptyList()

    init {
        viewModel.getExternalTagsAsLiveData().observe(lifecycleOwner, object: Observer<List<ExternalTagData>> {
            override fun onChanged(externalTags: List<ExternalTagData>?) {
                externalTags?.let {
                    tagsList = externalTags
                    notifyDataSetChanged()
                }
            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExternalTagViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.external_tag_item, parent, false)
        return ExternalTagViewHolder(itemView)
    }

    override fun getItemCount() = tagsList.size

    override fun onBindViewHolder(holder: ExternalTagViewHolder, position: Int) {
        holder.name.text = tagsList[position].name
        // The listener is cleared before the checked state is set, so rebinding a recycled row
        // does not call activate or deactivate on a tag.
        holder.activeSwitch.setOnCheckedChangeListener(null)
        holder.activeSwitch.isChecked = tagsList[position].isActive
        holder.activeSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    // Both calls pass null. The stored isActive value is not changed, so the
                    // switch shows the new state until the list is replaced.
                    tagsList[position].actualTag.activate(null)
                }
                else {
                    tagsList[position].actualTag.deactivate(null)

                }
            }

        })
    }

    inner class ExternalTagViewHolder(view:View) : RecyclerView.ViewHolder(view) {
        val name: TextView    = view.findViewById(R.id.all_appearances_name)
        val activeSwitch: Switch = view.findViewById(R.id.active_switch)
    }
}
