/*
 * Listens to HandshakeLogic.connectionStateRx for two connection results and turns the first one
 * seen into a single nextScreen request on OnboardingRxEvents: 1 for armBtnPressed, 2 for
 * armConnectedBeforeHandshake. Both subscriptions check and set the shared eventOccurred flag, so
 * after either fires, neither passes another event. unsubscribe disposes both through the shared
 * bag.
 */
package com.jalmetia.myme.v6.activities.onboarding.pressButton

import com.zaldevio.ConnectionResult
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class PressButtonPresenter(view: PressButtonFragment) {

    private val bag = CompositeDisposable()
    /**
     * A latch shared by both subscriptions; nothing resets it, so one presenter instance advances
     * the screen at most once.
     */
    private var eventOccurred = false

    fun subscribe() {
        HandshakeLogic.connectionStateRx
            .subscribeOn(AndroidSchedulers.mainThread())
            .filter { it == ConnectionResult.armBtnPressed }
            .filter { eventOccurred == false }
            .doOnNext { eventOccurred = true }
            .subscribe {
                myMeButtonClicked()
            }
            .disposedBy(bag)

        HandshakeLogic.connectionStateRx
            .filter { it == ConnectionResult.armConnectedBeforeHandshake }
            .filter { eventOccurred == false }
            .doOnNext { eventOccurred = true }
            .subscribe {
                goToPaired()
            }
            .disposedBy(bag)
    }

    private fun myMeButtonClicked() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }

    private fun goToPaired() {
        OnboardingRxEvents.instance.nextScreen.onNext(2)
    }

    fun unsubscribe() {
        bag.dispose()
    }

    companion object

}
