/*
 * Screen that lists the contacts whose notifications are turned off. onCreateView builds the
 * RecyclerView with an adapter bound to an activity-scoped view model. It also wires a
 * start-direction swipe that re-enables notifications for the swiped contact. An empty-state view
 * is toggled from the same LiveData the adapter renders. The add menu action only asks the view
 * model to open the source picker, and whoever observes that event handles it.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.manual

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.setSwipeForAction
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterFragment

class ManualDisabledNotificationsFragment: MasterFragment() {

    override fun getConfig(): ActivityConfig =
        ActivityConfig.details("Notifications turned off")

    lateinit var viewModel: ManualDisabledNotificationViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view  = inflater.inflate(R.layout.fragment_contacts_without_notifications_list, container, false)
        // Scoped to the activity, so this view model and its event LiveData are shared with
        // anything else in the activity that requests the same class.
        viewModel = ViewModelProviders.of(requireActivity()).get(ManualDisabledNotificationViewModel::class.java)
        // With viewLifecycleOwner, the adapter's observer stops when this view is destroyed
        // instead of updating a RecyclerView that no longer exists.
        val adapter = ManualDisabledNotificationAdapter(viewModel, viewLifecycleOwner)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@ManualDisabledNotificationsFragment.context)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(this@ManualDisabledNotificationsFragment.context, DividerItemDecoration.VERTICAL))
            setAdapter(adapter)
        }

        // A swipe looks up the row's personId through the adapter at swipe time, so it uses the
        // list that is currently submitted.
        setSwipeForAction(view.findViewById(R.id.recycler_view), R.drawable.ic_unlock, R.color.green, ItemTouchHelper.START,
            canSwipeLeft = {true},
            onSwipeLeft = { viewModel.deleteItemFromList(adapter.personId(it)) })


        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)

        viewModel.contactsWithoutNotificationLiveData.observe(viewLifecycleOwner, Observer{
            // Shows the no_data view only when the emitted list is empty.
            view.findViewById<ConstraintLayout>(R.id.no_data).visibility = if(it.isEmpty()) View.VISIBLE else View.GONE
        })

        return view
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                viewModel.openSourcePicker()
            }
        }
        // The add action is not reported as handled here; for every item the result comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }
}
