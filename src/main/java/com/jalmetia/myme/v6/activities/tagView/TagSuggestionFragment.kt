/*
 * Shows suggested people for the group whose id the hosting TagActivity holds, in a wrapping
 * flexbox layout. When repo.groups contains the group, onCreateView builds a fragment-scoped
 * TagViewModel, binds a SuggestionsAdapter to it and observes suggestionClicked. Each non-null id
 * emitted there is looked up in repo.people and added to the group. Without the group, the bare
 * layout is returned.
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
import kotlinx.android.synthetic.main.fragment_tag_suggestions.view.*
import kotlin.collections.setOf

class TagSuggestionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View { return inflater.inflate(R.layout.fragment_tag_suggestions, container, false).also {
        // Requires TagActivity as host; the cast throws otherwise.
        val activity = this.activity as TagActivity
        val tagInterface = repo.groups[activity.tagId]
        if (tagInterface != null) {
            val viewModel =
                ViewModelProviders.of(this, TagViewModel.Factory(tagInterface)).get(TagViewModel::class.java)
            val adapter = SuggestionsAdapter(viewModel, this)
            it.suggestions_recycler_view.layoutManager = FlexboxLayoutManager(requireContext())
            it.suggestions_recycler_view.itemAnimator = DefaultItemAnimator()
            it.suggestions_recycler_view.adapter = adapter
            viewModel.suggestionClicked.observe(this, Observer{
                // Null emissions are skipped; each click adds one person, with an empty completion
                // callback.
                it?.let {suggestionId ->
                    viewModel.group.addPeople(setOf(repo.people[suggestionId]), {})
                }
            })
        }
    }}



    override fun onDestroyView() {
        super.onDestroyView()
    }
}
