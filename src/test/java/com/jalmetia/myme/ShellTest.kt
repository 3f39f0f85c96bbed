/*
 * Checks the app's shell under Robolectric. Each test marks onboarding, builds an activity or
 * starts the device, then waits until the application has started a given activity. The opens
 * helper moves every queued activity start into started, so a start found in one wait is still
 * seen by later waits in the same test. Waits go through StartedServices.runUntil and idle the
 * main looper in 20 ms steps between checks.
 */
package com.jalmetia.myme

import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.jalmetia.ble.BleManager
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.myme.infrastructure.activities.LoggingActivity
import com.jalmetia.myme.v6.activities.me.MeActivity
import com.jalmetia.myme.v6.activities.onboarding.OnboardingActivity
import com.jalmetia.myme.v6.activities.ongoingEvents.RegistrationVerificationActivity
import com.syroza.logger
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DeviceStandIn
import standin.StartedServices
import start.PhoneRunner
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(PhoneRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)
    /**
     * Started only in the registration test; stopDevice still runs after every test.
     */
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:01")
    /**
     * Class names of every activity the application has started so far in this test. The list
     * outlives each call to opens, so an earlier start is never lost.
     */
    private val started = mutableListOf<String>()

    @After
    fun stopDevice() = device.stop()

    /** Runs the app until it has started an activity of the given class. */
    private fun opens(cls: Class<*>, ms: Long = 30000) = services.runUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // nextStartedActivity removes the intent it returns, so generateSequence ends at the first
        // null. component!! expects each start to name an explicit class.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { started.add(it.component!!.className) }
        started.contains(cls.name)
    }

    @Test
    fun launcherGoesStraightToMeOnceOnboardingHasPassed() {
        // Set before the launcher is built. The 2000 ms limit then checks that it forwards to Me
        // without waiting on any device.
        OnboardingLogic.setOnboardingPassed()
        Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        assertTrue(opens(MeActivity::class.java, 2000))
    }

    @Test
    fun deviceWithoutRegistrationAfterOnboardingOpensRegistration() {
        OnboardingLogic.setOnboardingPassed()
        device.start()
        Robolectric.buildActivity(MeActivity::class.java).setup() // the app is in the foreground
        // device.routes is left as it is, so the device reports its default registration status.
        // The test expects that status to lead to the registration screen.
        BleManager.getInstance().userAskingToConnect()
        assertTrue(opens(RegistrationVerificationActivity::class.java))
    }

    @Test
    fun resetClearsThePeopleAndReopensOnboarding() {
        OnboardingLogic.setOnboardingPassed()
        // The contact is committed before reset, and the commit callback is awaited for up to 10
        // s, so reset has stored data to clear.
        val latch = CountDownLatch(1)
        JalmetiaDatabase.session().apply {
            insert(db.faces.addressBook, "a", NewInstances.myMeContact("a", name = "Ann"))
        }.commit { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))

        // done is set only from the reset's callback, which may run later, so runUntil polls it
        // for up to 10 s.
        var done = false
        (app as MyMeApplication).reset(true, Runnable { done = true })

        assertTrue(services.runUntil(10000) { done })
        // Both the stored contact and the onboarding flag must be gone after reset.
        assertNull(db.faces.addressBook["a"])
        assertFalse(OnboardingLogic.isOnboardingPassed())
        assertTrue(opens(OnboardingActivity::class.java, 1000))
    }

    @Test
    fun drawerLogEntryOpensTheLogStream() {
        val me = Robolectric.buildActivity(MeActivity::class.java).setup().get()
        // Fires the drawer item through its menu, without opening the drawer.
        me.findViewById<NavigationView>(R.id.drawer_navigation).menu.performIdentifierAction(R.id.nav_debug_log, 0)
        assertTrue(opens(LoggingActivity::class.java, 1000))

        // Built directly with an explicit intent, because the start recorded by opens is only a
        // request.
        val log = Robolectric.buildActivity(LoggingActivity::class.java, Intent(app, LoggingActivity::class.java)).setup().visible().get()
        logger.info("shown in the log stream")
        logger.warning("warned in the log stream")
        val list = log.findViewById<RecyclerView>(R.id.logging_recycler)
        // rows laid out on screen, under the level checkboxes, all ticked
        val shown = { text: String -> Seed.layout(log.window.decorView); Seed.find(list, text) != null }
        Seed.until(services) { shown("shown in the log stream") && shown("warned in the log stream") }
        val boxes = listOf(R.id.logging_checkbox_debug, R.id.logging_checkbox_error, R.id.logging_checkbox_info,
            R.id.logging_checkbox_verbose, R.id.logging_checkbox_warning).map { log.findViewById<CheckBox>(it) }
        // The height check proves the boxes were actually laid out, not only present in the tree.
        assertTrue(boxes.all { it.isShown && it.height > 0 && it.isChecked })
        // unticking a level hides its rows
        log.findViewById<CheckBox>(R.id.logging_checkbox_info).performClick()
        assertFalse(shown("shown in the log stream"))
        assertTrue(shown("warned in the log stream"))
        // search keeps only the rows holding the text
        (log.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery("warned in the", false)
        // After layout, a child count of 1 means only the warning row is bound.
        assertTrue(shown("warned in the log stream") && list.childCount == 1)
    }
}
