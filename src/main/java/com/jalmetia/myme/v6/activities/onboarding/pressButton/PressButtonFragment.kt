/*
 * Inflates the pair-request layout and ties a PressButtonPresenter to that view's lifetime: the
 * presenter is created and subscribed once the view exists, and unsubscribed when the view is torn
 * down.
 */
package com.jalmetia.myme.v6.activities.onboarding.pressButton

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class PressButtonFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_handshake_pair_req, container, false)
    }

    private lateinit var presenter: PressButtonPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter = PressButtonPresenter(this)
        presenter.subscribe()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Disposing here stops the presenter from pushing screen changes once this view is gone.
        presenter.unsubscribe()
    }


}
