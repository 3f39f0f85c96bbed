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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HandshakeManagerTest {
    private var status = "registered_authenticated"
    private var pnrVersion = "1.4.0"
    private var acceptedEula: String? = null
    private val device = FakeInvoker { request ->
        when (request.path) {
            "/handshake" -> """{"is_wifi_connected":true,"eula":{"url_string":"https://eula.example/2","version":"2","accepted":false},
                "pk_value":"key-1","api_version":"39.1.0","intents":[{"name":"PNR","version":"$pnrVersion"}],
                "registration_status":{"email":"a***@b.example","status":"$status"}}"""
            "/user/register" -> "\"sent\""
            "/user/confirm" -> if (request.params["code"] == "123456") """{"result":"success"}""" else """{"result":"wrong_key"}"""
            "/user/acceptedEula" -> { acceptedEula = request.params["version"]; "\"ok\"" }
            else -> null
        }
    }
    private var wifi: Boolean? = null

    @Before
    fun setUp() {
        NWManager.getInstance().init(true, device)
        PNRLogic.getInstance().init(true, device)
        HandshakeManager.getInstance().init("39.0.0", listOf(PNRLogic.getInstance().intent))
        RegistrationManager.instance.setAppReadyToSendVerificationCode(null)
    }

    private fun handshake(): ConnectionResult {
        HandshakeManager.getInstance().doHandshake("phone-1", null) { wifi = it }
        return HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst()
    }

    @Test
    fun handshakeRoutesRegistrationStatus() {
        assertEquals(ConnectionResult.success, handshake())
        assertEquals(true, wifi)
        assertEquals("key-1", HandshakeManager.getInstance().pkReceivedEvent.blockingFirst())
        assertEquals(mapOf("mac_address" to "phone-1", "public_key" to ""), device.requests.last().params)

        status = "unregistered_unauthenticated"
        assertEquals(ConnectionResult.needsEmail, handshake())

        status = "registered_unauthenticated"
        assertEquals(ConnectionResult.needsVerification, handshake())
        // the code is sent again to the address the device holds
        assertEquals(FakeInvoker.Request("/user/register", "POST", emptyMap()), device.requests.last())
        assertEquals("a***@b.example", HandshakeManager.getInstance().emailRegisteredEmail)

        pnrVersion = "2.0.0"
        val upgrade = handshake() as ConnectionResult.needsUpgrade
        assertEquals("PNR", upgrade.apiName)
        assertEquals(ApiMismatchType.phoneNeedsUpgrade, upgrade.mismatchType)
    }

    @Test
    fun verificationCodeIsCheckedByTheDevice() {
        HandshakeManager.getInstance().register("a@b.example")
        assertEquals("a@b.example", device.requests.last().params["email"])
        assertEquals(ConnectionResult.needsVerification, HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst())

        HandshakeManager.getInstance().confirm("000000")
        assertEquals(ConnectionResult.wrongKey, HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst())
        HandshakeManager.getInstance().confirm("123456")
        assertEquals(ConnectionResult.success, HandshakeManager.getInstance().onConnectionResultEvent.blockingFirst())
    }

    @Test
    fun receivedEulaIsAccepted() {
        handshake()
        val eula = HandshakeManager.getInstance().onEulaReceivedEvent.blockingFirst()
        assertEquals(false, eula.accepted)
        var answered = false
        NWManager.api.userAcceptedEulaPost(eula.version, Response.Listener { answered = true }, Response.ErrorListener { })
        assertTrue(answered)
        assertEquals("2", acceptedEula)
    }

    @Test
    fun failedHandshakeIsAnError() {
        device.answer = { null }
        assertTrue(handshake() is ConnectionResult.error)
        device.answer = { "{not json" }
        assertTrue(handshake() is ConnectionResult.error)
    }
}
