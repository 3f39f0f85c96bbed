/*
 * Builds a searchable picker with a vertical list of sources, which the search text filters, and a
 * horizontal strip of the current selection, both fed by one SourcePickerDataManager. Selection
 * changes arrive through the manager's selectedLiveData. The observer then clears the search,
 * shows or hides the strip and divider, and forwards the list to two optional listeners, one given
 * the raw items and one given StreamableWithOrigin values. Callers chain an immutable Config from
 * configure() and its setters, then apply() pushes the filter, preselected ids, disclaimer and
 * hint into the view.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvalin.Data.StreamableWithOrigin
import com.jalmetia.myme.R
import kotlinx.android.synthetic.main.view_sources_picker.view.*
import java.util.ArrayList

class SourcePickerView : ConstraintLayout {

    /**
     * Kotlin runs the property initializers (dataManager, scrollListener) after super returns and
     * before this body, so both are ready here even though they are declared further down.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_sources_picker, this)
        // Adapters and the selection observer are set up only for a LifecycleOwner context, so
        // the search listener below filters only once sourcesAdapter exists.
        if(context is LifecycleOwner) {
            // Recycler view setup
            sourcesAdapter = SourcesPickerAdapter(context as LifecycleOwner, dataManager)
            sources_recycler.adapter = sourcesAdapter
            sources_recycler.layoutManager = LinearLayoutManager(context)
            // With no item animator, list updates are applied without change animations.
            sources_recycler.itemAnimator = null
            sources_recycler.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            sources_recycler.addOnScrollListener(scrollListener)

            selectionAdapter = SourcesPickerSelectedAdapter(context as LifecycleOwner, dataManager)
            selection_recycler.adapter = selectionAdapter
            selectionAdapter.setItemChangedListener(object :
                OnAddedSelectedItemListener {
                override fun onAddedSelectedItem() {
                   // This guard covers an empty strip, where itemCount-1 would be -1. With 3 items
                   // it scrolls to position 2, the newest entry.
                   if (selectionAdapter.itemCount > 0)
                        selection_recycler.scrollToPosition(selectionAdapter.itemCount-1);
                }
            })
            selection_recycler.isNestedScrollingEnabled = false
            // The selection strip lays out left to right, so the newest item sits at the end.
            selection_recycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            selection_recycler.addOnScrollListener(scrollListener)

            // Selection changes listener for updating visibility of selection recycler view
            val handler = Handler()
            // Handler() binds to the looper of the constructing thread, so the delayed reveal
            // below runs on that same thread.
            dataManager.selectedLiveData.observe(context as LifecycleOwner, Observer {
                // Every emission, including a null list, empties the search box without submitting
                // it.
                search_view.setQuery("", false)
                it?.let {
                    if (it.isEmpty()) {
                        selection_recycler.visibility = View.GONE
                        divider.visibility = View.GONE
                    }
                    else {
                        // Hiding happens at once but showing is posted 10 ms later, and nothing is
                        // posted while the strip is already visible.
                        if (selection_recycler.visibility != View.VISIBLE) {
                            handler.postDelayed({
                                selection_recycler.visibility = View.VISIBLE
                                divider.visibility = View.VISIBLE
                            }, 10)
                        }
                    }
                    // Each item's type goes through toStreamableOrigin and is paired with its id,
                    // so a GROUP item with id g1 becomes (TAGS, g1).
                    listenerStreamable?.onSelectedItemsChanged(ArrayList(it.map { item -> StreamableWithOrigin(item.type.toStreamableOrigin(), item.id) }))
                    // This listener receives the selection list as emitted, without conversion.
                    listener?.onSelectedItemsChanged(it)
                }
            })
        }

        // Search view setup
        search_view.isSubmitButtonEnabled = false
        // Keeps the search field expanded, and the clearFocus call at the end keeps it from
        // starting focused.
        search_view.isIconified = false
        search_view.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to SearchView's default handling, since filtering
                // already happens on every text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (::sourcesAdapter.isInitialized) sourcesAdapter.filter = newText
                return true
            }

        })
        search_view.clearFocus()
    }

    /**
     * Attached to both recyclers, so any scroll state change in either list drops focus from the
     * search field.
     */
    private val scrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            search_view.clearFocus()
        }
    }


    /**
     * Used when inflating from XML with attributes; it repeats the one-argument constructor's
     * setup step for step, so any change to that setup must be made in both.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_sources_picker, this)
        if(context is LifecycleOwner) {
            // Recycler view setup
            sourcesAdapter = SourcesPickerAdapter(context as LifecycleOwner, dataManager)
            sources_recycler.adapter = sourcesAdapter
            sources_recycler.layoutManager = LinearLayoutManager(context)
            sources_recycler.itemAnimator = null
            sources_recycler.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            sources_recycler.addOnScrollListener(scrollListener)

            selectionAdapter = SourcesPickerSelectedAdapter(context as LifecycleOwner, dataManager)
            selection_recycler.adapter = selectionAdapter
            selectionAdapter.setItemChangedListener(object :
                OnAddedSelectedItemListener {
                override fun onAddedSelectedItem() {
                    if (selectionAdapter.itemCount > 0)
                        selection_recycler.scrollToPosition(selectionAdapter.itemCount-1);
                }
            })
            selection_recycler.isNestedScrollingEnabled = false
            selection_recycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            selection_recycler.addOnScrollListener(scrollListener)

            // Selection changes listener for updating visibility of selection recycler view
            val handler = Handler()
            dataManager.selectedLiveData.observe(context as LifecycleOwner, Observer {
                search_view.setQuery("", false)
                it?.let {
                    if (it.isEmpty()) {
                        selection_recycler.visibility = View.GONE
                        divider.visibility = View.GONE
                    }
                    else {
                        if (selection_recycler.visibility != View.VISIBLE) {
                            handler.postDelayed({
                                selection_recycler.visibility = View.VISIBLE
                                divider.visibility = View.VISIBLE
                            }, 10)
                        }
                    }
                    listenerStreamable?.onSelectedItemsChanged(ArrayList(it.map { item -> StreamableWithOrigin(item.type.toStreamableOrigin(), item.id) }))
                    listener?.onSelectedItemsChanged(it)
                }
            })
        }

        // Search view setup
        search_view.isSubmitButtonEnabled = false
        search_view.isIconified = false
        search_view.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (::sourcesAdapter.isInitialized) sourcesAdapter.filter = newText
                return true
            }

        })
        search_view.clearFocus()
    }

    /**
     * Returns a blank Config, and nothing reaches the view until apply() is called on it.
     */
    fun configure() = Config()
    private fun run(config: Config?) {
        // With a null config, prepareData receives a null filter and a null selection.
        dataManager.prepareData(config?.filter, config?.selectedItems)

        config?.disclaimerText?.let {
            disclaimer_text.text = it
        }
        // The disclaimer is shown only when text was given and hidden otherwise, whereas a null
        // searchText leaves the current hint unchanged.
        disclaimer_text.visibility = if (config?.disclaimerText != null) View.VISIBLE else View.GONE

        config?.searchText?.let {
            search_view.queryHint = it
        }
    }


    /**
     * Each setter returns a new Config through copy, so calls chain, e.g.
     * configure().setSearchText(hint).setFilter(f).apply(). Being an inner class lets apply()
     * reach the outer run.
     */
    inner class Config(
        internal val selectedItems: Collection<String>? = null,
        internal val filter: ((StreamableWithOrigin) -> Boolean)? = null,
        internal val disclaimerText: String? = null,
        internal val searchText: String? = null
    ) {
        fun copy(
            selectedItems: Collection<String>? = this.selectedItems,
            filter: ((StreamableWithOrigin) -> Boolean)? = this.filter,
            disclaimerText: String? = this.disclaimerText,
            searchText: String? = this.searchText
        ) = Config(selectedItems, filter, disclaimerText, searchText)

        fun setFilter(filter: ((StreamableWithOrigin) -> Boolean)?) = copy(filter = filter)
        /**
         * Unlike the other setters it takes a non-null collection, so it cannot reset the
         * selection to null.
         */
        fun setSelectedItems(selectedItems: Collection<String>) = copy(selectedItems = selectedItems)
        fun setDisclaimerText(text: String?) = copy(disclaimerText = text)
        fun setSearchText(text: String?) = copy(searchText = text)
        /**
         * Values are pushed to the view only here, and each call runs prepareData again.
         */
        fun apply() = run(this)
    }

    fun setOnSelectionChangedListener(listener: OnSelectedItemsChangedListener?) {
        this.listener = listener
    }

    fun setOnStreamableListSelectionChangedListener(listener: OnStreamableSelectedItemsListChangedListener?) {
        this.listenerStreamable = listener
    }

    /**
     * Reads dataManager.data rather than the LiveData and keeps only items whose isSelected() is
     * true, returning an empty list while data is null.
     */
    fun getSelectedItems(): List<StreamableWithOrigin> {
        return dataManager.data?.filter { it.isSelected() }?.map { StreamableWithOrigin(it.type.toStreamableOrigin(), it.id) } ?: emptyList()
    }

    private val dataManager = SourcePickerDataManager()
    /**
     * Reading either adapter before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var sourcesAdapter: SourcesPickerAdapter
    private lateinit var selectionAdapter: SourcesPickerSelectedAdapter
    private var listener: OnSelectedItemsChangedListener? = null
    /**
     * Either listener may be null, and the observer skips a null one.
     */
    private var listenerStreamable: OnStreamableSelectedItemsListChangedListener? = null
}
