/*
 * Reuses RegistrationPresenter, but on success emits true on the activity's shared
 * registrationSucceeded subject so the hosting activity swaps in the verification step.
 */
package com.jalmetia.myme.v6.activities.ongoingEvents.ongoingRegistration

import com.jalmetia.myme.v6.activities.onboarding.registration.RegistrationPresenter
import com.jalmetia.myme.v6.activities.ongoingEvents.RegistrationVerificationActivity

class OnGoingRegistrationPresenter(view: OnGoingRegistrationFragment) : RegistrationPresenter(view) {

    override fun onRegistrationSucceeded() {
        RegistrationVerificationActivity.registrationSucceeded.onNext(true)
    }

}
