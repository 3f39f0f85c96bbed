/*
 * Runs the registration screen. It listens for the EULA from the handshake layer to show or hide
 * the terms views, checks the phone, name and EULA input, and normalizes the phone number with the
 * network or SIM country. It then starts registration. When a EULA with a URL exists, its
 * acceptance is posted first and registration continues only from the success listener.
 * Registration results come from HandshakeManager's connection result stream and are held in their
 * own disposable bag, so that each attempt clears the previous attempt's listeners; success saves
 * the user and advances onboarding, while an error restores the form.
 */
package com.jalmetia.myme.v6.activities.onboarding.registration

import com.android.volley.Response
import com.google.i18n.phonenumbers.Phonenumber
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.syroza.getLogger
import com.zaldevio.ConnectionResult
import com.zaldevio.HandshakeManager
import com.zaldevio.NWManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.myme.infrastructure.extensions.runOnUiThread
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents
import com.rest_registration.model.ARMEula
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

open class RegistrationPresenter(val view: RegistrationFragment) {
    /**
     * Holds the EULA listeners and is cleared by unsubscribe.
     */
    private val bag = CompositeDisposable()
    /**
     * Holds the registration result listeners; unsubscribe does not clear it, so only a new
     * attempt, success or unregisterConnectionResult disposes them.
     */
    private val connectionResultBag = CompositeDisposable()
    /**
     * Replaced by each EULA emission; isEulaExists and the accepted version posted in
     * makeRegistration both read it.
     */
    var eula = ARMEula()

    /**
     * initBadEulaReceivedListener also calls initEmailHack and initMainButtonClickListener, so
     * each subscribe calls both of them twice.
     */
    fun subscribe() {
        initGoodEulaReceivedListener()
        initBadEulaReceivedListener()
        view.initEmailHack()
        view.initMainButtonClickListener()
    }

    fun unsubscribe() {
        bag.clear()
    }

    /**
     * Stores each emission in eula before filtering, so the filter reads the new value; `!!`
     * assumes emissions are never null.
     */
    private fun initGoodEulaReceivedListener() {
        HandshakeLogic.onEulaReceivedRx
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { armEula -> eula = armEula!! }
                .filter { isEulaExists }
                .doOnNext { view.showRegistrationViews() }
                .doOnNext { view.setTermsOfUseAsLink() }
                .subscribe()
                .disposedBy(bag)
    }

    /**
     * The lambda parameter hides the eula field, so this tests the emitted value, which is the
     * exact complement of the good listener's check.
     */
    private fun initBadEulaReceivedListener() {
        HandshakeLogic.onEulaReceivedRx
                .observeOn(AndroidSchedulers.mainThread())
                .filter { eula -> eula.urlString == null || eula.urlString!!.isEmpty() }
                .doOnNext { view.hideTermsOfUse() }
                .doOnNext { view.hideTermsCheckBox() }
                .subscribe()
                .disposedBy(bag)

        view.initMainButtonClickListener()
        view.initTermsAndConditionsClickedListener()
        view.initEmailHack()
    }

    /**
     * An empty string signals failure to makeRegistration. For a typed number, INTERNATIONAL
     * formatting yields something like "+1 650-253-0000", and stripping dashes and spaces gives
     * "+16502530000".
     */
    private fun getPhoneNumber(phoneNumber: String, isRegisterWithDevicePhoneNumber: Boolean): String {
        if (!isRegisterWithDevicePhoneNumber) {
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            val countryIso = countryIso
            var firstNumberWithCountryCodeAsObject: Phonenumber.PhoneNumber? = null
            if (countryIso.length > 0) {
                try {
                    firstNumberWithCountryCodeAsObject = phoneNumberUtil.parse(phoneNumber, countryIso)
                } catch (e: Exception) {
                    getLogger().warning("got exception during parsing the phone number: $phoneNumber, countryIso: $countryIso", e)
                    view.indicateNoCountryCodeInserted()
                    return ""
                }

            } else {
                getLogger().verbose("Country code is missing")
                view.indicateNoCountryCodeInserted()
                return ""
            }

            var firstNumberWithCountryCode = phoneNumberUtil.format(firstNumberWithCountryCodeAsObject,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            firstNumberWithCountryCode = firstNumberWithCountryCode.replace("-".toRegex(), "").replace(" ".toRegex(), "")

            return firstNumberWithCountryCode
        }
        return phoneNumber
    }

    /**
     * Tries the network country first, then the SIM country, and falls back to empty, which
     * getPhoneNumber rejects.
     */
    private val countryIso: String
        get() {
            val networkCountryIso = view.networkCountryIso
            return if (networkCountryIso.isNotEmpty()) networkCountryIso else if (view.simCountryIso.isNotEmpty()) view.simCountryIso else ""

        }

    /**
     * Every early return re-enables the main button so the user can retry.
     */
    fun makeRegistration(phone: String, name: String, doesAcceptEula: Boolean, analyticsState: Boolean, isRegisterWithDevicePhoneNumber: Boolean) {
        if (handleEmptyInput(phone, name, doesAcceptEula)) {
            view.setMainButtonEnabled()
            return
        }

        val phoneNumber = getPhoneNumber(phone, isRegisterWithDevicePhoneNumber)
        if (phoneNumber == "") {
            view.setMainButtonEnabled()
            return
        }

        if (isEulaExists) {
            val listener = Response.Listener<String> { performRegistration(name, phoneNumber, analyticsState) }
            val errorListener = Response.ErrorListener { error -> runOnUiThread { view.showSomethingWentWrongDialog(error); view.setMainButtonEnabled() } }
            NWManager.api.userAcceptedEulaPost(eula.version, listener, errorListener)
        } else {
            performRegistration(name, phoneNumber, analyticsState)
        }
    }

    /**
     * Returns true if any check fails and flags each failing field, not only the first; `&&` binds
     * tighter than `||`, so the EULA check applies only when a EULA URL exists.
     */
    private fun handleEmptyInput(phoneNumber: String, serialNumber: String, doesAcceptEula: Boolean): Boolean {
        var result = false
        if (phoneNumber.isEmpty() || serialNumber.isEmpty() || isEulaExists && !doesAcceptEula) {
            result = true

            if (phoneNumber.isEmpty()) {
                view.setErrorOnPhone()
            }

            if (serialNumber.isEmpty()) {
                view.setErrorOnName()
            }

            if (isEulaExists && !doesAcceptEula) {
                view.showAcceptEulaDialog()
            }
        }

        return result
    }

    /**
     * True for a non-null, non-empty EULA URL; this single rule decides the acceptance check, the
     * acceptance post and which terms views are shown.
     */
    private val isEulaExists: Boolean
        get() = eula.urlString != null && eula.urlString!!.isNotEmpty()

    /**
     * Clearing first keeps listeners from an earlier attempt from reacting twice to the new
     * attempt's results.
     */
    private fun performRegistration(userName: String, phoneNumber: String, doesAllowAnalytics: Boolean) {
        getLogger().verbose("Performing registration")
        connectionResultBag.clear()
        register(phoneNumber)

        HandshakeManager.instance.onConnectionResultEvent
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { connectionResult -> getLogger().verbose("Got connection result: ${connectionResult.displayString}") }
                .filter { connectionResult -> connectionResult != ConnectionResult.needsEmail && connectionResult !is ConnectionResult.error }
                .doOnNext { saveUserOnSharedPreferences(phoneNumber, userName) }
                .doOnNext { saveAnalyticsStateOnSharedPreferences(doesAllowAnalytics) }
                .doOnNext { onRegistrationSucceeded() }
                .subscribe()
                .disposedBy(connectionResultBag)

        HandshakeManager.instance.onConnectionResultEvent
                .observeOn(AndroidSchedulers.mainThread())
                .filter { connectionResult -> connectionResult is ConnectionResult.error }
                .doOnNext { onRegistrationFailed() }
                .subscribe()
                .disposedBy(connectionResultBag)
    }

    /**
     * The name argument arrives here as serialNumber and is stored as the user name.
     */
    private fun saveUserOnSharedPreferences(phoneNumber: String, serialNumber: String) {
        OnboardingLogic.setUserPhoneNumber(phoneNumber)
        OnboardingLogic.setUserName(serialNumber)
    }

    private fun saveAnalyticsStateOnSharedPreferences(doesAllowAnalytics: Boolean) {
        // apply writes asynchronously and does not report failure.
        OnboardingLogic.sp.edit().putBoolean("enabled_analytics", doesAllowAnalytics).apply()
    }

    /**
     * Shows progress and hides the form before handing the number to the handshake registration.
     */
    private fun register(phoneNumber: String) = runOnUiThread {
        view.setRegistrationProgressVisible()
        view.hideViewsOnRegistrationInProgress()
        HandshakeLogic.register(phoneNumber)
    }

    /**
     * Open so subclasses can replace what happens on success; clearing the bag keeps later
     * connection results from saving and advancing again.
     */
    protected open fun onRegistrationSucceeded() {
        getLogger().verbose("Registration succeeded")
        OnboardingRxEvents.instance.nextScreen.onNext(1)
        connectionResultBag.clear()
    }

    /**
     * Restores the form; the terms views come back only when a EULA URL exists, which matches when
     * the bad listener leaves them visible.
     */
    private fun onRegistrationFailed() {
        getLogger().verbose("Registration failed")
        view.setRegistrationProgressInvisible()
        view.showMainButton()

        if (eula.urlString != null && !eula.urlString!!.isEmpty()) {
            view.showTermsOfUse()
            view.showTermsCheckBox()
        }

        view.setMainButtonEnabled()
    }

    /**
     * Lets callers drop pending result listeners, because unsubscribe leaves them in place.
     */
    fun unregisterConnectionResult() {
        connectionResultBag.clear()
    }
}
