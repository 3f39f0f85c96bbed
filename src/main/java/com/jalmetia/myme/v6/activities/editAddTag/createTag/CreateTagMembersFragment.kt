/*
 * Second step of group creation, where the user picks members from a source picker that hides the
 * EVERYONE origin. Each selection change is pushed into the activity-scoped view model and then
 * the options menu is invalidated, so onPrepareOptionsMenu recomputes whether Done is enabled.
 * Tapping Done stores the group name carried in the fragment arguments and then asks the view
 * model to save the tag.
 */
package com.jalmetia.myme.v6.activities.editAddTag.createTag

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.sourcesPicker.OnSelectedItemsChangedListener
import com.jalmetia.myme.v6.activities.sourcesPicker.OnStreamableSelectedItemsListChangedListener
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerItem
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerView
import kotlinx.android.synthetic.main.fragment_create_tag_members.view.*

class CreateTagMembersFragment : Fragment() {

    // This is assigned in onCreateView, and the menu callbacks read it, so they depend on the view
    // having been created first.
    lateinit var viewModel: CreateTagViewModel

    companion object {
        /**
         * The name is stored under "group_name", the same key that onOptionsItemSelected reads
         * back when Done is tapped.
         */
        fun newInstance(groupName: String) : CreateTagMembersFragment {
            val fragment = CreateTagMembersFragment()
            val args = Bundle()
            args.putString("group_name", groupName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_tag_members, container, false)

        // Scoping to the activity returns the same view model instance that the activity and the
        // name fragment hold.
        this.viewModel = ViewModelProviders.of(requireActivity()).get(CreateTagViewModel::class.java)

        view.sources_picker.configure()
            .setSearchText(getString(R.string.search_groups_or_contacts))
            .setFilter { item -> item.origin != StreamableDSOriginType.EVERYONE }
            .apply()

        // Two listeners feed two separate lists in the view model, and both invalidate the menu so
        // that the Done state follows the latest selection.
        view.sources_picker.setOnStreamableListSelectionChangedListener(object :
            OnStreamableSelectedItemsListChangedListener {
            override fun onSelectedItemsChanged(items: List<StreamableWithOrigin>) {
                viewModel.updateStreamableMembers(items)
                this@CreateTagMembersFragment.activity?.invalidateOptionsMenu()
            }

        })

        view.sources_picker.setOnSelectionChangedListener(object : OnSelectedItemsChangedListener {
            override fun onSelectedItemsChanged(items: List<SourcePickerItem>) {
                viewModel.updateMembers(items)
                this@CreateTagMembersFragment.activity?.invalidateOptionsMenu()
            }
        })

        setHasOptionsMenu(true)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.create_tag_menu_done, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val doneMenuItem = menu.findItem(R.id.action_done)
        // Only streamableTagMembers decides this, so changes that reach only updateMembers do not
        // enable Done on their own.
        doneMenuItem.isEnabled = !viewModel.streamableTagMembers.isEmpty()

        // The title is rewrapped with a colour span over its full length, for example colorPrimary
        // when enabled and gray400 when disabled, so the disabled state is also visible.
        val spannableString = SpannableString(doneMenuItem.title)
        val colorRes = if (doneMenuItem.isEnabled) R.color.colorPrimary else R.color.gray400
        val color = ContextCompat.getColor(requireContext(), colorRes)
        spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
        doneMenuItem.title = spannableString
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_done -> {
                // If the arguments are missing, the name falls back to an empty string rather than
                // null.
                val tagName =  arguments?.getString("group_name") ?: ""
                // The name is saved before saveTag, so the tag is saved with the current name.
                viewModel.saveName(tagName)
                viewModel.saveTag()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
