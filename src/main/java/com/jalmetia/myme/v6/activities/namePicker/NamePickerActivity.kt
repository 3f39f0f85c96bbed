/*
 * Lets the user confirm or type a name for the person whose id arrives in the "person_id" extra,
 * filtering a contact list as they type and saving the submitted name through NamePickerViewModel.
 * onCreate reads the id, builds the view model with it, then sets up the list, loading indicator,
 * header and profile image. The search view is built later, when the options menu is created, and
 * its listener drives both filtering and saving. The view model reports back through LiveData: a
 * start event swaps in the loading area, and a completion event returns the id, opens
 * PersonActivity and closes this screen.
 */
package com.jalmetia.myme.v6.activities.namePicker

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.WiderFastScroller
import com.jalmetia.myme.infrastructure.extensions.hideKeyboard
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import kotlinx.android.synthetic.main.activity_name_picker.*

class NamePickerActivity : MasterActivity()   {


    private var searchView: SearchView? = null
    private lateinit var viewModel: NamePickerViewModel
    private lateinit var adapter: NamePickerAdapter
    private var searchGoButton: ImageView? = null
    private var searchBackspaceButton: ImageView? = null
    private lateinit var queryTextListener: SearchView.OnQueryTextListener
    // Assigned in onCreate before the view model is built, because the view model factory reads
    // it.
    lateinit var personId: String

    override fun getActivityConfig() = ActivityConfig.form()


    companion object {
        fun createIntent(context: Context, personId: String) =
            Intent(context, NamePickerActivity::class.java).putExtra("person_id", personId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_name_picker)
        // This must run before getInitializedViewModel, or the factory would touch an
        // uninitialised lateinit and throw.
        personId = intent.getStringExtra("person_id") ?: throw RuntimeException("can't open PersonActivity without a person id")
        viewModel = getInitializedViewModel()
        setViews()
    }

    private fun setViews() {
        // Must come first, since the updateFilter call below uses the adapter created here.
        initRecyclerViewContacts()
        initLoader()
        initHeader()
        // searchView is only assigned in initSearchView, so while it is null only the list filter
        // is applied here; initSearchView puts the same name into the query again.
        viewModel.getPersonName()?.let {
            searchView?.setQuery(it, true)
            adapter.updateFilter(it)
        }
        ImageLoaderLogic.load(viewModel.getPersonProfileImage()).placeHolder(R.drawable.place_holder).progress(name_picker_progress_profile).error(R.drawable.place_holder).into(name_picker_profile_image)
    }

    private fun initLoader() {
        viewModel.onLoadingCompleted.observe(this, Observer {
            // The loader stays visible while the flag is false and is removed once it becomes
            // true.
            loader.visibility = if (it) View.GONE else View.VISIBLE
        })
    }

    private fun initHeader() {
        name_picker_last_seen.text = viewModel.getLastSeen()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        initSearchView(menu)
        return true
    }

    private fun initSearchView(menu: Menu) {
        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // If the menu has no search item, searchView stays null and the setup block below is
        // skipped.
        searchItem?.let { searchView = it.actionView as SearchView }

        searchView?.run {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            queryHint = getString(R.string.type_name)
            isFocusable = true
            requestFocusFromTouch()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            imeOptions = EditorInfo.IME_ACTION_GO
            isIconified = false
            isSubmitButtonEnabled = true
            searchGoButton = findViewById(R.id.search_go_btn)
            // The go button starts disabled for an empty query; setting the query at the end of
            // this block calls onQueryTextChange, which enables it again when a name exists.
            searchGoButton?.isClickable = false
            updateGoButtonTintColor(searchGoButton, R.color.hint_gray)
            searchBackspaceButton = findViewById(R.id.search_close_btn)
            searchBackspaceButton?.setImageResource(R.drawable.close_full_icon)
            searchBackspaceButton?.isVisible = false
            queryTextListener = getQueryTextListener()
            setOnQueryTextListener(queryTextListener)
            // The listener is already attached, so this prefill updates the buttons and the
            // filter, and passing false keeps it from submitting and saving.
            viewModel.getPersonName()?.let { setQuery(it, false) }
        }
    }

    private fun getQueryTextListener() = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // Making the progress holder clickable lets it take taps while the save is running.
            name_picker_progress_holder.visibility = View.VISIBLE
            name_picker_progress_holder.isClickable = true
            viewModel.saveName(query)
            // Returning true marks the submit as handled, so SearchView does not also run its
            // default search action.
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // With an empty query the go button is greyed out and not clickable, and the clear
            // button is hidden. Once there is text these are switched back on.
            if (newText.isEmpty()) {
                searchGoButton?.isClickable = false
                updateGoButtonTintColor(searchGoButton, R.color.hint_gray)
                searchBackspaceButton?.visibility = View.GONE
            } else {
                searchGoButton?.isClickable = true
                updateGoButtonTintColor(searchGoButton, R.color.black)
                searchBackspaceButton?.visibility = View.VISIBLE
            }
            // Runs on every change, including an empty query, so clearing the text also resets the
            // list filter.
            adapter.updateFilter(newText)
            return true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_search -> false
            else -> {
                // Every item other than search attaches the query listener again before passing
                // the item to the base class.
                searchView?.setOnQueryTextListener(queryTextListener)
                super.onOptionsItemSelected(item)
            }
        }

    }

    private fun updateGoButtonTintColor(goButton: ImageView?, color: Int) {
        goButton?.run {
            // The check icon is set again on every call, then tinted, so the tint always applies
            // to that drawable.
            goButton.setImageResource(R.drawable.ic_check_24dp)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(this@NamePickerActivity, color)))
        }
    }

    private fun initRecyclerViewContacts() {
        adapter = NamePickerAdapter(viewModel, this)
        recycler_contacts.layoutManager = LinearLayoutManager(this)
        recycler_contacts.itemAnimator = DefaultItemAnimator()
        recycler_contacts.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_contacts.adapter = adapter
        WiderFastScroller(recycler_contacts, this)
    }

    private fun getInitializedViewModel(): NamePickerViewModel {
        val factory = NamePickerViewModel.Factory(personId, application, bag)
        // ViewModelProviders keeps one instance per activity across configuration changes, so the
        // factory only builds it the first time.
        val newVm = ViewModelProviders.of(this, factory).get(NamePickerViewModel::class.java)

        newVm.onActionStarted.observe(this, Observer {
            // Null is the cleared state written below, so it is ignored.
            it ?: return@Observer
            this.hideKeyboard()
            loading_area.visibility = View.VISIBLE
            loading_area.isClickable = true
            normal_area.visibility = View.GONE
            // Clearing the event stops a later observer, such as one added after recreation, from
            // handling the same start again.
            newVm.onActionStarted.postValue(null)
        })
        newVm.onActionCompleted.observe(this, Observer { personIdResponded ->
            personIdResponded?.run {
                newVm.onActionCompleted.postValue(null)
                // The caller gets RESULT_OK with the id reported by the view model.
                setResult(Activity.RESULT_OK, Intent().putExtra("person_id", personIdResponded))
                // PersonActivity is started before finish, so this screen is replaced rather than
                // just closed.
                startActivity(PersonActivity.createIntent(this, this@NamePickerActivity))
                finish()
            }
        })

        return newVm
    }

}
