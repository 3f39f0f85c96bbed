package com.zaldevio

import com.android.volley.Response
import com.jalmetia.logic_common.PNRLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.DeviceApiRoutes

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HandshakeManagerTest {
    private val invoker = FakeInvoker()
    private val device = invoker.device
    private var wifi: Boolean? = null

    @Before
    fun setUp() {
        NWManager.getInstance().init(true, invoker)
        PNRLogic.getInstance().init(true, invoker)
        HandshakeManager.getInstance().init("39.2.0", listOf(PNRLogic.getInstance().intent))
        RegistrationManager.instance.setAppReadyToSendVerificationCode(null)
    }

    private fun handshake(): ConnectionResult {
        // wifi records the callback's Boolean and stays as it was if the handshake never calls it.
        HandshakeManager.getInstance().doHandshake("phone-1", null) { wifi = it }
        return HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst()
    }

    private val lastResult get() = HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst()

    @Test
    fun handshakeRoutesRegistrationStatus() {
        assertEquals(ConnectionResult.needsEmail, handshake())
        assertEquals(false, wifi)
        assertEquals(mapOf("mac_address" to "phone-1", "public_key" to ""), invoker.requests.last().params)

        device.email = "ann@mail.example"
        device.registrationStatus = "registered_unauthenticated"
        assertEquals(ConnectionResult.needsVerification, handshake())
        // the code is sent again to the address the device holds
        assertEquals(FakeInvoker.Request("/user/register", "POST", emptyMap()), invoker.requests.last())
        // codesSent counts codes the device sent, so 1 shows this handshake asked for exactly one.
        assertEquals(1, device.codesSent)
        assertEquals("a**@mail.example", HandshakeManager.getInstance().emailRegisteredEmail)

        device.registrationStatus = "registered_authenticated"
        device.knownNetworks.add("Home")
        // With a network in knownNetworks the callback receives true, and the device's public key
        // is emitted on pkReceivedEvent.
        assertEquals(ConnectionResult.success, handshake())
        assertEquals(true, wifi)
        assertEquals(device.pkValue, HandshakeManager.getInstance().pkReceivedEvent.blockingFirst())

        device.intents["PNR"] = "2.0.0"
        // The device's PNR intent at "2.0.0" differs from the phone's, giving needsUpgrade; the
        // cast throws if any other result comes.
        val upgrade = handshake() as ConnectionResult.needsUpgrade
        assertEquals("PNR", upgrade.apiName)
        assertEquals(ApiMismatchType.phoneNeedsUpgrade, upgrade.mismatchType)
    }

    @Test
    fun verificationCodeIsCheckedByTheDevice() {
        HandshakeManager.getInstance().register("ann@mail.example")
        assertEquals("ann@mail.example", device.email)
        // register alone, without a handshake, leaves needsVerification as the latest result.
        assertEquals(ConnectionResult.needsVerification, lastResult)

        // A code other than the device's gives wrongKey; the device's own code then gives success,
        // and a fresh handshake agrees.
        HandshakeManager.getInstance().confirm("000000")
        assertEquals(ConnectionResult.wrongKey, lastResult)
        HandshakeManager.getInstance().confirm(device.verificationCode)
        assertEquals(ConnectionResult.success, lastResult)
        assertEquals(ConnectionResult.success, handshake())
    }

    @Test
    fun receivedEulaIsAccepted() {
        handshake()
        val eula = HandshakeManager.getInstance().onEulaReceivedEvent.blockingFirst()
        assertEquals(false, eula.accepted)
        var answered = false
        // Accepting the version the device sent is answered at once, and the next handshake
        // reports the EULA as accepted.
        NWManager.api.userAcceptedEulaPost(eula.version, Response.Listener { answered = true }, Response.ErrorListener { })
        assertTrue(answered)
        handshake()
        assertEquals(true, HandshakeManager.getInstance().onEulaReceivedEvent.blockingFirst().accepted)
    }

    @Test
    fun failedHandshakeIsAnError() {
        // Both a missing answer and a 200 answer whose body is not JSON end as
        // ConnectionResult.error.
        invoker.answer = { null }
        assertTrue(handshake() is ConnectionResult.error)
        invoker.answer = { DeviceApiRoutes.Answer("200", "{not json") }
        assertTrue(handshake() is ConnectionResult.error)
    }
}
