package com.lib_wifi

import com.android.volley.Response
import com.zaldevio.FakeInvoker
import com.zennotor.model.ARMWifiScanResultEvent
import com.zennotor.model.ARMWifiState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NWManagerTest {
    @Test
    fun wifiStateScanAndConnect() {
        val device = FakeInvoker { request ->
            when (request.path) {
                "/wifi/getState" -> """{"ssid":"Home","state":"connected","ip_address":"10.0.0.2"}"""
                "/wifi/scan", "/wifi/connect" -> "\"ok\""
                else -> null
            }
        }
        NWManager.getInstance().init(true, device)
        val events = mutableListOf<Any?>()
        NWManager.getInstance().registerNotifyObserver(Observer { _, event -> events.add(event) })
        val api = NWManager.getInstance().api

        var state: ARMWifiState? = null
        api.wifiGetStateGet(Response.Listener { state = it }, Response.ErrorListener { })
        assertEquals(ARMWifiState.StateEnum.connected, state!!.state)
        assertEquals("Home", state!!.ssid)

        api.wifiScanPut(Response.Listener { }, Response.ErrorListener { })
        device.push("ARMWifiScanResultEvent", """{"results":[{"ssid":"Home","encryption":"supported_encryption","strength":70,"is_known":true},{"ssid":"Cafe","encryption":"not_encrypted","strength":40,"is_known":false}]}""")
        // events of other APIs are not for the wifi observers
        device.push("ARMPersonInFrontOfYouEvent", "{}")
        assertEquals(listOf("Home", "Cafe"), (events.single() as ARMWifiScanResultEvent).results.map { it.ssid })

        var joined = false
        api.wifiConnectPut("Cafe", "secret", Response.Listener { joined = true }, Response.ErrorListener { })
        assertEquals(true, joined)
        assertEquals(FakeInvoker.Request("/wifi/connect", "PUT", mapOf("ssid" to "Cafe", "password" to "secret")), device.requests.last())
    }
}
