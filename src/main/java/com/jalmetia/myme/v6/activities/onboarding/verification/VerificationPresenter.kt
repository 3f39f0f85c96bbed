/*
 * Drives the verification screen: it wires the fragment's listeners, submits a six-character code
 * to the handshake logic and reacts on the main thread to connection results from the handshake
 * manager. subscribe must run once the fragment's view exists, and unsubscribe disposes the three
 * result subscriptions. Success calls the overridable onVerificationSucceeded, and a wrong key
 * swaps the input for the wrong-code button. A needsVerification result or a press of that button
 * resets the screen through refreshUi.
 */
package com.jalmetia.myme.v6.activities.onboarding.verification

import com.zaldevio.ConnectionResult
import com.zaldevio.HandshakeManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.infrastructure.extensions.hideKeyboard
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

open class VerificationPresenter(val view: VerificationFragment) {

    /**
     * Last text reported by the input; it is compared against so that an unchanged full code is
     * not sent twice.
     */
    private var insertedText: String = ""

    private val bag = CompositeDisposable()
    /**
     * Read through a getter, so each of the three pipelines below subscribes to the manager's
     * stream separately.
     */
    private val connectionState: Observable<ConnectionResult>
        get() = HandshakeManager.getInstance().onConnectionResultEvent

    protected open fun onVerificationSucceeded() {
        OnboardingRxEvents.instance.nextScreen.onNext(1)
    }

    fun resendCodeClicked() {
        HandshakeLogic.resendCode()
        view.setSentProgressVisible()
    }

    fun onVerificationCodeChanged(text: String) {
        // Submit once a full 6-character code has been entered and it differs from the previous input
        if (text.length == 6 && text != insertedText) {
            HandshakeLogic.confirm(text)
            view.setSentProgressVisible()
            view.hideKeyboard()
        }
        // Stored even when nothing is sent: after 123456 is sent, deleting to 12345 and retyping
        // 123456 sends it again.
        insertedText = text
    }

    fun subscribe() {
        initVerificationSuccessListener()
        view.initRegisteredNumberText(HandshakeLogic.userRegisteredEmail)
        view.initCodeInputChangeListener()
        view.initWrongCodeButtonListener()
        view.initResendCodeButtonListener()
        view.initNotMyPhoneButtonListener()
        refreshUi()
    }

    private fun initVerificationSuccessListener() {
        connectionState
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it == ConnectionResult.success }
            .doOnNext { onVerificationSucceeded() }
            .subscribe()
            .disposedBy(bag)

        // A wrong key replaces the input with the wrong-code button and stops the progress.
        connectionState
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it == ConnectionResult.wrongKey }
            .doOnNext { wrongKeyInserted() }
            .doOnNext { view.setSentProgressGone() }
            .subscribe()
            .disposedBy(bag)

        connectionState
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it == ConnectionResult.needsVerification }
            .doOnNext { refreshUi() }
            .subscribe()
            .disposedBy(bag)
    }

    private fun wrongKeyInserted() {
        view.setTextCodeInputGone()
        view.setWrongCodeButtonVisible()
    }

    fun wrongCodeButtonClicked() {
        refreshUi()
    }

    private fun refreshUi() {
        view.setTextCodeInputVisible()
        view.clearText()
        view.setWrongCodeButtonGone()
        view.setSentProgressGone()

        if (view.justBeenRegistered) {
            view.setNotMyPhoneButtonVisible()
        } else {
            view.setNotMyPhoneButtonGone()
        }
    }

    fun unsubscribe() {
        // A disposed bag disposes anything added later, so each new view gets a new presenter from
        // onViewCreated.
        if (!bag.isDisposed) {
            bag.dispose()
        }
    }

    fun notMyPhoneClicked() {
        HandshakeLogic.cancelRegistration()
        OnboardingRxEvents.instance.nextScreen.onNext(-1)
    }
}
