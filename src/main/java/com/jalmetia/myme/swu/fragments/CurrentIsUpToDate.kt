/*
 * Shows the current version when no upgrade is pending, reading the softwareUpgrade stream of the
 * activity-scoped SWUSyncViewModel. One subscription hides the whole view whenever
 * nextVersionState is set. A second subscription fills in the version label and shows it only when
 * armCurrentVersion is present. Both subscriptions are cleared in onDestroyView.
 */
package com.jalmetia.myme.swu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.interfaces.generic.Optional
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.swu.SWUSyncViewModel
import io.reactivex.disposables.CompositeDisposable

class CurrentIsUpToDate : Fragment() {

    private val bag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.swu_fragment_current_up_to_date, container, false)

        view.visibility = View.GONE

        val model = ViewModelProviders.of(requireActivity()).get(SWUSyncViewModel::class.java)

        model.softwareUpgrade.map {
            // The view is visible only while nextVersionState is null.
            it.nextVersionState != null
        }.subscribe {
            view.visibility = if(!it){
                View.VISIBLE
            }else{
                View.GONE
            }
        }.disposedBy(bag)

        model.softwareUpgrade.map {
            // The version is wrapped in Optional because RxJava 2 streams cannot emit null, so a
            // missing version arrives as an empty Optional instead of an error.
            Optional(it.armCurrentVersion)
        }.subscribe{ optional ->
            optional.value.let {version->
                view.findViewById<TextView>(R.id.tv_version_number).apply {
                    text = "current version: $version"
                    // A null version hides the label, so its text is never seen in that case.
                    visibility = if(version!=null){
                        View.VISIBLE
                    }else{
                        View.GONE
                    }
                }
            }
        }.disposedBy(bag)


        return view
    }

    override fun onDestroyView() {
        bag.clear()
        super.onDestroyView()
    }
}
