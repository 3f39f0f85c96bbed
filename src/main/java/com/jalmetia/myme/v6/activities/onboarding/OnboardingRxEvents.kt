/*
 * Shared singleton of publish subjects carrying step offsets and connect requests into
 * OnboardingPresenter.
 */
package com.jalmetia.myme.v6.activities.onboarding

import io.reactivex.subjects.PublishSubject

class OnboardingRxEvents {

    val nextScreen = PublishSubject.create<Int>()
    val askToConnect = PublishSubject.create<Boolean>()

    companion object {
        val instance = OnboardingRxEvents()
    }

}
