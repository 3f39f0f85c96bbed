/*
 * Shows a searchable contact list with swipe-to-delete, backed by view models shared with the
 * hosting activity, and keeps the search text across recreation and page switches. Each change to
 * the query text is pushed into the view model's filter subject, which the adapter reads alongside
 * the contacts stream. The adapter's subscriptions go into one disposable bag, which is cleared
 * when the view or the fragment is destroyed. The query is kept in lastSearch, saved to the
 * instance bundle, read back in onCreateView, and replayed into the search view whenever the
 * activity's page selection changes. Focus on the search view toggles the title and status
 * indicator through PeopleActivity, so this fragment only works inside that activity.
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

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.WiderFastScroller
import com.jalmetia.myme.customViews.swipeToDelete
import com.jalmetia.myme.v6.activities.adapters.ContactsAdapter

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_people_contacts.view.*

class PeopleContactsFragment : Fragment() {
    // The getter runs on every access, but scoping to the activity means each call returns the
    // same instance that other fragments of the activity also get.
    val viewModel: PeopleContactsFragmentViewModel get() = ViewModelProviders.of(requireActivity()).get(PeopleContactsFragmentViewModel::class.java)

    // Handed to the adapter for its subscriptions; clear() disposes them and leaves the bag
    // reusable for a new view.
    private val bag = CompositeDisposable()
    private lateinit var mAdapter: ContactsAdapter
    private var searchView: SearchView? = null
    private lateinit var queryTextListener: SearchView.OnQueryTextListener
    // Starts empty and is updated on every text change, so it holds the text as typed even without
    // a submit.
    private var lastSearch: String = ""

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_people_contacts, group, false)
        setHasOptionsMenu(true)
        if (bundle != null) {
            lastSearch = bundle.getCharSequence("last_search", "").toString()
        }
        setList(view, bundle)

        // Bound to the view lifecycle, so the observer stops with the view. Passing true to
        // setQuery submits the text again, which re-sends it to the filter. Before the menu has
        // been built, searchView is null and nothing happens.
        ViewModelProviders.of(requireActivity()).get(PeopleActivityViewModel::class.java).pageSelectionLiveData.observe(viewLifecycleOwner, object :
            Observer<Int> {
            override fun onChanged(page: Int?) {
                searchView?.setQuery(lastSearch, true)
                searchView?.clearFocus()
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row on resume, so edits made on other screens show up.
        mAdapter.notifyDataSetChanged()
    }

    private fun setList(view: View, bundle: Bundle?) {
        mAdapter = ContactsAdapter(
            requireContext(),
            viewModel.contactsObservable,
            viewModel.filterObservable,
            bag,
            {
                // Writes the current filter into the bundle given to onCreateView; on a first
                // creation that bundle is null and nothing is stored.
                bundle?.putCharSequence("last_search", viewModel.filterObservable.value)
            })

        view.recycler_view_contacts.layoutManager = LinearLayoutManager(activity)

        view.recycler_view_contacts.itemAnimator = DefaultItemAnimator()
        view.recycler_view_contacts.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        view.recycler_view_contacts.adapter = mAdapter
        // Only rows with a person id can be swiped. The id is taken from the swiped row when the
        // swipe happens, so confirming deletes that person even if the list changed meanwhile.
        view.recycler_view_contacts.swipeToDelete(
            canSwipe = { position ->
                mAdapter.personId(position) != null
            },
            onSwiped = { position ->
                val personId = mAdapter.personId(position)
                Dialogs.showConfirmationDialog(view.context,
                    lifecycle,
                    getString(R.string.delete_contact_dialog_title),
                    getString(R.string.delete_dialog_msg),
                    getString(R.string.delete),
                    R.color.red,
                    confirm = {
                        personId?.let { viewModel.delete(it) }
                    },
                    cancel = {
                        mAdapter.notifyItemChanged(position)
                    })
            })

        WiderFastScroller(view.recycler_view_contacts, requireContext())

        // Contact selections in the adapter are forwarded straight to the view model.
        mAdapter.contactSelectedObserver = viewModel.contactSelectedObservable
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)

        val searchItem: MenuItem? = menu.findItem(R.id.action_search)
        activity?.apply {
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

            if (searchItem != null) {
                searchView = searchItem.actionView as SearchView
            }
            searchView?.let {
                // Removes the search view's width cap so it can span the whole toolbar.
                it.maxWidth = Int.MAX_VALUE

                // Assumes current activity is the searchable activity
                it.setSearchableInfo(searchManager.getSearchableInfo(componentName))
                it.layoutParams = ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                it.setOnCloseListener {
                    setIndicatorVisibility(!it.hasFocus())
                    setTitleVisibility(!it.hasFocus())
                    // Returning false leaves the default close behaviour to SearchView.
                    false
                }

                it.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        // Gaining focus hides the status indicator and the title so the search
                        // field has room; losing focus shows them again.
                        setIndicatorVisibility(!hasFocus)
                        setTitleVisibility(!it.hasFocus())
                    }
                })

                queryTextListener = object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String): Boolean {
                        lastSearch = newText
                        viewModel.filterObservable.onNext(newText)

                        // Returning true marks the change as handled, so SearchView takes no
                        // default action.
                        return true
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        viewModel.filterObservable.onNext(query)

                        return true
                    }
                }

                it.setOnQueryTextListener(queryTextListener)

            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun setIndicatorVisibility(visible: Boolean) {
        (requireActivity() as PeopleActivity).setHasStatusIndicator(visible)
        (requireActivity() as PeopleActivity).setDisplayedItems()
    }

    fun setTitleVisibility(visible: Boolean) {
        if (visible)
            (requireActivity() as PeopleActivity).showTitle()
        else
            (requireActivity() as PeopleActivity).hideTitle()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning false lets the framework expand the search action view itself.
            R.id.action_search -> false
            else -> {
                // Puts the query listener back on the search view whenever any other menu item is
                // chosen.
                searchView?.setOnQueryTextListener(queryTextListener)
                super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onDestroy() {
        bag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Drops the adapter's subscriptions when the view goes away. Clearing the bag again in
        // onDestroy is harmless, because an empty bag has nothing to dispose.
        bag.clear()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key that onCreateView reads, so a recreated fragment restores the query.
        outState.putCharSequence("last_search", lastSearch)
    }

}
