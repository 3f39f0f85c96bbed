/*
 * Runs the onboarding flow as one activity that shows one fragment per numbered step, where the
 * step number is the presenter's currentFragment. On creation it either goes straight to
 * MeActivity when onboarding has already been passed, or inflates the layout and creates and
 * subscribes an OnboardingPresenter. That presenter calls back into the internal methods here to
 * show fragments, check permissions and finish. fragmentsMap turns the current step number into a
 * new fragment instance. The finishing path marks onboarding as passed, so later launches take the
 * early exit in onCreate.
 */
package com.jalmetia.myme.v6.activities.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zaldevio.HandshakeManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.meStatsLogic.MeStatsLogic
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.activities.LoggingActivity
import com.jalmetia.myme.v6.activities.me.MeActivity
import com.jalmetia.myme.v6.activities.onboarding.backup.BackupAndRestoreFragment
import com.jalmetia.myme.v6.activities.onboarding.configureWifi.ConfigureWifiFragment
import com.jalmetia.myme.v6.activities.onboarding.enableBT.EnableBluetoothFragment
import com.jalmetia.myme.v6.activities.onboarding.enableLocation.EnableLocationFragment
import com.jalmetia.myme.v6.activities.onboarding.error.ErrorFragment
import com.jalmetia.myme.v6.activities.onboarding.paired.PairedFragment
import com.jalmetia.myme.v6.activities.onboarding.pairing.PairingFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.CalendarPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.ContactsPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.LocationPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.placeNear.PlaceNearFragment
import com.jalmetia.myme.v6.activities.onboarding.pressButton.PressButtonFragment
import com.jalmetia.myme.v6.activities.onboarding.registration.RegistrationFragment
import com.jalmetia.myme.v6.activities.onboarding.turnOn.TurnOnMyMeFragment
import com.jalmetia.myme.v6.activities.onboarding.verification.VerificationFragment
import com.jalmetia.myme.v6.activities.onboarding.welcome.WelcomeFragment
import com.jalmetia.myme.v6.activities.wifi.setup.SetupWifiFragment

import io.reactivex.Observable

class OnboardingActivity : JalmetiaActivity() {

    companion object {
        /**
         * A getter with no backing field, so each read evaluates
         * HandshakeLogic.needsConfigureWifiRx again instead of keeping a stored value.
         */
        internal val needsWifi: Observable<HandshakeManager.WifiConfigurationState>
            get() = HandshakeLogic.needsConfigureWifiRx
    }

    /**
     * Assigned only in the not-yet-passed branch of onCreate, which is why onDestroy and
     * closeOnboardingAndStartMeActivity check isInitialized first; reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: OnboardingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On this branch no layout is set and no presenter is created; the activity finishes
        // straight away.
        if (OnboardingLogic.isOnboardingPassed()) {
            closeOnboardingAndStartMeActivity()
        } else {

             setContentView(R.layout.activity_onboarding)


                presenter = OnboardingPresenter(this)
                // Subscribing comes after setContentView because methods the presenter may call
                // here, such as initInvisibleHackButton and startInitialFragment, look up views in
                // this layout.
                presenter.subscribe(bag)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded for the early-exit case, where the presenter was never assigned.
        if (::presenter.isInitialized) presenter.unsubscribe()
    }

    internal fun openInitialFragment() {
        // only states before registration (12) are opened from here
        if (presenter.currentFragment < 12) {

            // For example, step 5 shows TurnOnMyMeFragment, while step 12 or higher does nothing
            // here.
            startInitialFragment()

        }
    }

    private fun startInitialFragment() {
        // The fragment comes from fragmentsMap, so it always matches the presenter's current step
        // at the moment of the call.
        replaceFragmentSafely(fragmentsMap,false,R.id.onbording_container,0,0,0,0)
    }

    internal fun initInvisibleHackButton() {
        // ten taps on the hidden button open the log screen
        var clicksCount = 0
        // The counter lives in this closure, so each call to initInvisibleHackButton sets a new
        // listener whose count starts again at zero.
        findViewById<View>(R.id.invisible_button).setOnClickListener(View.OnClickListener {
            clicksCount++

            if (clicksCount == 10) {
                var intent = Intent(this@OnboardingActivity, LoggingActivity::class.java)
                startActivity(intent)
                clicksCount = 0
            }
        })
    }

    internal fun replaceFragment(fragment: Fragment, containerId:Int){
        replaceFragmentSafely(fragment,false, containerId,0,0,0,0)
    }

    /**
     * Each read builds a new instance, so two reads give two separate fragments. Steps 2 and 16
     * both give LocationPermissionFragment. Any number not listed, such as -1 or 18, falls back to
     * WelcomeFragment.
     */
    internal val fragmentsMap: Fragment get() {

                when (presenter.currentFragment) {
                    0 -> {
                        return ErrorFragment()
                    }

                    1 -> {
                        return WelcomeFragment()
                    }
                    2 -> {
                        return LocationPermissionFragment()
                    }
                    3 ->{
                        return EnableLocationFragment()
                    }
                    4 -> {
                        return EnableBluetoothFragment()
                    }
                    5 -> {
                        return TurnOnMyMeFragment()
                    }
                    6 -> {
                        return PlaceNearFragment()
                    }
                    7 -> {
                        return PressButtonFragment()
                    }
                    8 -> {
                        return PairingFragment()
                    }
                    9 -> {
                        return PairedFragment()
                    }
                    10 -> {
                        return ConfigureWifiFragment()
                    }
                    11 -> {
                        return SetupWifiFragment()
                    }
                    12 -> {
                        return RegistrationFragment()
                    }
                    13 -> {
                        // The flag is negated, so true is passed when the user is not already
                        // registered.
                        return VerificationFragment.newInstance(!presenter.isAlreadyRegistered)
                    }
                    14 -> return CalendarPermissionFragment()

                    15 -> return ContactsPermissionFragment()

                    16 -> return LocationPermissionFragment()

                    17 -> {
                        return BackupAndRestoreFragment()
                    }
                    else -> return WelcomeFragment()
                }

    }

    //close onboarding and open MeActivity
    internal fun closeOnboardingAndStartMeActivity() {
        // Step 18 arrives here from each check of it in the presenter; Me is started only once.
        if (isFinishing) return

        // The date range is cleared and onboarding is marked passed before MeActivity starts, so
        // the next launch leaves at the check in onCreate.
        MeStatsLogic.clearSelectedDateRange()
        OnboardingLogic.setOnboardingPassed()

        var intent = Intent(this@OnboardingActivity, MeActivity::class.java)
        startActivity(intent)
        this@OnboardingActivity.finish()
        // When this runs from onCreate's early exit, the presenter was never assigned. Otherwise
        // onDestroy will call unsubscribe again on the same presenter.
        if (::presenter.isInitialized) presenter.unsubscribe()
    }

    /**
     * The override has no body and never calls super, so back presses never pop a fragment or
     * close the activity.
     */
    override fun onBackPressed() {
        // At onboarding we want to block back button.

    }

    internal fun checkIfLocationPermissionGranted(): Boolean {
        return checkIfPermissionIsGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    internal fun checkIfContactsPermissionGranted(): Boolean {
        return checkIfPermissionIsGranted(android.Manifest.permission.READ_CONTACTS)
    }

    internal fun checkIfCalendarPermissionGranted(): Boolean {
        // The calendar step counts as granted only when both permissions are held. The && stops
        // early, so storage is not checked when calendar access is denied.
        return (checkIfPermissionIsGranted(android.Manifest.permission.READ_CALENDAR)
                && checkIfPermissionIsGranted(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    private fun checkIfPermissionIsGranted(permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED, including a denial, returns false.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }



}
