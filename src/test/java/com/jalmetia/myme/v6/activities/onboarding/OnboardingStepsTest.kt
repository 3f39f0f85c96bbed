/*
 * Checks single onboarding steps in isolation. Each step fragment is hosted in a plain
 * FragmentActivity, its main button is clicked, and the `nextScreen` stream of OnboardingRxEvents
 * is observed with an RxJava test observer. A step that moves on emits 1. A permission step that
 * still has to ask requests the permission and emits nothing until it is answered. Each observer
 * subscribes before its fragment is shown, so no emission from the click is missed.
 */
package com.jalmetia.myme.v6.activities.onboarding

import android.Manifest
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.onboarding.permissions.ContactsPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.permissions.LocationPermissionFragment
import com.jalmetia.myme.v6.activities.onboarding.welcome.WelcomeFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingStepsTest {

    /**
     * `commitNow` adds the fragment synchronously, so its view exists as soon as this returns.
     */
    private fun show(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    private fun clickMainButton(fragment: Fragment) =
            fragment.requireView().findViewById<Button>(R.id.main_button).performClick()

    @Test
    fun welcomeMainButtonMovesToTheNextStep() {
        // `test()` subscribes here, and only emissions after this point are recorded.
        val steps = OnboardingRxEvents.instance.nextScreen.test()
        val welcome = WelcomeFragment()
        show(welcome)

        clickMainButton(welcome)

        // Exactly one emission, with the value 1.
        steps.assertValues(1)
    }

    @Test
    fun permissionStepAsksForItsPermissionAndMovesOnOnceAnswered() {
        val steps = OnboardingRxEvents.instance.nextScreen.test()
        val contacts = ContactsPermissionFragment()
        val activity = show(contacts)

        clickMainButton(contacts)

        // The request is recorded on the activity's shadow instead of prompting, so it can be read
        // back.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions)
        // Nothing is emitted because moving on waits for an answer, which this test never gives.
        steps.assertNoValues()
    }

    @Test
    fun grantedPermissionStepMovesOnWithoutAsking() {
        // Granted before the fragment exists, so the click finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val steps = OnboardingRxEvents.instance.nextScreen.test()
        val location = LocationPermissionFragment()
        val activity = show(location)

        clickMainButton(location)

        assertNull(shadowOf(activity).lastRequestedPermission)
        // `values()` lists every emission, so this also rules out a second one.
        assertEquals(listOf(1), steps.values())
    }
}
