/*
 * Shows the onboarding welcome screen and passes its two taps to a WelcomePresenter. The presenter
 * is built once the view exists. The main button asks the presenter to move onboarding forward.
 * The learn-more text asks it to open a page, which the presenter does by calling back into
 * launchBrowser.
 */
package com.jalmetia.myme.v6.activities.onboarding.welcome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class WelcomeFragment: Fragment() {
    private lateinit var presenter: WelcomePresenter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_handshake_welcome, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // A new presenter is made each time the view is created. The listeners below use
        // requireView(), so they can only be set once onViewCreated is running.
        presenter = WelcomePresenter(this)
        initMainButtonClickListener()
        initLearnMoreClickListener()
    }

    private fun initMainButtonClickListener() {
        requireView().findViewById<Button>(R.id.main_button).setOnClickListener { presenter.mainButtonClicked() }
    }

    private fun initLearnMoreClickListener() {
        requireView().findViewById<TextView>(R.id.learn_more).setOnClickListener { presenter.learnMoreButtonClicked() }
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed URL, and the system picks an app that can show
     * it.
     */
    fun launchBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
