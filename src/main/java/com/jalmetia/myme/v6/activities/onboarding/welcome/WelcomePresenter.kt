/*
 * Turns welcome-screen taps into actions: it moves onboarding to the next screen through the
 * shared event stream, or asks the fragment to open a page.
 */
package com.jalmetia.myme.v6.activities.onboarding.welcome

import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

class WelcomePresenter(private val view: WelcomeFragment) {
    fun mainButtonClicked() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }

    fun learnMoreButtonClicked() {
        view.launchBrowser("https://info.example/prelaunch")
    }
}
