package com.lib_wifi

import com.android.volley.Response
import com.android.volley.VolleyError
import com.interfaces.Invoker
import com.zaldevio.FakeInvoker
import com.zennotor.model.ARMWifiScanResultEvent
import com.zennotor.model.ARMWifiState
import com.zennotor.model.ARMWifiStateChangedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.DeviceApiRoutes
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NWManagerTest {
    @Test
    fun scanListsTheNetworksAndConnectJoinsOne() {
        val invoker = FakeInvoker()
        // Home takes the password "secret", which the connect calls below try; Cafe's password is
        // null.
        invoker.device.networksInRange["Home"] = DeviceApiRoutes.Network("Home", "secret", 70)
        invoker.device.networksInRange["Cafe"] = DeviceApiRoutes.Network("Cafe", null, 40)
        NWManager.getInstance().init(true, invoker)
        val events = mutableListOf<Any?>()
        NWManager.getInstance().registerNotifyObserver(Observer { _, event -> events.add(event) })
        val api = NWManager.getInstance().api

        // scanning while the device's WiFi is off is refused with the error WifiRx looks for
        var error: VolleyError? = null
        api.wifiScanPut(Response.Listener { }, Response.ErrorListener { error = it })
        // The cast fails unless the device answered with a non-200 status, which FakeInvoker wraps
        // in MyMeServerError.
        assertTrue((error as Invoker.MyMeServerError).result.json.contains("ARMErrorWifiAlreadyDisabled"))

        api.wifiEnablePut(Response.Listener { }, Response.ErrorListener { })
        api.wifiScanPut(Response.Listener { }, Response.ErrorListener { })
        // single() also proves that enabling WiFi pushed no event before the scan result.
        assertEquals(listOf("Home", "Cafe"), (events.single() as ARMWifiScanResultEvent).results.map { it.ssid })

        api.wifiConnectPut("Home", "wrong", Response.Listener { }, Response.ErrorListener { error = it })
        // error still holds the scan's error unless this call fails, so the status "400" is what
        // shows the wrong password was refused.
        assertEquals("400", (error as Invoker.MyMeServerError).result.status)
        api.wifiConnectPut("Home", "secret", Response.Listener { }, Response.ErrorListener { })
        assertEquals("Home", (events.last() as ARMWifiStateChangedEvent).value.ssid)

        var state: ARMWifiState? = null
        api.wifiGetStateGet(Response.Listener { state = it }, Response.ErrorListener { })
        // state!! throws if the state call went to the error listener instead.
        assertEquals(ARMWifiState.StateEnum.connected, state!!.state)
        assertEquals("Home", state!!.ssid)
    }
}
