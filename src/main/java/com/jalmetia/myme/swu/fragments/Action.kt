/*
 * Shows an action button and a status line, both fed by the action stream of the activity-scoped
 * SWUSyncViewModel. One subscription shows or hides the whole view depending on whether a value is
 * present. A second subscription fills in the label, status and click handler for each present
 * value. Both subscriptions are cleared in onDestroyView.
 */
package com.jalmetia.myme.swu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.swu.SWUSyncViewModel
import io.reactivex.disposables.CompositeDisposable

class Action : Fragment() {

    private val bag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.swu_fragment_action_button, container, false)


        // The view stays hidden until the stream first emits an entry that has a value.
        view.visibility = View.GONE

        val model = ViewModelProviders.of(requireActivity()).get(SWUSyncViewModel::class.java)

        model.action.map {
            it.value != null
        }.subscribe{ hasAction ->
            view.visibility = if(hasAction){
                View.VISIBLE
            } else{
                View.GONE
            }
        }.disposedBy(bag)


        // Each present value installs a new click listener, so a tap always passes the most recent
        // action to handleAction.
        model.action.filter { it.value != null }.map { it.value!! }.subscribe { action ->

            view.findViewById<TextView>(R.id.tv_action).setOnClickListener {
                model.handleAction(action.action)
            }

            view.findViewById<TextView>(R.id.tv_action).text = action.action?.display ?: ""

            view.findViewById<TextView>(R.id.tv_status).text = action.status ?: ""
        }.disposedBy(bag)

        return view
        
    }

    override fun onDestroyView() {
        bag.clear()
        super.onDestroyView()
    }
}
