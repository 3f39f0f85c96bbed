/*
 * Shows the currently selected sources (contacts, groups and the everyone entry) as round chips in
 * a RecyclerView, mirroring the data manager's selectedLiveData. Each emission replaces the
 * backing list and is handed to ListAdapter, which diffs it by id and equality. When the committed
 * list has grown, the single registered listener is told that an item was added. A chip's delete
 * button asks the data manager to unselect that id. The adapter never edits its own list, so a
 * chip only disappears when selectedLiveData emits again.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R

import kotlinx.android.synthetic.main.circle_selected_item.view.*

class SourcesPickerSelectedAdapter(lifeCycleOwner: LifecycleOwner,private val dataManager: SourcePickerDataManager) :
    ListAdapter<SourcePickerItem, SourcesPickerSelectedAdapter.SourcePickerViewHolder>(Callback()) {

    // Holds a copy of the latest selection. It is replaced whole on every emission and is not
    // edited in place in this class.
    private var _list = mutableListOf<SourcePickerItem>()

    init {
        // The observer is registered once, in init, and is tied to the owner's lifecycle. Null
        // emissions are ignored, so the chips keep showing the last non-null list.
        dataManager.selectedLiveData.observe(lifeCycleOwner, Observer {
            if (it != null) {
                setList(it.toMutableList())
            }
        })
    }

    private fun setList(list: List<SourcePickerItem>) {
        _list = list.toMutableList()
        submitList(this.list)
    }

    private val list: MutableList<SourcePickerItem>
        get() = _list


    // Runs after the diff has been committed. Only growth notifies the listener: 2 to 3 items
    // fires, while 3 to 3 with one item swapped and 3 to 2 do not.
    override fun onCurrentListChanged(
        previousList: MutableList<SourcePickerItem>,
        currentList: MutableList<SourcePickerItem>
    ) {
        super.onCurrentListChanged(previousList, currentList)
        if(previousList.size < currentList.size)
            listener?.onAddedSelectedItem()
    }

    // onCreateViewHolder inflates the same layout for every type. The type value therefore only
    // keeps the different kinds of item in separate recycling pools.
    override fun getItemViewType(position: Int): Int {
        return this.getItem(position).type.numberValue
    }
    class SourcePickerViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    // Items match by id, and a matched item is rebound only when equality reports a change.
    class Callback : DiffUtil.ItemCallback<SourcePickerItem>() {
        override fun areItemsTheSame(
            oldItem: SourcePickerItem,
            newItem: SourcePickerItem
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: SourcePickerItem,
            newItem: SourcePickerItem
        ): Boolean {
            return oldItem == newItem
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourcePickerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.circle_selected_item, parent, false)
        return SourcePickerViewHolder(view)
    }

    // Stays null until setItemChangedListener is called, and until then additions pass silently.
    private var listener: OnAddedSelectedItemListener? = null

    override fun onBindViewHolder(holder: SourcePickerViewHolder, position: Int) {
        val item = this.getItem(position)
        val view = holder.view
        // Each bind replaces the click handler, so the id it captures always belongs to the item
        // now shown.
        view.delete_btn.setOnClickListener {
            dataManager.updateSelectedData(item.id, false)
        }
        when (item) {
            is SourcePickerItem.SourcePickerContactItem -> {
                val data = item.data
                view.txt.text = data.displayName
                // The progress view is made visible before loading starts, and the loader is given
                // it to manage while the image comes in.
                view.progress.visibility = View.VISIBLE
                ImageLoaderLogic.load(data.imageId)
                    .progress(view.progress)
                    .placeHolder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(view.img)
            }
            is SourcePickerItem.SourcePickerGroupItem -> {
                val data = item.data
                view.txt.text = data.tagName
                // tagColor is used as a colour resource id, which tints a plain circle background.
                // The image is then cleared so only the tinted circle shows, and no progress
                // appears because nothing is loaded.
                view.img.background =
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle)
                view.img.backgroundTintList =
                    ContextCompat.getColorStateList(
                        holder.itemView.context,
                        data.tagColor
                    )
                view.img.setImageDrawable(null)
                view.progress.visibility = View.GONE
            }
            is SourcePickerItem.SourcePickerEveryoneItem -> {
                // The everyone entry is drawn exactly like a group: a tinted circle with its tag
                // name and no image.
                val data = item.data
                view.txt.text = data.tagName
                view.img.background =
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle)
                view.img.backgroundTintList =
                    ContextCompat.getColorStateList(
                        holder.itemView.context,
                        data.tagColor
                    )
                view.img.setImageDrawable(null)
                view.progress.visibility = View.GONE
            }
        }
    }

    // Keeps only one listener, and a later call replaces the earlier one.
    fun setItemChangedListener(listener: OnAddedSelectedItemListener) {
        this.listener = listener
    }
}
