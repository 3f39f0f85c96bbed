/*
 * Shows a list of groups, one row per TagData from a LiveData source, plus a create-group row at
 * the end when a create callback is given. Each emission is wrapped in ItemData, sorted by
 * lastSeen and passed to the overridden submitList. That method stores the full list and hands
 * only the rows matching the current name filter to ListAdapter for diffing. setFilterText reruns
 * that filter over the stored list without waiting for new data. The two row kinds get separate
 * layouts and click handling, and group rows show a name, a color, up to three contact images and
 * an overflow count.
 */
package com.jalmetia.myme.v6.activities.people

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.interfaces.extensions.pass
import com.jalmetia.logic_myme.db.dataClasses.TagData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.adapters.viewHolders.GroupViewHolder

internal class GroupsAdapter(
    lifeCycleOwner: LifecycleOwner, groupsList: LiveData<List<TagData>>,
    private val groupTappedCallback: (groupId : String) -> Unit, private val createGroupCallback: (() -> Unit)?
) :
    ListAdapter<GroupsAdapter.ItemData, GroupsAdapter.ViewHolder>(Callback()) {

    /**
     * The id is the key DiffUtil uses to match rows; group rows use tagId, while the create row
     * has one fixed id, so it is treated as the same row across updates.
     */
    sealed class ItemData(val id: String) {
        data class Group(val data: TagData) : ItemData(data.tagId)
        object CreateGroup : ItemData("GroupsAdapter.Item.CreateGroup")
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Lazy, so the GroupViewHolder lookup is built once per view and reused on every rebind.
         */
        val groupHolder: GroupViewHolder by lazy { GroupViewHolder(view) }
    }

    private class Callback : DiffUtil.ItemCallback<ItemData>() {

        override fun areItemsTheSame(oldItem: ItemData, newItem: ItemData): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ItemData, newItem: ItemData): Boolean {
            // Group is a data class, so this compares the wrapped TagData with equals; the
            // CreateGroup object is only equal to itself.
            return oldItem == newItem
        }
    }

    /**
     * Keeps the unfiltered list, so a change of filter text can be applied again without a new
     * LiveData emission.
     */
    private var _currentList: List<ItemData> = mutableListOf()

    private var _filterText: String = ""
    fun setFilterText(value: String) {
        _filterText = value
        submitList(_currentList)
    }

    init {
        // Puts the create row on screen before the first LiveData value arrives.
        submitList(if (createGroupCallback == null) mutableListOf() else mutableListOf(ItemData.CreateGroup))

        groupsList.observe(lifeCycleOwner, Observer {list ->
            if (list == null) return@Observer

            val result = mutableListOf<ItemData>()
            // Sorted in ascending lastSeen order; the create row, when present, is always appended
            // after the groups.
            result.addAll(list.map { ItemData.Group(it) }.sortedBy { it.data.lastSeen })
            if (createGroupCallback != null)
                result.add(ItemData.CreateGroup)
            submitList(result)
        })
    }

    /**
     * The index refers to the filtered list ListAdapter holds, and the create row yields null.
     */
    fun data(index: Int): TagData? {
        getItem(index).let {
            if (it is ItemData.Group) return it.data
            return null
        }
    }

    /**
     * Every submission, including the internal ones, passes through here, so the filter is applied
     * no matter who calls.
     */
    override fun submitList(list: List<ItemData>?) {
        _currentList = list ?: mutableListOf()
        val filtered = _currentList.filter {
            isOkWithFilter(it)
        }
        super.submitList(filtered)
    }

    /**
     * The create row always passes; group names are matched case-insensitively as substrings.
     */
    private fun isOkWithFilter(item: ItemData): Boolean = when(item) {
        is ItemData.CreateGroup -> true
        is ItemData.Group -> item.data.tagName.contains(_filterText, true)
    }

    /**
     * These two values must match the branches in onCreateViewHolder, which throws on anything
     * else.
     */
    override fun getItemViewType(position: Int): Int {
        return when(getItem(position)){
            is ItemData.CreateGroup -> 0
            is ItemData.Group -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        when(viewType){
            0 -> {//create group
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_create_group, parent, false)


                view.setOnClickListener {
                    // Invoke the callback shortly after the tap
                    Handler().postDelayed({
                        createGroupCallback?.invoke()
                    }, 200)
                }

                return ViewHolder(view)
            }

            1 -> {//data

                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_people_groups, parent, false)

                val vh = ViewHolder(view)
                // Touching the lazy property builds the GroupViewHolder now instead of on the
                // first bind.
                vh.groupHolder

                view.setOnClickListener {
                    // The position is read at tap time because the holder may have been rebound or
                    // removed; NO_POSITION or a non-group item ends the handler.
                    val item = vh.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { getItem(it) } as? ItemData.Group ?: return@setOnClickListener
                    val userId = item.id ?: return@setOnClickListener
                    groupTappedCallback(userId)
                }

                return vh
            }

            else -> throw RuntimeException("should only get values emitted from getItemViewType(position:) !")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        if (item is ItemData.CreateGroup) return
        if (item is ItemData.Group) {
            val group = item.data
            val groupName = group.tagName
            val groupSize = group.totalPeople
            holder.groupHolder.name.text = groupName
            // tagColor is used as a color resource id.
            holder.groupHolder.color.backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context,group.tagColor)
            val contactImagesAmount = Math.min(groupSize, 2)
            // Worked example: groupSize 1 gives a minimum of 1, so indexes 0 and 1 are shown, then
            // the next loop hides 1 and 2, leaving only index 0. With groupSize 3 or more, 0 to 2
            // are shown and the second range is empty.
            for (i in 0..contactImagesAmount){
                holder.groupHolder.viewsForIndex(i).forEach {
                    it.visibility = View.VISIBLE
                }
            }
            for (i in groupSize..2){
                holder.groupHolder.viewsForIndex(i).forEach {
                    it.visibility = View.INVISIBLE
                }
            }

            holder.groupHolder.let {
                // Keeps at most three images that exist locally, then pads with blank entries so
                // the load loop covers all three slots; one found image gives three entries.
                val threeCircleImages = (group.imageIds.filter {
                    ImageLoaderLogic.isImageExists(it)
                }.take(3)).let {
                    if (it.size < 3)
                        it + listOf("", "", "").subList(0, 3 - it.size)
                    else it
                }
                threeCircleImages.forEachIndexed { index, image ->
                    holder.groupHolder.imageForIndex(index)?.let {circleImage ->
                        holder.groupHolder.progressForIndex(index)?.let { progressBar ->
                            ImageLoaderLogic.load(image).progress(progressBar)
                                .placeHolder(R.drawable.place_holder)
                                .error(R.drawable.place_holder)
                                .into(circleImage)
                        }
                    }
                }
            }
            // Up to three people fit in the image slots, so the counter stays hidden; for 7 it
            // shows "+4". Negative sizes leave the counter as it was.
            when (groupSize) {
                in Int.MIN_VALUE..-1 -> pass
                in 0..3 -> {
                    holder.groupHolder.numberOfContact.visibility = View.INVISIBLE
                    holder.groupHolder.imageViewNumber.visibility = View.INVISIBLE
                }
                in 4..Int.MAX_VALUE -> {
                    holder.groupHolder.numberOfContact.visibility = View.VISIBLE
                    holder.groupHolder.imageViewNumber.visibility = View.VISIBLE
                    holder.groupHolder.numberOfContact.text = "+${groupSize - 3}"
                }
            }
        }
    }
}
