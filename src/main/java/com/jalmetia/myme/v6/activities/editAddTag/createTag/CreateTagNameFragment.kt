/*
 * First step of group creation: it reads a group name from a text field, checks it with the shared
 * view model, and posts it to onNextRequest, which the host activity observes to move to the
 * members step. Errors from onError appear on the input layout, and a flexbox list shows the
 * selected members.
 */
package com.jalmetia.myme.v6.activities.editAddTag.createTag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.textfield.TextInputLayout
import com.jalmetia.myme.R
import kotlinx.android.synthetic.main.fragment_create_tag_name.view.*

class CreateTagNameFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_create_tag_name, container, false)
        val viewModel = ViewModelProviders.of(requireActivity()).get(CreateTagViewModel::class.java)

        val til =  view.findViewById<TextInputLayout>(R.id.text_input_layout)
        til.hint = "Group Name"

        initSelectedRecyclerView(viewModel, view)

        // Null emissions are skipped, so this observer only ever sets an error and never clears
        // one.
        viewModel.onError.observe(this, Observer {
            if (it != null) {
                view.findViewById<TextInputLayout>(R.id.text_input_layout).error = it
            }
        })

        view.findViewById<Button>(R.id.done_btn).setOnClickListener {
            val editText = view.findViewById<EditText>(R.id.edit_text)
            val name = editText.text.toString()
            // The name is posted only when validateName accepts it; otherwise the screen stays on
            // this step.
            if (viewModel.validateName(name)) {
                viewModel.onNextRequest.postValue(name)
            }
        }

        return view
    }

    private fun initSelectedRecyclerView(viewModel: CreateTagViewModel, view: View) {
        // Removing the item animator turns off change animations when the selection updates.
        view.selection_recycler.itemAnimator = null

        // The cast requires the host context to be a LifecycleOwner and throws otherwise.
        view.selection_recycler.adapter = SelectedMembersAdapter(
            context as LifecycleOwner,
            viewModel
        )

        // The flexbox layout wraps the selected items across rows instead of one scrolling line.
        view.selection_recycler.layoutManager = FlexboxLayoutManager(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
