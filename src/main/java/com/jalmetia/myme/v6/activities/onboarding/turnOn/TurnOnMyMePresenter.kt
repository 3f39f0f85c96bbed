/*
 * Moves onboarding forward by emitting 1 on the shared nextScreen stream on each press.
 */
package com.jalmetia.myme.v6.activities.onboarding.turnOn

import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

class TurnOnMyMePresenter(view: TurnOnMyMeFragment) {

    fun mainButtonClicked() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }
}
