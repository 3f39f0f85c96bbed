package com.jalmetia.ble

import com.android.volley.Response
import com.android.volley.VolleyError
import com.jalmetia.ble.invoker.BleInvoker
import com.rest.api.DefaultApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @After
    fun stopDevice() = device.stop()

    @Test
    fun appConnectsToTheDeviceAndItsRequestGetsTheAnswer() {
        device.serialNumber = "SN-42"
        BleManager.createInstance(app, BleConfig.createDefault()) // as BleInitContentProvider does
        BleInvoker.getInstance().init()
        org.robolectric.shadows.ShadowLog.stream = System.out
        com.syroza.logger.use(com.syroza.ConsoleLogger())
        BleManager.getInstance().connectionDetails.subscribe { println("DBG state " + it) }
        BleManager.getInstance().userAskingToConnect()
        assertTrue(services.runUntil(15000) { BleManager.getInstance().isConnected })
        assertTrue(device.timeSet!!.contains("#")) // the connection set the device's time

        var answer: String? = null
        val errors = mutableListOf<VolleyError>()
        DefaultApi(BleInvoker.getInstance()).systemGetARMSeiralNumberGet(Response.Listener { answer = it }, Response.ErrorListener { errors.add(it) })
        assertTrue(services.runUntil(10000) { answer != null || errors.isNotEmpty() })
        assertEquals(listOf<VolleyError>(), errors)
        assertEquals("SN-42", answer)
    }
}
