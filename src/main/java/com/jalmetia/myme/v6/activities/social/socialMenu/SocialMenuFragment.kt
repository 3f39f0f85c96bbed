/*
 * Inflates the social-menu screen and routes its taps to a SocialMenuPresenter, which in turn
 * drives the screen through the public selector setters. In onViewCreated the presenter is built
 * first. Its subscribe call then shows or hides the Google, Facebook and LinkedIn selectors from
 * the current connection state. Only after that are the click handlers attached, so every handler
 * finds the presenter already assigned. Views are looked up with requireView on each call, so the
 * setters only work while the fragment has a view.
 */
package com.jalmetia.myme.v6.activities.social.socialMenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

class SocialMenuFragment : Fragment() {

    /**
     * Assigned in onViewCreated; the click lambdas read it, so a tap before that point would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: SocialMenuPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_handshake_social_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new presenter is made each time the view is created, so selector state is re-read for
        // every new view.
        presenter = SocialMenuPresenter(this)

        // subscribe calls straight back into the selector setters, which need requireView, so it
        // can only run here, after the view exists.
        presenter.subscribe()
        initGoogleButtonClickListener()
        initFacebookButtonClickListener()
        initLinkedInButtonClickListener()
        initSkipClickListener()
    }

    private fun initGoogleButtonClickListener() {
        // The fragment's lifecycle is handed to the extension together with the action, alongside
        // the button found in the current view.
        requireView()
            .findViewById<ConstraintLayout>(R.id.google_button)
            .setOnFirstClickListener({
                presenter.connectToGoogleClicked()
            }, lifecycle)
    }

    private fun initFacebookButtonClickListener() {
        requireView()
            .findViewById<ConstraintLayout>(R.id.facebook_button)
            .setOnFirstClickListener({
                presenter.connectToFacebookClicked()
            }, lifecycle)
    }

    private fun initLinkedInButtonClickListener() {
        requireView()
            .findViewById<ConstraintLayout>(R.id.linkedin_button)
            .setOnFirstClickListener({
                presenter.connectToLinkedInClicked()
            }, lifecycle)
    }

    private fun initSkipClickListener() {
        requireView()
            .findViewById<TextView>(R.id.skip)
            .setOnFirstClickListener({
                presenter.skipButtonClicked()
            }, lifecycle)
    }

    /**
     * Called only by the presenter; requireView throws IllegalStateException if this runs when the
     * fragment has no view.
     */
    fun setGoogleSelectorVisible() {
        requireView()
            .findViewById<ImageView>(R.id.google_selector)
            .visibility = VISIBLE
    }

    /**
     * INVISIBLE keeps the selector's layout space, so the rows keep their size when the connection
     * state changes.
     */
    fun setGoogleSelectorInvisible() {
        requireView()
            .findViewById<ImageView>(R.id.google_selector)
            .visibility = INVISIBLE
    }

    fun setFacebookSelectorVisible() {
        requireView()
            .findViewById<ImageView>(R.id.facebook_selector)
            .visibility = VISIBLE
    }

    fun setFacebookSelectorInvisible() {
        requireView()
            .findViewById<ImageView>(R.id.facebook_selector)
            .visibility = INVISIBLE
    }

    fun setLinkedInSelectorVisible() {
        requireView()
            .findViewById<ImageView>(R.id.linkedin_selector)
            .visibility = VISIBLE
    }

    fun setLinkedInSelectorInvisible() {
        requireView()
            .findViewById<ImageView>(R.id.linkedin_selector)
            .visibility = INVISIBLE
    }
}
