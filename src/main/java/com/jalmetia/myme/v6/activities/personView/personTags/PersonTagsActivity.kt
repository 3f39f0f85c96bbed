/*
 * Shows the tag groups that contain one person and opens a tag screen when a row is picked. A row
 * click writes the tag id into the view model's onTagSelected. The observer here then starts the
 * tag activity and clears that value, so the same selection is not replayed when the activity is
 * re-created.
 */
package com.jalmetia.myme.v6.activities.personView.personTags

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.people.GroupsAdapter
import com.jalmetia.myme.v6.activities.personView.PersonViewModel
import com.jalmetia.myme.v6.activities.tagView.TagActivity
import kotlinx.android.synthetic.main.activity_tags_list.*

class PersonTagsActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig = ActivityConfig.details()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tags_list)
        // The id is required, so an intent without it fails here before any view model is built.
        val personId = intent.getStringExtra(KEY_PERSON_ID) ?: throw RuntimeException("must have a person id")

        val viewModel = ViewModelProviders.of(this).get(PersonTagsViewModel::class.java)
        viewModel.onTagSelected.observe(this, Observer {
            if (it != null) {
                // Clearing with postValue emits null later, and the null check above makes that
                // emission a no-op.
                viewModel.onTagSelected.postValue(null)
                startActivity(TagActivity.createIntent(it, this))
            }
        })
        val person = ViewModelProviders
                .of(this, PersonViewModel.Factory(application, personId))
                .get(PersonViewModel::class.java)

        // An empty name gives the title "Tags of Unknown".
        title = "Tags of ${when {
            person.person.name.isNotEmpty() -> person.person.name
            else -> "Unknown"
        }}"
        val facesGroups = viewModel.personTags(personId)
        // setValue is used because clicks arrive on the main thread, so the observer sees the id
        // right away and handles the navigation.
        val adapter = GroupsAdapter(this, facesGroups, { groupId ->
            viewModel.onTagSelected.value = groupId
        }, null)
        //Setup tags list
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.itemAnimator = DefaultItemAnimator()
        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_view.adapter = adapter
    }

    companion object {
        const val KEY_PERSON_ID = "person_id"
    }
}
