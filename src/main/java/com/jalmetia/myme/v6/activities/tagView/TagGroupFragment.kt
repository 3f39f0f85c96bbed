/*
 * Shows the tags of one group inside TagActivity. It looks up the group for the activity's tagId
 * in repo.groups, creates a TagViewModel for it through its Factory and lists the tags with
 * TagGroupsAdapter in a wrapping flexbox layout. A tapped tag arrives as a tag id on tagClicked
 * and opens a new TagActivity for that id. When repo has no group for the id, the inflated layout
 * is returned with nothing attached.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import com.google.android.flexbox.FlexboxLayoutManager
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import kotlinx.android.synthetic.main.fragment_tag_group.view.*

class TagGroupFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tag_group, container, false)

        // This cast throws a ClassCastException if the fragment is hosted by any other activity.
        val activity = activity as TagActivity
        repo.groups[activity.tagId]?.let {
            val vm = ViewModelProviders.of(
                this,
                TagViewModel.Factory(it)
            ).get(TagViewModel::class.java)
            val adapter = TagGroupsAdapter(vm, this)
            view.groups_recycler_view.layoutManager = FlexboxLayoutManager(requireContext())
            view.groups_recycler_view.itemAnimator = DefaultItemAnimator()
            view.groups_recycler_view.adapter = adapter

            vm.tagClicked.observe(this, Observer {
                it?.let {
                    startActivity(TagActivity.createIntent(it, requireContext()))
                }
            })
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
