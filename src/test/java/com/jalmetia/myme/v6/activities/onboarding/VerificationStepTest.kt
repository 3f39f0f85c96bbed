/*
 * Sets up the device-side managers with one FakeInvoker and registers an address, so the handshake
 * reports `needsVerification`. It then shows VerificationFragment alone in a FragmentActivity. A
 * refused code hides the input and shows the retry button, the retry button restores the input,
 * and the fake device's own code makes `nextScreen` emit 1. The main looper is idled after each
 * text change so the fragment's reaction is processed before the checks.
 */
package com.jalmetia.myme.v6.activities.onboarding

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jalmetia.logic_common.PNRLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.onboarding.verification.VerificationFragment
import com.zaldevio.ConnectionResult
import com.zaldevio.FakeInvoker
import com.zaldevio.HandshakeManager
import com.zaldevio.NWManager
import com.zaldevio.RegistrationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VerificationStepTest {

    @Test
    fun wrongCodeIsRefusedAndTheRightOneMovesOn() {
        // One invoker shared by both managers, so they work against the same fake device, whose
        // code is read back below.
        val invoker = FakeInvoker()
        NWManager.getInstance().init(true, invoker)
        PNRLogic.getInstance().init(true, invoker)
        HandshakeManager.getInstance().init("39.2.0", listOf(PNRLogic.getInstance().intent))
        RegistrationManager.instance.setAppReadyToSendVerificationCode(null)
        HandshakeManager.getInstance().register("ann@mail.example")
        // `blockingFirst` waits for the first connection result, which must be `needsVerification`
        // before the screen is shown.
        assertEquals(ConnectionResult.needsVerification, HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst())

        val steps = OnboardingRxEvents.instance.nextScreen.test()
        val verification = VerificationFragment.newInstance(true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, verification).commitNow()
        // Lets work the fragment posted while starting run before its views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val codeInput = verification.requireView().findViewById<EditText>(R.id.code_input)
        val wrongCode = verification.requireView().findViewById<TextView>(R.id.wrong_code_btn)

        codeInput.setText("000000")
        shadowOf(Looper.getMainLooper()).idle()
        // After the refused code the input is GONE, the retry button is VISIBLE, and no step
        // change was emitted.
        assertEquals(View.GONE, codeInput.visibility)
        assertEquals(View.VISIBLE, wrongCode.visibility)
        steps.assertNoValues()

        wrongCode.performClick()
        // Clicking retry brings the input back without idling.
        assertEquals(View.VISIBLE, codeInput.visibility)
        codeInput.setText(invoker.device.verificationCode)
        shadowOf(Looper.getMainLooper()).idle()
        // One emission of 1, so the step moved on exactly once.
        steps.assertValues(1)
    }
}
