/*
 * Runs the onboarding activity against a DeviceStandIn that offers one Wi-Fi network, pressing
 * through every step in the app's order. The helpers share the single `onboarding` field.
 * `reaches` blocks until the container shows a resumed fragment of the wanted class, `click` waits
 * for a view to be shown before clicking it, and `allow` answers the last permission request as
 * granted. Because each `reaches` waits for one exact step, any change in the app's step order
 * stalls the test at that call. At the end, the device's recorded state and a second launch check
 * that onboarding was stored as passed.
 */
package com.jalmetia.myme.v6.activities.onboarding

import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.v6.activities.me.MeActivity
import com.jalmetia.myme.v6.activities.onboarding.backup.BackupAndRestoreFragment
import com.jalmetia.myme.v6.activities.onboarding.configureWifi.ConfigureWifiFragment
import com.jalmetia.myme.v6.activities.onboarding.paired.PairedFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.CalendarPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.ContactsPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.LocationPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.placeNear.PlaceNearFragment
import com.jalmetia.myme.v6.activities.onboarding.registration.RegistrationFragment
import com.jalmetia.myme.v6.activities.onboarding.turnOn.TurnOnMyMeFragment
import com.jalmetia.myme.v6.activities.onboarding.verification.VerificationFragment
import com.jalmetia.myme.v6.activities.onboarding.welcome.WelcomeFragment
import com.jalmetia.myme.v6.activities.wifi.setup.SetupWifiFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.DeviceApiRoutes
import standin.DeviceStandIn
import standin.StartedServices
import start.PhoneRunner

/** The launcher's first start, beside a new device stand-in, walked step by step to Me. */
@RunWith(PhoneRunner::class)
class OnboardingFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:01")
    /**
     * Assigned only after `device.start()`, so no helper may run before that.
     */
    private lateinit var onboarding: OnboardingActivity

    @After
    fun stopDevice() = device.stop()

    /** Runs the app until the onboarding container shows a step of [cls]. */
    private fun <T : Fragment> reaches(cls: Class<T>): T {
        // Looked up again on each poll because the container swaps fragments as the steps advance.
        val shown = { onboarding.supportFragmentManager.findFragmentById(R.id.onbording_container) }
        // Requires both the class and the resumed state, so a fragment still being added is not
        // returned.
        Seed.until(services) { cls.isInstance(shown()) && shown()!!.isResumed }
        return cls.cast(shown())!!
    }

    private fun click(step: Fragment, id: Int = R.id.main_button) {
        val view = step.requireView().findViewById<View>(id)
        // Some steps reveal their button later, so the click waits until the view and its parents
        // are visible.
        Seed.until(services) { view.isShown }
        view.performClick()
    }

    /** The user allows what the step asked for. */
    private fun allow() {
        // The last permission the activity asked for; if nothing was requested this is null and
        // the spread below fails.
        val request = shadowOf(onboarding).lastRequestedPermission
        // Granted at application level first, so later permission checks in the app see it held.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Then the answer is delivered with one PERMISSION_GRANTED per requested permission, e.g.
        // one entry for a one-permission request.
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
        ReflectionHelpers.setField(onboarding, "mHasCurrentPermissionsRequest", false) // as the system's answer does
    }

    @Test
    fun firstStartWalksToMeAndTheNextStartGoesStraightThere() {
        // Registered before start so the Wi-Fi step can find it; its password is the one typed
        // into the dialog below.
        device.routes.networksInRange["Home"] = DeviceApiRoutes.Network("Home", "secret", 70)
        device.start()
        // `visible()` attaches the window, without which `isShown` in the helpers could never
        // become true.
        onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().visible().get()

        click(reaches(WelcomeFragment::class.java))
        click(reaches(LocationPermissionFragment::class.java))
        allow()
        click(reaches(TurnOnMyMeFragment::class.java))
        click(reaches(PlaceNearFragment::class.java)) // shown once the device is found; press and pairing follow on their own
        // This step continues with `finish_button`, not the default `main_button`.
        click(reaches(PairedFragment::class.java), R.id.finish_button)
        click(reaches(ConfigureWifiFragment::class.java))

        val wifi = reaches(SetupWifiFragment::class.java)
        // Waits for the scanned networks to include Home before clicking its row.
        Seed.until(services) { Seed.find(wifi.requireView(), "Home") != null }
        Seed.row(Seed.find(wifi.requireView(), "Home")!!).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply { findViewById<EditText>(R.id.password_input)!!.setText("secret") }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the success message, then the positive button dismisses that dialog.
        Seed.until(services) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "You have successfully connected your MyMe to wifi." }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The device's routes record the SSID it joined.
        assertEquals("Home", device.routes.joinedSsid)

        // Kept as a view so the form's fields can be looked up repeatedly.
        val registration = reaches(RegistrationFragment::class.java).requireView()
        Seed.until(services) { registration.findViewById<View>(R.id.checkBox_terms).isShown } // the device's EULA came
        repeat(11) { registration.findViewById<View>(R.id.title).performClick() } // the phone field takes an e-mail
        registration.findViewById<EditText>(R.id.phone_input).setText("ann@mail.example")
        registration.findViewById<EditText>(R.id.name_input).setText("Ann")
        registration.findViewById<CheckBox>(R.id.checkBox_terms).isChecked = true
        // Unticked here, and checked at the end through the device's kAnalyticsTracksEnabled
        // value.
        registration.findViewById<CheckBox>(R.id.checkBox_analytics).isChecked = false
        registration.findViewById<View>(R.id.main_button).performClick()

        val verification = reaches(VerificationFragment::class.java).requireView()
        val code = verification.findViewById<EditText>(R.id.code_input)
        Seed.until(services) { code.isShown }
        // The test expects this code to be refused, which brings up `wrong_code_btn`.
        code.setText("000000")
        Seed.until(services) { verification.findViewById<View>(R.id.wrong_code_btn).isShown }
        // The button brings the code field back for another try.
        verification.findViewById<View>(R.id.wrong_code_btn).performClick()
        // The code held by the device's routes is accepted and moves on to the calendar step.
        code.setText(device.routes.verificationCode)

        click(reaches(CalendarPermissionFragment::class.java))
        allow()
        click(reaches(ContactsPermissionFragment::class.java))
        allow()
        click(reaches(BackupAndRestoreFragment::class.java)) // location was allowed at the start
        // `nextStartedActivity` removes each intent it returns, so this loop consumes launches
        // until it meets MeActivity.
        Seed.until(services) { shadowOf(onboarding).nextStartedActivity?.component?.className == MeActivity::class.java.name }
        assertNotEquals(MeActivity::class.java.name, shadowOf(onboarding).nextStartedActivity?.component?.className) // once

        // Verification must leave the device registered and authenticated.
        assertEquals("registered_authenticated", device.routes.registrationStatus)
        Seed.until(services) { device.configValues["kBackupUserData"] == "true" } // daily backups on
        Seed.until(services) { device.configValues["kAnalyticsTracksEnabled"] == "false" } // usage data unticked
        // The stored flag that the second launch below depends on.
        assertTrue(OnboardingLogic.isOnboardingPassed())
        val second = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // A fresh OnboardingActivity goes straight to MeActivity without showing any step.
        assertEquals(MeActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}
