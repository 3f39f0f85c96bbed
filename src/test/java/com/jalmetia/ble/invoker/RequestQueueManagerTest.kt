/*
 * Drives RequestQueueManager directly, feeding it device answers built the way the control
 * characteristic carries them. The queue keeps one request on the wire at a time: add runs a
 * request's send Runnable only when nothing is waiting. An answer whose Token header names the
 * waiting request goes to that request's listeners and lets the next one out. A request left
 * unanswered past its timeout fails with TimeoutError and frees the queue. An API call made while
 * no device is connected fails before the call returns.
 */
package com.jalmetia.ble.invoker

import com.android.volley.Response
import com.android.volley.VolleyError
import com.interfaces.Invoker
import com.interfaces.helpers.ControlResponseOrEvent
import com.jalmetia.ble.BleConfig
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.invoker.ApiRx.RequestQueueType
import com.jalmetia.ble.parser.BlePacketsParser
import com.rest.api.DefaultApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class RequestQueueManagerTest {
    private val controlChannel = BleConfig.createDefault().controlChannel.characteristicUUID

    /** The device's answer as the control characteristic carries it: header byte, total size, gzip'd text. */
    private fun parseDeviceAnswer(text: String): ControlResponseOrEvent {
        val gzip = BlePacketsParser.compress(text)
        // The zero byte comes first, then a little-endian total length that counts the five header
        // bytes, then the gzip'd body. For example, a 20-byte gzip gives a 25-byte array whose
        // length field reads 25.
        val bytes = ByteBuffer.allocate(gzip.size + 5).order(ByteOrder.LITTLE_ENDIAN).put(0).putInt(gzip.size + 5).put(gzip).array()
        val packet = BlePacketsParser.findOrCreatePacket(controlChannel)
        BlePacketsParser.parseControlRequest(bytes, packet)
        return BlePacketsParser.parseResponseOrEventFromString(BlePacketsParser.parseRequest(packet))
    }

    @Test
    fun answersGoToTheSentRequestsListenersInTurn() {
        val liveData = QueueLiveData()
        // The queue and its liveData refer to each other, so the queue is set on liveData right
        // after it is built.
        val queue = RequestQueueManager(QueueHistory(), liveData, RequestQueueType.REGULAR_Q, RequestQueueManager.DataSource { true }, RequestQueueManager.TimeoutListener { })
        liveData.regularQueue = queue
        val answers = mutableListOf<String>()
        val errors = mutableListOf<VolleyError>()
        val listeners = BleInvoker.getInstance().Listeners(Response.Listener { answers.add(it) }, Response.ErrorListener { errors.add(it) })
        val info = ARMRequest("/api/v1", "/system/info", "GET", emptyList(), null, HashMap(), HashMap(), "JSON", null)
        val reset = ARMRequest("/api/v1", "/system/factoryReset", "PUT", emptyList(), null, HashMap(), HashMap(), "JSON", null)
        val sent = mutableListOf<String>()

        // Both requests share one pair of listeners, so the order of answers and errors shows
        // which request each belongs to.
        queue.add(info, listeners, Runnable { sent.add(info.path) }, null, null, 120)
        queue.add(reset, listeners, Runnable { sent.add(reset.path) }, null, null, 120)
        assertEquals(listOf("/system/info"), sent) // one request on the wire at a time

        // The answer echoes info.token in its Token header, which is how the queue matches it to
        // info. Its JSON body goes to the success listener, and the reset is then sent.
        queue.informResponse(parseDeviceAnswer("200\r\nToken: ${info.token}\r\nContent-Type: application/json\r\n\r\n{\"version\":\"1.2\"}"))
        assertEquals(listOf("{\"version\":\"1.2\"}"), answers)
        assertEquals(listOf("/system/info", "/system/factoryReset"), sent)

        // A 500 status goes to the error listener as MyMeServerError, and the success list stays
        // at one entry.
        queue.informResponse(parseDeviceAnswer("500\r\nToken: ${reset.token}\r\n\r\n{}"))
        assertEquals(1, answers.size)
        assertTrue(errors.single() is Invoker.MyMeServerError)
    }

    @Test
    fun answerLongerThanOneReadOfThePacketKeepsItsNonAsciiText() {
        val contacts = (0 until 100).joinToString(",", "[", "]") { "{\"name\":\"נועה לוי $it\"}" }
        // The names use multibyte UTF-8 characters, and the whole text must come back unchanged as
        // json.
        assertEquals(contacts, parseDeviceAnswer("200\r\nToken: t1\r\nContent-Type: application/json\r\n\r\n$contacts").json)
    }

    @Test
    fun requestWithNoAnswerTimesOutToItsErrorListenerAndTheNextOneIsSent() {
        val liveData = QueueLiveData()
        val queue = RequestQueueManager(QueueHistory(), liveData, RequestQueueType.REGULAR_Q, RequestQueueManager.DataSource { true }, RequestQueueManager.TimeoutListener { })
        liveData.regularQueue = queue
        val infoSent = CountDownLatch(1)
        val errors = mutableListOf<VolleyError>()
        val listeners = BleInvoker.getInstance().Listeners(Response.Listener { }, Response.ErrorListener { errors.add(it) })
        val sent = mutableListOf<String>()
        // The ping's timeout is 1 against 120 for info, so the ping expires well inside the
        // latch's five-second wait.
        queue.add(ARMRequest("/api/v1", "/system/ping", "GET", emptyList(), null, HashMap(), HashMap(), "JSON", null), listeners, Runnable { sent.add("ping") }, null, null, 1)
        queue.add(ARMRequest("/api/v1", "/system/info", "GET", emptyList(), null, HashMap(), HashMap(), "JSON", null), listeners, Runnable { sent.add("info"); infoSent.countDown() }, null, null, 120)

        assertTrue(infoSent.await(5, TimeUnit.SECONDS)) // sent once the ping had its timeout
        assertTrue(errors.single() is Invoker.TimeoutError)
        assertEquals(listOf("ping", "info"), sent)
    }

    @Test
    fun apiCallWhileTheDeviceIsNotConnectedEndsInTheErrorListener() {
        // Another test may already have made the instance, so it is created only when missing. No
        // connect is ever asked for.
        if (BleManager.getInstance() == null) BleManager.createInstance(RuntimeEnvironment.getApplication(), BleConfig.createDefault())
        val errors = mutableListOf<VolleyError>()
        DefaultApi(BleInvoker.getInstance()).configGetConfigGet(Response.Listener { }, Response.ErrorListener { errors.add(it) })
        // Checked straight after the call with no waiting, so the error must arrive before
        // configGetConfigGet returns.
        assertTrue(errors.single() is Invoker.ARMNotConnectedError)
    }
}
