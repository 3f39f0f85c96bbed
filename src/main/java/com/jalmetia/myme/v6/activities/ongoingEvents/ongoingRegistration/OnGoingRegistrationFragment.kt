package com.jalmetia.myme.v6.activities.ongoingEvents.ongoingRegistration

import com.jalmetia.myme.v6.activities.onboarding.registration.RegistrationFragment

/**
 * The onboarding registration screen inside RegistrationVerificationActivity: its presenter tells
 * the activity to open verification instead of moving onboarding on.
 */
class OnGoingRegistrationFragment : RegistrationFragment() {

    override fun getRegistrationPresenter() = OnGoingRegistrationPresenter(this)
}
