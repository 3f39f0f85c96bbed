/*
 * Shows the activation screen of onboarding and passes its main button press to a presenter, which
 * moves the flow forward by one screen.
 */
package com.jalmetia.myme.v6.activities.onboarding.turnOn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class TurnOnMyMeFragment : Fragment() {

    private var presenter: TurnOnMyMePresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_handshake_activate_arm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = TurnOnMyMePresenter(this)
        // The listener is wired only after the presenter is assigned, so the safe call in the
        // listener always finds one.
        initMainButtonClickListener()
    }

    private fun initMainButtonClickListener() {
        requireView().findViewById<Button>(R.id.main_button).setOnClickListener {
            presenter?.mainButtonClicked()
        }
    }
}
