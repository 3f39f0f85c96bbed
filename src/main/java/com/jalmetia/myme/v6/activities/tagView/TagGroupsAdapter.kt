/*
 * Feeds a RecyclerView from TagViewModel.tagsLiveData. Each non-null emission replaces the tag
 * list and rebuilds a flat list of item controllers: a "Groups" header followed by one controller
 * per tag, or no rows at all when the list is empty. Each controller carries its view type and
 * binds its own holder, so getItemViewType, onCreateViewHolder and onBindViewHolder only dispatch
 * on the controller at a position. Tags are drawn as rounded shapes in the tag's color, with black
 * or white text chosen by luminance. Tapping a tag posts its id to viewModel.tagClicked.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.db.dataClasses.TagDescriptionData
import com.jalmetia.myme.R

class TagGroupsAdapter(
    val viewModel: TagViewModel,
    lifecycleOwner: LifecycleOwner
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private var controllersMapping = mutableListOf<ItemController>()
    private var tags: List<TagDescriptionData> = listOf()
    init{
        // The observer is tied to lifecycleOwner, so updates stop when the owner is destroyed. A
        // null emission is ignored and the previous rows stay.
        viewModel.tagsLiveData.observe(lifecycleOwner, Observer {
            if (it != null)
            {

                this.tags = it
                refreshData()
            }

        })
    }
    private fun refreshData() {
        // A new list replaces the old one, and notifyDataSetChanged rebinds every row. For
        // example, three tags produce four rows, with the header at position 0 and the tags at
        // positions 1 to 3.
        controllersMapping = mutableListOf()

        if (tags.isNotEmpty()) {
            controllersMapping.add(HeaderItemController("Groups"))
            controllersMapping.addAll(tags.map { TagItemController(it) })
        }

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the controller's TagAdapterTypes.value, so any value other than 1 or 2
        // throws here.
        return if (viewType == TagAdapterTypes.HEADER.value)
        {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.groups_group_header_item, parent, false))
        }
        else if  (viewType == TagAdapterTypes.TAG.value) {
            TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tag_activity_tag_item, parent, false))
        }
        else{
            throw RuntimeException("type item is not valid")        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        controllersMapping[position].onBind(holder)
    }

    override fun getItemCount(): Int = controllersMapping.size
    override fun getItemViewType(position: Int): Int  =  controllersMapping[position].type.value

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)

    }
    inner class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val name: TextView = view.findViewById(R.id.all_appearances_name)

    }




    interface ItemController{
        fun onBind(holder: RecyclerView.ViewHolder)
        val type : TagAdapterTypes
    }

    enum class TagAdapterTypes(val value: Int) {
        HEADER(1),
        TAG(2)
    }


    inner class TagItemController(val tagData: TagDescriptionData) : ItemController {
        override val type: TagAdapterTypes
            get() = TagAdapterTypes.TAG

        override fun onBind(holder: RecyclerView.ViewHolder) {
            // The cast holds because getItemViewType and onCreateViewHolder pair TAG controllers
            // with TagViewHolder. Binding any other holder type here throws.
            holder as TagViewHolder
            holder.apply {
                name.text = tagData.tagName
            }
            val context = holder.itemView.context

            // tagColor is resolved as a color resource id. A luminance above 0.5 on the 0 to 1
            // scale counts as a light background and gets black text.
            if (ColorUtils.calculateLuminance(ContextCompat.getColor(context,tagData.tagColor)) > 0.5) {
                holder.name.setTextColor(Color.BLACK) // Bright background, set black text
            } else {
                holder.name.setTextColor(Color.WHITE) // Dark background, set white text
            }

            holder.itemView.background = getGroupBackground(ContextCompat.getColor(context,tagData.tagColor))
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // postValue dispatches on the main thread later, so several taps before
                    // dispatch deliver only the last id.
                    viewModel.tagClicked.postValue(tagData.tagId)
                }
            })
        }

        /**
         * A new drawable is built on every bind. The corner radius of 65 is in pixels, so the
         * rounding looks different on screens of different density.
         */
        private fun getGroupBackground(color:Int): Drawable {
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.RECTANGLE
            drawable.cornerRadius = 65.0f
            drawable.setColor(color)
            return drawable
        }

    }

    inner class HeaderItemController(private val title: String) : ItemController {
        override val type: TagAdapterTypes
            get() = TagAdapterTypes.HEADER

        override fun onBind(holder: RecyclerView.ViewHolder) {
            // The header holder is guaranteed by the HEADER type pairing in onCreateViewHolder.
            holder as HeaderViewHolder
            holder.title.text = title

        }
    }

}
