/*
 * Runs the app's BLE stack against DeviceStandIn at a fixed address and sends REST calls through
 * DefaultApi over BleInvoker. Each test first creates BleManager, initialises BleInvoker and asks
 * to connect, in that order. Every wait goes through services.runUntil, which must report its
 * condition met within the given limit. The second test has the device keep quiet on one request
 * and then drops the link, so that request can only end in the error listener.
 */
package com.jalmetia.ble

import com.android.volley.Response
import com.android.volley.VolleyError
import com.interfaces.Invoker.ARMNotConnectedError
import com.jalmetia.ble.invoker.BleInvoker
import com.rest.api.DefaultApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.DeviceStandIn
import standin.StartedServices

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BleConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:01").start()
    private val services = StartedServices(app)
    private var answer: String? = null
    private val errors = mutableListOf<VolleyError>()

    @Before
    fun connect() {
        BleManager.createInstance(app, BleConfig.createDefault()) // as BleInitContentProvider does
        BleInvoker.getInstance().init()
        BleManager.getInstance().userAskingToConnect()
        // Connecting does not finish inside the call, so the test waits for isConnected and fails
        // if it never comes.
        assertTrue(services.runUntil(15000) { BleManager.getInstance().isConnected })
    }

    @After
    fun stopDevice() = device.stop()

    private fun askSerialNumber() =
        DefaultApi(BleInvoker.getInstance()).systemGetARMSeiralNumberGet(Response.Listener { answer = it }, Response.ErrorListener { errors.add(it) })

    @Test
    fun appConnectsToTheDeviceAndItsRequestGetsTheAnswer() {
        device.serialNumber = "SN-42"
        assertTrue(device.timeSet!!.contains("#")) // the connection set the device's time with its zone

        askSerialNumber()
        assertTrue(services.runUntil(10000) { answer != null || errors.isNotEmpty() })
        // Compared before the answer, so a failed call shows its error instead of a null answer.
        assertEquals(listOf<VolleyError>(), errors)
        assertEquals("SN-42", answer)
    }

    @Test
    fun requestLeftUnansweredWhenTheDeviceDropsEndsInTheErrorListener() {
        // The device takes this request but never answers it.
        device.silent.add("GET /system/getARMSeiralNumber")
        askSerialNumber()
        // Waiting until the device has received the request makes sure it was on the wire when the
        // link drops.
        assertTrue(services.runUntil(10000) { device.received.isNotEmpty() })
        device.disconnect()

        assertTrue(services.runUntil(10000) { errors.isNotEmpty() })
        // single() also fails on zero or several errors, so the unanswered request ends exactly
        // once.
        assertTrue(errors.single() is ARMNotConnectedError)
        assertEquals(null, answer)
    }
}
