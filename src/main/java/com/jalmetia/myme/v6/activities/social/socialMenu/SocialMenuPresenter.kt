/*
 * Decides what the social menu shows and what a tap on it emits. For each of Google, Facebook and
 * LinkedIn it asks ExternalViewModel whether that source is connected. It then tells the fragment
 * to show or hide the matching selector. A tap on an unconnected source emits that source's name
 * on SocialRxEvents.social and then 1 on nextScreen. A tap on a connected source first asks for
 * confirmation and emits the same two events only on "Yes". Skip emits 5 on nextScreen with no
 * social event.
 */
package com.jalmetia.myme.v6.activities.social.socialMenu

import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.external.ExternalViewModel
import com.jalmetia.myme.v6.activities.social.SocialRxEvents

/**
 * Holds the concrete fragment, whose context and lifecycle are also used for the confirmation
 * dialog.
 */
class SocialMenuPresenter(private val view: SocialMenuFragment) {

    companion object {}

    /**
     * Reads each source's state once per call; nothing here watches for later changes, so calling
     * it again re-reads all three.
     */
    fun subscribe() {
        initGoogleSelectorState()
        initFacebookSelectorState()
        initLinkedInSelectorState()
    }

    private fun initGoogleSelectorState() {
        // The check key comes from ExternalTagSource.GooglePhotos, while the label emitted on a
        // tap is "Google".
        if (ExternalViewModel.isSocialConnected(ExternalTagSource.GooglePhotos.toBackendConvention())) {
            view.setGoogleSelectorVisible()
        }
        else {
            view.setGoogleSelectorInvisible()
        }}

    private fun initFacebookSelectorState() {
        if (ExternalViewModel.isSocialConnected(ExternalTagSource.Facebook.toBackendConvention())) {
            view.setFacebookSelectorVisible()
        }
        else {
            view.setFacebookSelectorInvisible()
        }}

    private fun initLinkedInSelectorState() {
        if (ExternalViewModel.isSocialConnected(ExternalTagSource.LinkedIn.toBackendConvention())) {
            view.setLinkedInSelectorVisible()
        }
        else {
            view.setLinkedInSelectorInvisible()
        }
    }

    /**
     * Both branches emit the same pair in the same order, the name first and 1 second; only the
     * connected branch waits for the dialog's "Yes".
     */
    fun connectToGoogleClicked() {
        if(ExternalViewModel.isSocialConnected(ExternalTagSource.GooglePhotos.toBackendConvention())){
            openDialogWithPositiveFunction("Google") {
                SocialRxEvents.instance.social.onNext("Google")
                SocialRxEvents.instance.nextScreen.onNext(1)
            }
        }
        else {
            SocialRxEvents.instance.social.onNext("Google")
            SocialRxEvents.instance.nextScreen.onNext(1)
        }
        }

    /**
     * Same pattern as Google: connected asks first, unconnected emits "Facebook" and then 1 at
     * once.
     */
    fun connectToFacebookClicked() {
        if(ExternalViewModel.isSocialConnected(ExternalTagSource.Facebook.toBackendConvention())){
            openDialogWithPositiveFunction("Facebook") {
                SocialRxEvents.instance.social.onNext("Facebook")
                SocialRxEvents.instance.nextScreen.onNext(1)
        }
        }
        else{
            SocialRxEvents.instance.social.onNext("Facebook")
            SocialRxEvents.instance.nextScreen.onNext(1)
        }

    }

    /**
     * Same pattern for LinkedIn, checked against ExternalTagSource.LinkedIn.
     */
    fun connectToLinkedInClicked() {
        if (ExternalViewModel.isSocialConnected(ExternalTagSource.LinkedIn.toBackendConvention())) {
            openDialogWithPositiveFunction("LinkedIn") {
                SocialRxEvents.instance.social.onNext("LinkedIn")
                SocialRxEvents.instance.nextScreen.onNext(1)
        }
    }
        else{
            SocialRxEvents.instance.social.onNext("LinkedIn")
            SocialRxEvents.instance.nextScreen.onNext(1)
        }
    }

    fun skipButtonClicked() {
        // Runs no connection check and emits no social event.
        SocialRxEvents.instance.nextScreen.onNext(5)
    }

    /**
     * s is placed into the prompt, so "LinkedIn" gives "Already connected to LinkedIn. Would you
     * like to reconnect?". The positive action runs function, while the negative action is an
     * empty lambda that emits nothing.
     */
    private fun openDialogWithPositiveFunction(s: String, function: () -> Unit) {
        Dialogs.show2buttonsDialog(
            view.requireContext(),
            view.lifecycle,
            null,
            "Already connected to $s. Would you like to reconnect?",
            "Yes",
            "Cancel",
            null,
            null,
            { function() },
            { }
        )
    }
}
