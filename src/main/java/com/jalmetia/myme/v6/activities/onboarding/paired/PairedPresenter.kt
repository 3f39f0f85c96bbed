package com.jalmetia.myme.v6.activities.onboarding.paired

import com.zaldevio.ConnectionResult
import com.zaldevio.HandshakeManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.extensions.combineLatestWith
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.v6.activities.onboarding.OnboardingActivity
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents
import io.reactivex.disposables.CompositeDisposable

class PairedPresenter(private val view: PairedFragment) {

    private val bag = CompositeDisposable()

    fun mainButtonClicked() {
        view.setProgressVisible()
        // Each tap starts one subscription, and it lives until unsubscribe.
        view.setMainButtonGone()

        // Advance one screen once wifi info is available and the arm is not already connected
        OnboardingActivity.needsWifi.combineLatestWith(HandshakeLogic.connectionStateRx).
            filter {
                // Only the first combined pair that passes this filter sends nextScreen(1).
                it.first != HandshakeManager.WifiConfigurationState.MISSING_INFO &&
                it.second != ConnectionResult.armConnectedBeforeHandshake }.take(1).
            doOnNext { OnboardingRxEvents.instance.nextScreen.onNext(1) }.
            subscribe().disposedBy(bag)
    }

    fun unsubscribe() {
        // A disposed CompositeDisposable disposes anything added later, so this presenter cannot
        // be subscribed again.
        bag.dispose()
    }
}
