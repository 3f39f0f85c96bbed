/*
 * Displays the automatically muted contacts in a list, with an empty-state view. onCreateView gets
 * the view model from the activity scope and hands the mapped LiveData to the adapter, which
 * observes it with the fragment as owner. It also observes the list separately to toggle the
 * no-data view. The adapter's LiveData is kept so that onDestroyView can drop its observers.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.auto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterFragment
import kotlinx.android.synthetic.main.fragment_contacts_without_notifications_list.view.*

class AutoDisabledNotificationsFragment : MasterFragment() {

    lateinit var viewModel: AutoDisabledNotificationViewModel

    // Holds the adapter's source so its observers can be removed when the view is destroyed.
    private var adapterLiveData: LiveData<*>? = null

    override fun getConfig(): ActivityConfig {
        return ActivityConfig.details("Notifications turned off")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contacts_without_notifications_list, container, false)

        // Scoped to the activity, so the same instance is shared with anything else in that
        // activity that asks for it.
        viewModel = ViewModelProviders.of(requireActivity()).get(AutoDisabledNotificationViewModel::class.java)

        val listLiveData = viewModel.getContactsWithoutNotificationLiveData()
        adapterLiveData = listLiveData
        val adapter = AutoDisabledNotificationAdapter(listLiveData, this)

        view.recycler_view.layoutManager = LinearLayoutManager(context)
        view.recycler_view.itemAnimator = DefaultItemAnimator()
        view.recycler_view.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        view.recycler_view.adapter = adapter

        viewModel.getContactsWithoutNotificationLiveData().observe(viewLifecycleOwner, Observer {
            // The empty-state view appears only when the emitted list has no entries.
            view.no_data.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        })

        return view
    }

    override fun onDestroyView() {
        // The adapter observes with the fragment rather than viewLifecycleOwner, so without this
        // call its observer would outlive the view, and a recreated view would add another one.
        adapterLiveData?.removeObservers(this)
        adapterLiveData = null
        super.onDestroyView()
    }
}
