/*
 * Turns the type into a two-line title, e.g. "Facebook" gives "Added\nFacebook", and publishes -4
 * or 1 on nextScreen for the two buttons.
 */
package com.jalmetia.myme.v6.activities.social.socialAdded

import com.jalmetia.myme.v6.activities.social.SocialRxEvents

class SocialAddedPresenter(private val view: SocialAddedFragment) {

    fun subscribe(type: String) {
        view.setTitle("Added\n" + type)
    }

    fun mainButtonClicked() {
        SocialRxEvents.instance.nextScreen.onNext(-4)
    }

    fun startButtonClicked() {
        SocialRxEvents.instance.nextScreen.onNext(1)
    }
}
