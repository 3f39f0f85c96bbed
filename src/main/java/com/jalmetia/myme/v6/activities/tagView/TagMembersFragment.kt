/*
 * Shows the members of the group whose id the hosting TagActivity holds, as a swipeable list
 * backed by a TagViewModel scoped to this fragment. Only when repo.groups contains that group does
 * onCreateView build the view model, bind a TagMembersAdapter and register observers that open the
 * member-editing or person screens. A left swipe asks for confirmation through
 * openRemoveFromGroupDialog: confirming removes the person, and declining redraws the list.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.WiderFastScroller
import com.jalmetia.myme.customViews.setSwipeForAction
import com.jalmetia.myme.v6.activities.editAddTag.editTag.TagMembersActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import kotlinx.android.synthetic.main.fragment_tag_members.view.*
import kotlin.collections.setOf

class TagMembersFragment : Fragment() {

    /**
     * Assigned only when the group exists; openRemoveFromGroupDialog reads it, and that method is
     * reached only from the swipe handler set up in the same branch.
     */
    lateinit var viewModel: TagViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View { return inflater.inflate(R.layout.fragment_tag_members, container, false).also {
        // The cast requires TagActivity as host; any other host throws ClassCastException here.
        val activity = this.activity as TagActivity
        val tagInterface = repo.groups[activity.tagId]
        if (tagInterface != null) {
            // Scoped to this fragment, so TagSuggestionFragment gets a separate TagViewModel
            // instance even for the same group.
            viewModel = ViewModelProviders.of(this, TagViewModel.Factory(tagInterface)).get(TagViewModel::class.java)
            val adapter = TagMembersAdapter(viewModel, viewModel.group.isEditable, this)
            it.members_recycler_view.layoutManager = LinearLayoutManager(requireContext())
            it.members_recycler_view.itemAnimator = DefaultItemAnimator()
            it.members_recycler_view.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            it.members_recycler_view.adapter = adapter
            // rows of view type 1 are not swipeable
            it.members_recycler_view.setSwipeForAction(R.drawable.ic_delete_forever_black_24dp, R.color.gray400,
                ItemTouchHelper.START, { position -> adapter.getItemViewType(position) != 1}, { position ->
                    val personId = (adapter.contacts[position-1] as ContactDescriptionData).personId
                    // The person is looked up in contacts at position minus one, so adapter
                    // position 1 maps to contacts[0]; the cast expects every swipeable row to hold
                    // ContactDescriptionData.
                    val person = repo.people[personId]
                    openRemoveFromGroupDialog(person.displayName, {
                        // The person shown in the dialog is the one removed when the user confirms.
                        viewModel.group.removePeople(setOf(person), {})
                    }, {
                        // Declining leaves the swiped row moved aside, so a full redraw puts it
                        // back.
                        adapter.notifyDataSetChanged()
                    })})
            ViewCompat.setNestedScrollingEnabled(it.members_recycler_view, false)
            // Constructed only for its effect on the recycler view; the instance is not kept.
            WiderFastScroller(it.members_recycler_view, requireContext())
            viewModel.addClicked.observe(this, Observer {
                // Only a true value opens the screen; false and null emissions are ignored.
                if (it == true) startActivity(TagMembersActivity.createIntent(viewModel.tagId, requireContext()))
            })
            viewModel.personClicked.observe(this, Observer{
                if (it != null) startActivity(PersonActivity.createIntent(it, requireContext()))
            })
        }
    }}
    private fun openRemoveFromGroupDialog(personName: String, removeListener: () -> Unit, cancelListener: () -> Unit) {
        // The first callback pairs with the yes label and removes; the second and third callbacks
        // both call cancelListener, so either of those paths restores the row.
        Dialogs.show2buttonsDialog(requireContext(), lifecycle,
            null, "Remove $personName from ${viewModel.group.name}?", getString(R.string.yes), getString(R.string.no),
            R.color.colorAccent, R.color.red, {
                removeListener() },  { cancelListener() }, {
                cancelListener()
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
