/*
 * Fills the fragment through its setters and reports the user's choice on the shared nextScreen
 * stream: 1 for Wi-Fi setup and -1 for remind later.
 */
package com.jalmetia.myme.v6.activities.social.socialWifi

import com.jalmetia.myme.v6.activities.social.SocialRxEvents

class SocialWifiPresenter(private val view: SocialWifiFragment) {

    /**
     * The type is used only as the description text.
     */
    fun subscribe(type: String) {
        view.setSocialInDescription(type)
        view.initMainButtonClickListener()
        view.initRemindLaterClickListener()
    }

    fun mainButtonClicked(){
        SocialRxEvents.instance.nextScreen.onNext(1)
    }

    fun remindLaterButtonClicked() {
        SocialRxEvents.instance.nextScreen.onNext(-1)

    }



}
