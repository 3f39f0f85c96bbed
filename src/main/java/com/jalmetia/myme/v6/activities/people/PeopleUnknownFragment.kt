/*
 * Shows the unknown-people list in a RecyclerView and lets the user delete an entry by swiping its
 * row and confirming a dialog. The view model comes from the activity scope, so other fragments of
 * the same activity share it. Its unknownLiveData feeds the adapter, and its unknownTaps receives
 * taps on each row's add button.
 */
package com.jalmetia.myme.v6.activities.people

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.WiderFastScroller
import com.jalmetia.myme.customViews.swipeToDelete

class PeopleUnknownFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = ViewModelProviders.of(requireActivity()).get(PeopleUnknownFragmentViewModel::class.java)
        val rootView = inflater.inflate(R.layout.fragment_people_unknown, container, false)
        val unknownRecyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view_unknown)
        // The callback scrolls to the top after a longer list is applied, so newly added people
        // come into view.
        val adapter = PeopleUnknownFragmentAdapter(this, viewModel.unknownLiveData, viewModel.unknownTaps) { unknownRecyclerView.scrollToPosition(0) }
        swipeToDelete(unknownRecyclerView, {true}, {
            val ctx = rootView.context
            val personId = adapter.personId(it)
            // The last lambda calls notifyItemChanged on the swiped position, which rebinds that
            // row so it is drawn in place again.
            Dialogs.showConfirmationDialog(ctx, lifecycle, getString(R.string.delete_contact_dialog_title), getString(R.string.delete_dialog_msg),
                    getString(R.string.delete), R.color.red, {
                        // personId was taken from the swiped row when the swipe happened.
                        viewModel.deleteUnknown(personId)
                    }) { adapter.notifyItemChanged(it) }
        })

        unknownRecyclerView.layoutManager = LinearLayoutManager(activity)
        unknownRecyclerView.itemAnimator = DefaultItemAnimator()
        unknownRecyclerView.adapter = adapter
        unknownRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        WiderFastScroller(unknownRecyclerView, requireContext())

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
