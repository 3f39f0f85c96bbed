package com.jalmetia.myme.v6.activities.ongoingEvents.ongoingVerification

import com.jalmetia.myme.v6.activities.onboarding.verification.VerificationFragment

/**
 * The onboarding verification screen inside RegistrationVerificationActivity: its presenter tells
 * the activity to open backup instead of moving onboarding on.
 */
class OnGoingVerificationFragment : VerificationFragment() {

    override fun getVerificationPresenter() = OnGoingVerificationPresenter(this)
}
