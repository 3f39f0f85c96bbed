/*
 * Shows the people groups (tags) in a RecyclerView. The toolbar search view filters that list, and
 * swiping an editable group deletes it after the user confirms. Import, create and group taps are
 * sent to a view model held by the hosting activity. The view and swipe handling are set up in
 * onCreateView, and onStart then builds the adapter from the view model's groups live data.
 * onCreateOptionsMenu creates the search view, whose listener filters through that adapter, and
 * search focus changes show or hide the activity's status indicator and title.
 */
package com.jalmetia.myme.v6.activities.people

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.db.dataClasses.TagData
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.swipeToDelete

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PeopleGroupsFragment : Fragment() {
    private var searchView: SearchView? = null
    private lateinit var queryTextListener: SearchView.OnQueryTextListener
    internal lateinit var mView: View
    internal lateinit var mAdapter: GroupsAdapter

    /**
     * Resolved again on every access, but scoped to the activity, so each lookup returns the one
     * instance kept for the hosting activity rather than one per fragment.
     */
    val viewModel: PeopleGroupsFragmentViewModel
        get() = ViewModelProviders.of(requireActivity()).get(PeopleGroupsFragmentViewModel::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_people_groups, container, false)
        setHasOptionsMenu(true)

        // A page selection reported by the activity resets the search. Changing the query to empty
        // fires the text-change callback, which clears the adapter filter, and clearing focus
        // brings back the indicator and title.
        ViewModelProviders.of(requireActivity()).get(PeopleActivityViewModel::class.java)
            .pageSelectionLiveData.observe(viewLifecycleOwner, Observer {
            searchView?.setQuery("", true)
            searchView?.clearFocus()
        })
        // The divider is added here, once per created view, while the layout manager, animator and
        // adapter are attached later in setList.
        mView.findViewById<RecyclerView>(R.id.recycler_view_groups)?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        mView.findViewById<RecyclerView>(R.id.recycler_view_groups)?.isNestedScrollingEnabled = false


        // Swiping an editable group asks for confirmation before deleting it
        mView.findViewById<RecyclerView>(R.id.recycler_view_groups)?.swipeToDelete(
            canSwipe = { position ->
                isTagSwipeable(mAdapter.data(position))
            },
            onSwiped = { position ->
                val tagId = mAdapter.data(position)?.tagId
                Dialogs.showConfirmationDialog(mView.context, lifecycle,
                    getString(R.string.delete_group_dialog_title),
                    getString(R.string.delete_dialog_msg),
                    getString(R.string.delete),
                    R.color.red, {
                        GlobalScope.launch {
                            // The tag was taken from the swiped row at swipe time, so the swiped
                            // group is deleted even if the list changed meanwhile.
                            tagId?.let { viewModel.deleteTag(it) }
                        }
                    },
                    {
                        // When the user cancels, rebinding the row puts back the item that the
                        // swipe had moved aside.
                        mAdapter.notifyItemChanged(position)
                    })
            }
        )
        return mView
    }

    /**
     * A missing row (null data) counts as not swipeable, so only rows whose tag is editable react
     * to a swipe.
     */
    private fun isTagSwipeable(data: TagData?): Boolean {
        return data?.isEditableTag ?: false
    }

    /**
     * Runs after onCreateView, so view!! in setList has a view. A new adapter is built and
     * attached to groupsLiveData on every start.
     */
    override fun onStart() {
        super.onStart()
        setList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.people_groups_menu, menu)
        val searchMenuItem = menu.findItem(R.id.action_search)
        val activity = activity
        if (activity != null) {
            val manager = activity.getSystemService(Context.SEARCH_SERVICE) as SearchManager

            searchMenuItem?.let { searchView = it.actionView as SearchView }
            searchView?.let {
                // With no width cap, the expanded search field can take the whole toolbar width.
                it.maxWidth = Integer.MAX_VALUE
                it.setSearchableInfo(manager.getSearchableInfo(activity.componentName))
                it.setOnCloseListener {
                    setIndicatorVisibility(!it.hasFocus())
                    setTitleVisibility(!it.hasFocus())
                    // Returning false keeps the search view's default close behaviour after the
                    // indicator and title have been restored.
                    return@setOnCloseListener false
                }
                // The indicator and title stay hidden while the query field has focus and come
                // back when it loses focus.
                it.setOnQueryTextFocusChangeListener { v, hasFocus ->
                    setIndicatorVisibility(!hasFocus)
                    setTitleVisibility(!it.hasFocus())
                }

                // Typing and submitting both set the same filter text, so the list updates as the
                // user types, and submitting only repeats the last filter.
                queryTextListener = object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String): Boolean {
                        mAdapter.setFilterText(newText)
                        return true
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        mAdapter.setFilterText(query)
                        return true
                    }

                }
                it.setOnQueryTextListener(queryTextListener)
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_import_groups -> {
                // Assigning Unit to the live data is an event that observers of importContactsTaps
                // act on; the fragment does not import anything itself.
                viewModel.importContactsTaps.value = Unit
                true
            }
            R.id.action_search -> {
                // Tapping the search item attaches the listener created in onCreateOptionsMenu
                // again.
                searchView?.setOnQueryTextListener(queryTextListener)
                true
            }
            R.id.action_add_group -> {
                viewModel.createGroupTaps.value = Unit
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The casts require the host to be a PeopleActivity. setDisplayedItems runs after the
     * indicator flag changes, so the shown items follow the new state.
     */
    internal fun setIndicatorVisibility(visible: Boolean) {
        (requireActivity() as PeopleActivity).setHasStatusIndicator(visible)
        (requireActivity() as PeopleActivity).setDisplayedItems()
    }

    internal fun setTitleVisibility(visible: Boolean) {
        if (visible) (requireActivity() as PeopleActivity).showTitle() else (requireActivity() as PeopleActivity).hideTitle()
    }

    private fun setList() {
        activity?.let {
            // The adapter reads viewModel.groupsLiveData, and its callbacks only forward a tapped
            // tag or a create request to the view model.
            mAdapter = GroupsAdapter(this@PeopleGroupsFragment, viewModel.groupsLiveData, groupTappedCallback = { it ->
                viewModel.tagTaps.value = it
            },
                createGroupCallback = {
                    viewModel.createGroupTaps.value = Unit
                })
            val mGridLayoutManager = LinearLayoutManager(it)
            // With reverseLayout, adapter position 0 is drawn at the bottom and later items stack
            // above it.
            mGridLayoutManager.reverseLayout = true
            view!!.findViewById<RecyclerView>(R.id.recycler_view_groups).layoutManager = mGridLayoutManager
            view!!.findViewById<RecyclerView>(R.id.recycler_view_groups).itemAnimator = DefaultItemAnimator()
            view!!.findViewById<RecyclerView>(R.id.recycler_view_groups).adapter = mAdapter
        }
    }
}
