/*
 * Runs the last pairing step of onboarding. The finish button hands the click to a PairedPresenter
 * built from this fragment. The presenter then calls setProgressVisible and setMainButtonGone, and
 * waits on the wifi and handshake streams before moving onboarding on by one screen.
 */
package com.jalmetia.myme.v6.activities.onboarding.paired

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.jalmetia.myme.R

class PairedFragment : Fragment() {

    private lateinit var presenter : PairedPresenter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_handshake_paired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new presenter is made each time the view is created, so a recreated view never reuses
        // a presenter whose bag was disposed.
        presenter = PairedPresenter(this)
        initMainButtonClickListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Disposing the bag cancels a pending advance, so nextScreen is not fired after the view
        // is gone.
        presenter.unsubscribe()
    }

    private fun initMainButtonClickListener() {
        requireView().findViewById<Button>(R.id.finish_button).setOnClickListener {
            presenter.mainButtonClicked()
        }
    }

    fun setProgressVisible() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    fun setMainButtonGone() {
        requireView().findViewById<Button>(R.id.finish_button).visibility = View.GONE
    }
}
