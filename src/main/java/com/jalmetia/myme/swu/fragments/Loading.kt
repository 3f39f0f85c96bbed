/*
 * Shows or hides the loading layout following the boolean stream from isStillLoading on the
 * activity-scoped SWUSyncViewModel.
 */
package com.jalmetia.myme.swu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.swu.SWUSyncViewModel
import io.reactivex.disposables.CompositeDisposable

class Loading : Fragment() {

    private val bag = CompositeDisposable()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.swu_fragment_loading, container, false)

        val model = ViewModelProviders.of(requireActivity()).get(SWUSyncViewModel::class.java)

        // The view is not hidden up front, so its inflated visibility holds until isStillLoading
        // first emits.
        model.isStillLoading().subscribe{
            view.visibility = if(it){
                View.VISIBLE
            }else{
                View.GONE
            }
        }.disposedBy(bag)

        return view
    }

    override fun onDestroyView() {
        // Clearing rather than disposing lets bag accept new subscriptions if the view is created
        // again while the fragment survives.
        bag.clear()
        super.onDestroyView()
    }
}
