/*
 * Shows the groups section of the person edit screen. It gets the activity-scoped
 * PersonEditScreenViewModel, so it shares state such as pending changes with the other edit-screen
 * fragments. An add-groups button opens the group picker, seeded with any pending group edits or
 * else the person's current groups. A two-column grid lists the groups through
 * PersonEditScreenGroupsAdapter, and a divider shows only while groupsLiveData holds any groups.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerSelectedData
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenViewModel

class PersonEditScreenGroupsFragment : Fragment() {

    private lateinit var viewModel: PersonEditScreenViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_screen_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so every edit-screen fragment gets the same instance. It throws
        // if the fragment is not attached.
        viewModel = ViewModelProviders.of(activity ?: throw RuntimeException("fragment must have an activity")).get(PersonEditScreenViewModel::class.java)
        // Must run after viewModel is assigned, because the click handler and the adapter built in
        // setViews both read it.
        setViews(viewModel.person)


        viewModel.groupsLiveData.observe(this, Observer {
            if (it.isEmpty()) {
                // INVISIBLE rather than GONE keeps the divider's space in the layout.
                requireView().findViewById<View>(R.id.divider).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Example: displayName "Ann" gives "Add Ann to more groups". An 18-character name is over 15,
     * so "groups" goes on the next line.
     */
    private fun setViews(pi: PersonInterface) {
        // long names push "groups" onto a new line
        requireView().findViewById<TextView>(R.id.edit_screen_add_groups_text).text = "Add ${pi.displayName} to more" + (if (pi.displayName.length > 15) "\n" else " ") + "groups"

        requireView().findViewById<ImageView>(R.id.edit_screen_add_groups).setOnFirstClickListener({
            // The first list is a copy of GROUPS_TO_UPDATE if that change exists. Otherwise it
            // holds the ids of getGroupsData(), with null ids dropped. The second list is
            // GROUPS_TO_CREATE, or empty when no such change is recorded.
            viewModel.goToGroupPicker(
                viewModel.onIntentRequest,
                GroupsPickerSelectedData(
                    (viewModel.changes[EditChanges.GROUPS_TO_UPDATE] as ArrayList<String>?)?.toList() ?: viewModel.getGroupsData().map { it.id }.filterNotNull(),
                    (viewModel.changes[EditChanges.GROUPS_TO_CREATE] as ArrayList<String>?)?.toList() ?: emptyList()
                )
            )
        }, this.lifecycle)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.edit_screen_groups_recycler_view)
        val adapter = PersonEditScreenGroupsAdapter(viewModel, this)
        // Two columns per row.
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = adapter
    }
}
