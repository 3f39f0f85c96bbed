/*
 * Turns the error screen's clicks into actions: support shows progress before the email flow, and
 * back calls app.reset(false), which emits 1 on nextScreen in its callback.
 */
package com.jalmetia.myme.v6.activities.onboarding.error

import com.jalmetia.myme.app
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

class ErrorPresenter(private val view: ErrorFragment) {

    fun contactSupport() {
        view.setReportProgressVisible()
        view.openEmailIntentWithLogs()
    }

    fun backButtonClicked() {
        app.reset(false) {
            OnboardingRxEvents.instance.nextScreen.onNext(1)
        }
    }
}
