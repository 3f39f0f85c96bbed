/*
 * Shows a person's first tags as chips in a wrapping container, plus a button that goes back to
 * the view model. The view model is shared with the host activity; the fragment observes
 * personLiveData and rebuilds every chip on each non-null emission. Tag and button clicks go to
 * that view model through setOnFirstClickListener, tied to the fragment lifecycle.
 */
package com.jalmetia.myme.v6.activities.personView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.flexbox.FlexboxLayout
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

class PersonTagsFragment : Fragment() {

    lateinit var viewModel: PersonViewModel
    private lateinit var mView: View

    companion object {
        fun newInstance() =
            PersonTagsFragment().apply {
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mView = inflater.inflate(R.layout.fragment_person_tags, container, false)

        // Scoping to the activity shares its person data; a fragment without an activity throws
        // here.
        this.viewModel = ViewModelProviders.of(
            activity ?: throw RuntimeException("fragment must have an activity")
        )[PersonViewModel::class.java]


        // Using viewLifecycleOwner ties updates to the view's lifetime, so requireView in setViews
        // has a view.
        viewModel.personLiveData.observe(viewLifecycleOwner, Observer {
            it?.let {
                setViews(it)
            }
        })

        return mView
    }

    private fun setViews(data: PersonData) {
        // Clearing first stops repeated emissions from stacking duplicate chips.
        requireView().findViewById<FlexboxLayout>(R.id.tags_container).removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // Only the first five tags are shown
        data.tags.take(5).forEach { tagData ->
            val tag = inflater.inflate(R.layout.tag_item, requireView().findViewById(R.id.tags_container), false) as TextView
            tag.text = tagData.name
            // tagData.color is read as a color resource id, not a raw color.
            tag.backgroundTintList = ContextCompat.getColorStateList(requireContext(), tagData.color)
            tag.setOnFirstClickListener(
                { viewModel.openTagScreen(tagId = tagData.id) },
                lifecycle
            )
            requireView().findViewById<FlexboxLayout>(R.id.tags_container).addView(tag)
        }

        requireView().findViewById<Button>(R.id.link_all).setOnFirstClickListener(
            { viewModel.createNewTags() },
            lifecycle
        )
    }
}
