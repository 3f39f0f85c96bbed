/*
 * Only when the context reports debug mode, shows the whole softwareUpgrade state from the
 * activity-shared SWUSyncViewModel as JSON text, rewritten on every emission. Otherwise the view
 * is hidden and nothing is subscribed. The subscription is kept in a CompositeDisposable that is
 * cleared in onDestroyView.
 */
package com.jalmetia.myme.swu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.interfaces.extensions.isDebugMode
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.swu.SWUSyncViewModel
import io.reactivex.disposables.CompositeDisposable

class ViewGson : Fragment() {

    private val bag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.swu_fragment_view_gson, container, false)
        // Returning before subscribing leaves the bag empty, so clearing it later does nothing.
        if (!view.context.isDebugMode()) {
            view.visibility = View.GONE
            return view
        }

        val viewModel = ViewModelProviders.of(requireActivity()).get(SWUSyncViewModel::class.java)
        // One Gson instance is created per view and reused for every emission.
        val gson = Gson()
        viewModel.softwareUpgrade.map {
            gson.toJson(it)
        }.subscribe {
            view.findViewById<TextView>(R.id.tv_gson).text = it
        }.disposedBy(bag)

        return view
    }

    override fun onDestroyView() {
        // clear the subscriptions of this fragment:
        bag.clear()
        super.onDestroyView()
    }
}
