package com.jalmetia.myme.swu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.R
import com.jalmetia.myme.swu.SWUSyncViewModel
import io.reactivex.disposables.CompositeDisposable

class Progress : Fragment() {

    private val bag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.swu_fragment_progress, container, false)
        view.visibility = View.GONE
        val progressBar = view.findViewById<ProgressBar>(R.id.main_progress)

        val viewModel = ViewModelProviders.of(requireActivity()).get(SWUSyncViewModel::class.java)
        // LiveData observers bound to this fragment's view are removed when the view is destroyed,
        // so they are not tracked in the bag.
        viewModel.isInstalling.observe(viewLifecycleOwner, Observer { isInstalling ->
            // The whole view starts hidden, so it is the view that follows the installing state.
            if (isInstalling) {
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        })

        viewModel.mainProgress.observe(viewLifecycleOwner, Observer {
            it?.let {
                // mainProgress is scaled by max as a fraction, so 0.25 with max 100 gives 25,
                // truncated. Null values leave the bar unchanged.
                progressBar.progress = (it * progressBar.max).toInt()
            }
        })

        return view
    }

    override fun onDestroyView() {
        // clear the subscriptions of this fragment:
        bag.clear()
        super.onDestroyView()
    }

}
