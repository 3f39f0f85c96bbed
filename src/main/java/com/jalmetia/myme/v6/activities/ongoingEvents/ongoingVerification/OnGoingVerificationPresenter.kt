/*
 * Reuses VerificationPresenter, but on success emits true on the activity's shared
 * verificationSucceeded subject so the hosting activity swaps in the backup step.
 */
package com.jalmetia.myme.v6.activities.ongoingEvents.ongoingVerification

import com.jalmetia.myme.v6.activities.onboarding.verification.VerificationPresenter
import com.jalmetia.myme.v6.activities.ongoingEvents.RegistrationVerificationActivity

class OnGoingVerificationPresenter(view: OnGoingVerificationFragment) : VerificationPresenter(view) {

    override fun onVerificationSucceeded() {
        RegistrationVerificationActivity.verificationSucceeded.onNext(true)
    }
}
