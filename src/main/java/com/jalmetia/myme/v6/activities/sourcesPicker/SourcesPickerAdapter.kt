/*
 * Shows pickable sources in a RecyclerView, grouped into Everyone, Groups and Contacts sections
 * and narrowed by a text filter, and passes selection changes to SourcePickerDataManager. Data
 * arrives through the manager's LiveData and is stored as an unfiltered list. Each new list or
 * filter value rebuilds the rows in a background coroutine, which then submits them on the main
 * thread. Rows are a sealed AdapterItem hierarchy whose type doubles as the RecyclerView view
 * type. Selection is not stored here: a bound row shows item.data.isSelected(), and both checkbox
 * changes and row clicks call dataManager.updateSelectedData.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.selectionView.OnSelectionChangesListener
import com.jalmetia.myme.v6.activities.selectionView.SelectionView
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The init block starts observing with lifeCycleOwner as soon as the adapter is built, so the
 * owner must be ready to host an observer at that point.
 */
class SourcesPickerAdapter(private val lifeCycleOwner: LifecycleOwner, private val dataManager: SourcePickerDataManager): ListAdapter<SourcesPickerAdapter.AdapterItem, SourcesPickerAdapter.SourcePickerViewHolder>(Callback()) {
    companion object {}

    /**
     * id is the DiffUtil identity key and type is returned as the view type, so
     * SourcePickerItemType number values must not be -1 or 0, or onCreateViewHolder would give
     * them the header or no-data layout.
     */
    sealed class AdapterItem constructor(
       val id: String,
       val type: Int
    ) {

        /**
         * Uses the source's own id, so a row keeps its identity across filter changes and
         * re-sorts.
         */
        data class SourceItem(val data: SourcePickerItem): AdapterItem(data.id, data.type.numberValue)

        // headers use view type -1
        data class Header(val title: String): AdapterItem(title, -1)

        // the empty-state row uses view type 0
        object NoData: AdapterItem("no_data", 0)
    }

    /**
     * Rows with equal ids count as the same row, and they are redrawn only if data-class equality
     * finds a difference.
     */
    class Callback : DiffUtil.ItemCallback<AdapterItem>() {
        override fun areItemsTheSame(oldItem: AdapterItem, newItem: AdapterItem): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: AdapterItem, newItem: AdapterItem): Boolean {
            return oldItem == newItem
        }

    }

    class SourcePickerViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Holds the latest unfiltered list from the data manager; the rows on screen are always
     * rebuilt from it plus the filter.
     */
    private var _list: MutableList<SourcePickerItem> = mutableListOf()

    /**
     * Returns the unfiltered list, not the filtered rows currently shown.
     */
    fun getList(): List<SourcePickerItem> {
        return _list
    }

    private var _filter: String = ""
    /**
     * Each assignment triggers a rebuild, even when the value is unchanged.
     */
    var filter: String
        get() = _filter
        set(value) {
            _filter = value
            refreshList()
        }

    /**
     * Copies the argument, so later changes to the caller's list do not alter the stored list.
     */
    private fun setList(list: MutableList<SourcePickerItem>) {
        _list = list.toMutableList()
        refreshList()
    }

    init {
        // Null emissions are ignored. Items are sorted by display or tag name here, but
        // refreshList sorts each section again, so this order only matters for getList().
        dataManager.sourcesLiveData.observe(lifeCycleOwner, Observer {data ->
            data?.sortedBy { item -> when(item) {
                is SourcePickerItem.SourcePickerGroupItem -> item.data.tagName
                is SourcePickerItem.SourcePickerContactItem -> item.data.displayName
                is SourcePickerItem.SourcePickerEveryoneItem -> item.data.tagName
            } }?.toMutableList()?.let { setList(it) }
        })
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * -1 and 0 are the header and empty-state rows; the three source types share one layout, and
     * any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourcePickerViewHolder {
        return when (viewType) {
            -1 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.header_item, parent, false)
                SourcePickerViewHolder(view)
            }
            0 -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_no_data, parent, false)
                SourcePickerViewHolder(view)
            }
            SourcePickerItemType.EVERYONE.numberValue, SourcePickerItemType.GROUP.numberValue, SourcePickerItemType.CONTACT.numberValue ->
                buildHolder(parent)
            else -> throw IllegalArgumentException("expecting only types from AdapterItem classes")
        }
    }

    private fun buildHolder(group: ViewGroup): SourcePickerViewHolder {
        val view: View = LayoutInflater.from(group.context).inflate(R.layout.item_contact_source_picker, group, false)
        val holder = SourcePickerViewHolder(view)
        // Registered once per holder, so the position is read at click time; the holder may be
        // rebound to other rows after creation.
        view.setOnFirstClickListener({
            onItemCheckChanged(holder.adapterPosition, view)
        }, lifeCycleOwner.lifecycle)
        return holder
    }

    /**
     * Checkbox path: stores the state the SelectionView reports. Headers and the empty row are
     * ignored.
     */
    private fun onItemCheckChanged(position: Int, newSelectionState: Boolean) {
        if (position == RecyclerView.NO_POSITION) return
        val item = getItem(position)
        if (item is AdapterItem.SourceItem) {
            dataManager.updateSelectedData(item.id, newSelectionState)
        }
    }

    /**
     * Row-click path: sends the opposite of the item's current selection, so a selected item
     * becomes unselected.
     */
    private fun onItemCheckChanged(position: Int, view: View) {
        // NO_POSITION means the holder no longer maps to an adapter row, for example after
        // removal, so there is no item to update.
        if (position == RecyclerView.NO_POSITION) return
        val item = getItem(position)
        if (item is AdapterItem.SourceItem) {
            dataManager.updateSelectedData(item.id, item.data.isSelected().not())
            view.isEnabled = true
        }
    }

    override fun onBindViewHolder(holder: SourcePickerViewHolder, position: Int) {
        val item = getItem(position)
        val view = holder.view
        when {
            item is AdapterItem.Header -> {
                view.findViewById<TextView>(R.id.title).text = item.title
            }
            item is AdapterItem.NoData -> {
                view.findViewById<TextView>(R.id.no_data_text).text = "No Sources to pick."
            }
            item is AdapterItem.SourceItem -> {
                val item = item.data
                view.findViewById<SelectionView>(R.id.check_box).selectedState = item.isSelected()
                // The listener is replaced on every bind so a recycled view never updates the row
                // it showed before.
                view.findViewById<SelectionView>(R.id.check_box).setOnSelectionChangesListener(object : OnSelectionChangesListener {
                    override fun onSelectionChanges(isSelected: Boolean) {
                        onItemCheckChanged(holder.adapterPosition, isSelected)
                    }
                })
                when(item) {
                    is SourcePickerItem.SourcePickerContactItem -> {
                        val contactData = item.data
                        view.findViewById<TextView>(R.id.name).text = contactData.displayName
                        val progress = view.findViewById<ProgressBar>(R.id.progress)
                        // Contacts show a progress bar during image loading; the loader is given
                        // this bar together with the placeholder and error images.
                        progress.visibility = View.VISIBLE
                        ImageLoaderLogic.load(contactData.imageId)
                                .progress(progress)
                                .placeHolder(R.drawable.place_holder)
                                .error(R.drawable.place_holder)
                                .into(view.findViewById(R.id.img))
                    }
                    is SourcePickerItem.SourcePickerGroupItem -> {
                        val tag = item.data
                        view.findViewById<TextView>(R.id.name).text = tag.tagName
                        val progress = view.findViewById<ProgressBar>(R.id.progress)
                        progress.visibility = View.GONE
                        // Groups have no photo: the image view shows a circle tinted with
                        // tagColor, used as a color resource id, and its drawable is cleared.
                        view.findViewById<ImageView>(R.id.img).background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle)
                        view.findViewById<ImageView>(R.id.img).backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, tag.tagColor)
                        view.findViewById<CircleImageView>(R.id.img).setImageDrawable(null)
                        progress.visibility = View.GONE
                    }
                    is SourcePickerItem.SourcePickerEveryoneItem -> {
                        val tag = item.data
                        view.findViewById<TextView>(R.id.name).text = tag.tagName
                        val progress = view.findViewById<ProgressBar>(R.id.progress)
                        progress.visibility = View.GONE
                        // Handled the same way as a group row.
                        view.findViewById<ImageView>(R.id.img).background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle)
                        view.findViewById<ImageView>(R.id.img).backgroundTintList = ContextCompat.getColorStateList(holder.itemView.context, tag.tagColor)
                        view.findViewById<CircleImageView>(R.id.img).setImageDrawable(null)
                        progress.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Increased on each refresh, which always starts from the main thread through the observer or
     * a filter assignment. Each coroutine keeps its own value, so only the newest rebuild is
     * submitted.
     */
    private var refreshGeneration = 0

    private fun refreshList() {
        val handler = Handler(Looper.getMainLooper())
        val generation = ++refreshGeneration
        // Filtering and sorting run off the main thread. _list and _filter are read when the
        // coroutine runs, not when it is launched.
        GlobalScope.launch {
            // Matching is a case-insensitive substring test on displayName for contacts and on
            // tagName for groups and everyone. Example: filter "an" keeps "Ann" and "JOAN".
            val filteredNew = _filter.let { f ->
                _list.filter {
                    when(it) {
                        is SourcePickerItem.SourcePickerContactItem -> it.data.displayName.contains(f, true)
                        is SourcePickerItem.SourcePickerGroupItem -> it.data.tagName.contains(f, true)
                        is SourcePickerItem.SourcePickerEveryoneItem -> it.data.tagName.contains(f, true)
                    }
                }
            }

            // Contacts are sorted by displayName with case sensitivity, while groups below are
            // sorted by lowercased tagName.
            val sourcePickerContactAdapterItems = filteredNew.filterIsInstance<SourcePickerItem.SourcePickerContactItem>().sortedBy { it.data.displayName }.map { AdapterItem.SourceItem(it) }
            // Only the first matching everyone item is shown, even if the list holds more than
            // one.
            val everyone = filteredNew.firstOrNull { it is SourcePickerItem.SourcePickerEveryoneItem }?.let { AdapterItem.SourceItem(it) }
            val groups = filteredNew.filterIsInstance<SourcePickerItem.SourcePickerGroupItem>().sortedBy { it.data.tagName.toLowerCase() }.map { AdapterItem.SourceItem(it) }

            // Section order is Everyone, Groups, Contacts, and each header is added only when its
            // section has rows.
            val items = mutableListOf<AdapterItem>()
            everyone?.let {
                items.add(AdapterItem.Header("Everyone"))
                items.add(it)
            }
            if (groups.isNotEmpty()) {
                items.add(AdapterItem.Header("Groups"))
                items.addAll(groups)
            }
            if (sourcePickerContactAdapterItems.isNotEmpty()) {
                items.add(AdapterItem.Header("Contacts"))
                items.addAll(sourcePickerContactAdapterItems)
            }
            // The empty-state row appears only when no section has rows, for example when the
            // filter matches no name.
            if (items.isEmpty()) {
                items.add(AdapterItem.NoData)
            }
            handler.post {
                // Drops stale results. Example: two quick filter changes take generations 1 and 2;
                // if generation 1 finishes last, refreshGeneration is 2, so its list is discarded.
                if (generation == refreshGeneration) {
                    submitList(items)
                }
            }
        }
    }
}
