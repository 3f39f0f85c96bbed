/*
 * Runs the onboarding wizard by keeping a numeric step index and swapping the activity's fragment
 * whenever that index changes. subscribe() must come first: it stores the caller's
 * CompositeDisposable and adds every subscription to it, and unsubscribe() clears it. The
 * subscriptions react to next-screen events, to connection states from HandshakeLogic, to
 * Bluetooth and location availability, and to handshake errors. On each advance,
 * calculateNextFragment and its helpers recurse past steps whose condition already holds. When
 * Bluetooth or location is lost, an enable screen is shown. When either comes back, the flow
 * restarts at step 1 unless pairing had succeeded.
 */
package com.jalmetia.myme.v6.activities.onboarding

import com.zaldevio.ConnectionResult
import com.zaldevio.HandshakeManager
import com.jalmetia.ble.BleManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.app
import com.jalmetia.myme.v6.activities.onboarding.enableBT.EnableBluetoothFragment
import com.jalmetia.myme.v6.activities.onboarding.enableLocation.EnableLocationFragment
import com.jalmetia.myme.v6.activities.onboarding.error.ErrorFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

internal class OnboardingPresenter(val view: OnboardingActivity) {

    private val connectionStateRx: Observable<ConnectionResult>
        get() = HandshakeLogic.connectionStateRx
    private val connectionState: ConnectionResult
        get() = HandshakeLogic.connectionState
    private val wifiState: HandshakeManager.WifiConfigurationState
        get() = HandshakeLogic.wifiConfiguration

    /**
     * Step index of the wizard. It is 0 after an error and 18 once onboarding is finished, and
     * only this presenter changes it.
     */
    var currentFragment: Int = 1
        private set
    /**
     * Cleared only when step 12 sees needsEmail. Nothing here sets it back to true, not even
     * startOver.
     */
    internal var isAlreadyRegistered = true
        private set
    /**
     * Set after each next-screen event from whether the index reached 9. It decides whether
     * regaining Bluetooth or location restarts the flow.
     */
    private var successfullyPaired = false

    /**
     * Assigned only in subscribe, so calling unsubscribe first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bag: CompositeDisposable

    init {
        // Every new presenter resets the app with app.reset(false) and starts at step 1.
        startOver()
    }

    fun subscribe(bag: CompositeDisposable) {
        // Stored before listenToEvents, because every subscription made there is added to it.
        this.bag = bag
        listenToEvents()
        view.openInitialFragment()
        view.initInvisibleHackButton()
    }

    fun unsubscribe() {
        bag.clear()
    }

    private fun listenToEvents() {
        listenToNextScreenEvents()
        listenToBluetoothState()
        listenToBluetoothConnectionRequests()
        listenToLocationEnableState()
        listenToErrors()
    }

    private fun listenToNextScreenEvents() {
        // Each event value is an offset added to the index before the skip logic runs. For
        // example, at step 3 a value of 1 gives 4. With Bluetooth on, 4 becomes 5, and 5 stays 5
        // unless the arm is armConnectedBeforeHandshake. calculateNextFragment's return value is
        // ignored, since it updates currentFragment itself.
        OnboardingRxEvents.instance.nextScreen
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext { i -> currentFragment += i }
                .doOnNext { calculateNextFragment() }
                .doOnNext { successfullyPaired = currentFragment >= 9 }
                // 18 is past the last onboarding screen
                .doOnNext { if (currentFragment == 18) view.closeOnboardingAndStartMeActivity() }
                .filter { currentFragment < 18 }
                .map { view.fragmentsMap }
                .subscribe { fragment -> view.replaceFragment(fragment, R.id.onbording_container) }
                .disposedBy(bag)

    }

    private fun listenToBluetoothState() {

        // Lost Bluetooth after step 3 shows the enable screen and leaves the index unchanged.
        connectionStateRx
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it == ConnectionResult.noBluetooth && currentFragment > 3 }
                .doOnNext { view.replaceFragment(EnableBluetoothFragment(), R.id.onbording_container) }
                .subscribe()
                .disposedBy(bag)

        // Bluetooth returning after step 3 restarts at step 1 unless already paired. Either way,
        // the view's fragmentsMap screen is then shown again.
        connectionStateRx
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it == ConnectionResult.bluetoothOn && currentFragment > 3 }
                .doOnNext {
                    if (!successfullyPaired) {
                        startOver()
                    }
                }
                .subscribe { view.replaceFragment(view.fragmentsMap, R.id.onbording_container) }
                .disposedBy(bag)
    }


    private fun listenToBluetoothConnectionRequests() {
        // Only true values reach BleManager.
        OnboardingRxEvents.instance.askToConnect
                .filter { it }
                .doOnNext { BleManager.getInstance().userAskingToConnect() }
                .subscribe()
                .disposedBy(bag)
    }

    private fun listenToLocationEnableState() {
        // Any true emission, at any step, restarts the flow unless already paired, then shows the
        // view's current screen.
        BleManager.getInstance()
                .isLocationEnabledRx()
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it }
                .doOnNext {
                    if (!successfullyPaired) {
                        startOver()
                    }
                }
                .doOnNext { view.replaceFragment(view.fragmentsMap, R.id.onbording_container) }
                .subscribe()
                .disposedBy(bag)

        // Location turned off after step 2 shows the enable-location screen without changing the
        // index.
        BleManager.getInstance()
                .isLocationEnabledRx()
                .observeOn(AndroidSchedulers.mainThread())
                .filter { !it && currentFragment > 2 }
                .doOnNext { view.replaceFragment(EnableLocationFragment(), R.id.onbording_container) }
                .subscribe()
                .disposedBy(bag)

    }

    private fun listenToErrors() {
        // A step of 0 means the next +1 event lands on step 1, which has no skip rule, so the
        // first screen is shown.
        HandshakeLogic.connectionStateRx
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter { it is ConnectionResult.error }
                .doOnNext { currentFragment = 0 }
                .doOnNext { view.replaceFragment(ErrorFragment(), R.id.onbording_container) }
                .subscribe()
                .disposedBy(bag)
    }

    private fun startOver() {
        app.reset(false)
        currentFragment = 1
    }

    // Skips forward over screens whose step is already satisfied
    private fun calculateNextFragment(): Int {
        // Each helper either returns the current index, which stops on that screen, or advances
        // and recurses. For example, at 10 with Wi-Fi configured the index goes to 12, then to 13
        // unless the state is needsEmail, then to 14 unless it is needsVerification. Steps 1, 6, 9
        // and 11 have no rule, so they are always shown.
        when (currentFragment) {
            2 -> currentFragment = locationOrNextScreenShouldBeOpened()
            3 -> currentFragment = turnOnLocationOrNextScreenShouldBeOpened()
            4 -> currentFragment = enableBluetoothOrNextScreenShouldBeOpened()
            5 -> currentFragment = turnOnOrNextScreenShouldBeOpened()
            7 -> currentFragment = pressButtonOrNextScreenShouldBeOpened()
            8 -> currentFragment = pairingOrNextScreenShouldBeOpened()
            10 -> currentFragment = wifiOrNextScreenShouldBeOpened()
            12 -> currentFragment = registrationOrNextScreenShouldBeOpened()
            13 -> currentFragment = verificationOrNextScreenShouldBeOpened()
            14 -> currentFragment = calendarOrNextScreenShouldBeOpened()
            15 -> currentFragment = contactOrNextScreenShouldBeOpened()
            16 -> currentFragment = locationOrNextScreenShouldBeOpened()
            17 -> currentFragment = backupOrNextScreenShouldBeOpened()
        }
        // The backup step is the only one that can raise the index to 18.
        if (currentFragment == 18) {
            view.closeOnboardingAndStartMeActivity()
        }
        return currentFragment
    }

    //region next screens
    private fun enableBluetoothOrNextScreenShouldBeOpened(): Int {
        // Skips the Bluetooth step when Bluetooth is already enabled.
        return if (BleManager.getInstance().isBTEnabled()) {
            currentFragment++
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun turnOnOrNextScreenShouldBeOpened(): Int {
        // An arm already connected before the handshake jumps from 5 to 10, skipping steps 6 to 9.
        return if (connectionState == ConnectionResult.armConnectedBeforeHandshake) {
            currentFragment = 10
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun pressButtonOrNextScreenShouldBeOpened(): Int {
        // Stays on the press-button step only while the state is armScannedBeforeConnect.
        return if (connectionState != ConnectionResult.armScannedBeforeConnect) {
            currentFragment++
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun pairingOrNextScreenShouldBeOpened(): Int {
        // Advances one step without recursing, so step 9 is always shown after this.
        if (connectionState != ConnectionResult.armBtnPressed) {
            currentFragment++
        }
        return currentFragment
    }

    private fun wifiOrNextScreenShouldBeOpened(): Int {
        // A configured Wi-Fi jumps from 10 to 12, skipping 11.
        return if (isWifiConfigured) {
            currentFragment = 12
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun registrationOrNextScreenShouldBeOpened(): Int {
        // needsEmail keeps the registration screen and marks the user as not registered. Any other
        // state moves on.
        return when(connectionState){
            ConnectionResult.needsEmail -> {
                isAlreadyRegistered = false
                currentFragment
            }
            else -> {
                currentFragment++
                calculateNextFragment()
            }
        }
    }

    private fun verificationOrNextScreenShouldBeOpened(): Int {
        // Does not recurse, so leaving this step lands on 14 without checking the calendar
        // permission in this pass.
        if (connectionState != ConnectionResult.needsVerification) {
            currentFragment++
        }
        return currentFragment
    }

    private fun calendarOrNextScreenShouldBeOpened(): Int {
        // Skips the calendar step when the permission is granted.
        return if (view.checkIfCalendarPermissionGranted()) {
            currentFragment++
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun contactOrNextScreenShouldBeOpened(): Int {
        // Skips the contacts step when the permission is granted.
        return if (view.checkIfContactsPermissionGranted()) {
            currentFragment++
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun locationOrNextScreenShouldBeOpened(): Int {
        // Shared by steps 2 and 16, and skips either one when location permission is granted.
        return if (view.checkIfLocationPermissionGranted()) {
            currentFragment++
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun turnOnLocationOrNextScreenShouldBeOpened(): Int {
        // Skips the turn-on-location step when location services are on.
        return if (BleManager.getInstance().isLocationEnabled) {
            currentFragment++
            calculateNextFragment()
        } else {
            currentFragment
        }
    }

    private fun backupOrNextScreenShouldBeOpened(): Int {
        // Moves from 17 to 18 only when OnboardingLogic reports onboarding passed, which lets
        // calculateNextFragment close onboarding.
        return if (OnboardingLogic.isOnboardingPassed()) {
            currentFragment++
            currentFragment
        } else {
            currentFragment
        }
    }

    private val isWifiConfigured: Boolean
        get() {
            // Uses a reference comparison against the CONFIGURED constant.
            return wifiState === HandshakeManager.WifiConfigurationState.CONFIGURED
        }
    //endregion
}
