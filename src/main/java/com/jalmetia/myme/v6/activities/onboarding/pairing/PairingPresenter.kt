/*
 * Turns handshake results into onboarding navigation and BLE connector states into labels for the
 * pairing screen. Three subscriptions each watch one ConnectionResult and send 1, -1 or -2 to
 * nextScreen. A shared eventOccurred flag lets only the first of these fire. A fourth subscription
 * maps each BleConnector.State to a label and optional hint. After unsubscribe the bag is
 * disposed, so anything added later is disposed at once.
 */
package com.jalmetia.myme.v6.activities.onboarding.pairing

import com.zaldevio.ConnectionResult
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.connecting.BleConnector
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class PairingPresenter(val view: PairingFragment) {

    private val bag = CompositeDisposable()
    // Only the first matching connection result triggers navigation
    private var eventOccurred = false

    fun subscribe() {
        // Once any of the three matches, the flag stays true for this presenter's life, and later
        // results are ignored.
        HandshakeLogic.connectionStateRx
            .subscribeOn(AndroidSchedulers.mainThread())
            .filter { it == ConnectionResult.armConnectedBeforeHandshake }
            .filter { !eventOccurred }
            .doOnNext { eventOccurred = true }
            .subscribe { myMePaired() }.disposedBy(bag)
        HandshakeLogic.connectionStateRx
            .filter { it == ConnectionResult.armScannedBeforeConnect }
            .filter { !eventOccurred }
            .doOnNext { eventOccurred = true }
            .subscribe { goToPressButton() }.disposedBy(bag)
        HandshakeLogic.connectionStateRx
            .filter { it == ConnectionResult.armNotScanned }
            .filter { !eventOccurred }
            .doOnNext { eventOccurred = true }
            .subscribe { goToPlaceNear() }.disposedBy(bag)
        // observeOn is needed because the fragment methods it calls touch views.
        BleManager.getInstance().connectionDetails
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.setConnectionState(getDisplayName(it))
                view.setInfo(getExtraInfo(it))
            }.disposedBy(bag)
    }

    private fun goToPlaceNear() {
        OnboardingRxEvents.instance.nextScreen.onNext(-2)
    }

    private fun goToPressButton() {
        OnboardingRxEvents.instance.nextScreen.onNext(-1)
    }

    private fun myMePaired() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }

    fun unsubscribe() {
        bag.dispose()
    }

    /**
     * Several states share a label; for example, DISCOVERING_SERVICES through
     * WAITING_CLEAR_GARBAGE all show Connecting. The when has no else, so a new State value will
     * not compile until it is mapped here.
     */
    private fun getDisplayName(state: BleConnector.State): String {
        return when (state) {
            BleConnector.State.UNDEFINED -> "Warming Up"
            BleConnector.State.DISCONNECTED -> "Getting Ready"
            BleConnector.State.CONNECTING -> "Getting Ready"
            BleConnector.State.WAITING_PAIR -> "Pairing"
            BleConnector.State.REQUESTING_MTU -> "Waking MyMe Up"
            BleConnector.State.DISCOVERING_SERVICES -> "Connecting"
            BleConnector.State.SETTING_ARM_TIME -> "Connecting"
            BleConnector.State.PINGING_READ -> "Connecting"
            BleConnector.State.SUBSCRIBING -> "Connecting"
            BleConnector.State.WAITING_CLEAR_GARBAGE -> "Connecting"
            BleConnector.State.CONNECTED -> "Connected!"
        }
    }

    /**
     * Only WAITING_PAIR has a hint. Null tells setInfo to hide the info row.
     */
    private fun getExtraInfo(state: BleConnector.State): String? {
        return when(state) {
            BleConnector.State.WAITING_PAIR -> "Check notifications and popups"
            else -> null
        }
    }
}
