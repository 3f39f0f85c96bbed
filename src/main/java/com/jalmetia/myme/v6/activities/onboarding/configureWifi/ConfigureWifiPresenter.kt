/*
 * A main-button click emits 1 on the shared onboarding nextScreen stream.
 */
package com.jalmetia.myme.v6.activities.onboarding.configureWifi

import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

class ConfigureWifiPresenter (view : ConfigureWifiFragment){

    fun mainButtonClicked() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }
}
