/*
 * Drives the place-near screen: subscribe signals askToConnect, then watches HandshakeLogic
 * connection states on the main thread. It reveals the view's next button once, on whichever of
 * three arm results comes first. unsubscribe disposes the bag collecting these subscriptions, and
 * nextButtonClicked emits 1 on nextScreen.
 */
package com.jalmetia.myme.v6.activities.onboarding.placeNear

import com.zaldevio.ConnectionResult
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class PlaceNearPresenter(
  private val view: PlaceNearFragment
){
  private val bag = CompositeDisposable()
  /**
   * All three chains share this flag and set it before foundMyMe runs, so later matching events
   * from any chain are dropped.
   */
  private var eventOccurred : Boolean = false

  fun subscribe() {
    // Signals the onboarding flow to connect, and the chains below then react to the resulting
    // connection states.
    OnboardingRxEvents.instance.askToConnect.onNext(true)

    // Whichever of these connection events comes first shows the next button, only once
    HandshakeLogic.connectionStateRx
      .observeOn(AndroidSchedulers.mainThread())
      .filter { it == ConnectionResult.armScannedBeforeConnect }
      .filter { !eventOccurred }
      .doOnNext { eventOccurred = true }
      .subscribe {
        foundMyMe()
      }
      .disposedBy(bag)

    HandshakeLogic.connectionStateRx
      .observeOn(AndroidSchedulers.mainThread())
      .filter { it == ConnectionResult.armBtnPressed }
      .filter { !eventOccurred }
      .doOnNext { eventOccurred = true }
      .subscribe {
        foundMyMe()
      }
      .disposedBy(bag)

    HandshakeLogic.connectionStateRx
      .observeOn(AndroidSchedulers.mainThread())
      .filter { it == ConnectionResult.armConnectedBeforeHandshake }
      .filter { !eventOccurred }
      .doOnNext { eventOccurred = true }
      .subscribe {
        foundMyMe()
      }
      .disposedBy(bag)
  }

  private fun foundMyMe() {
    view.displayNextButton()
  }

  fun unsubscribe() {
    bag.dispose()
  }

  fun nextButtonClicked() {
    OnboardingRxEvents.instance.nextScreen.onNext(1)
  }

  companion object
}
