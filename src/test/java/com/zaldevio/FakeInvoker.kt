package com.zaldevio

import com.android.volley.Response
import com.android.volley.VolleyError
import com.interfaces.ControlEventListener
import com.interfaces.Invoker
import com.interfaces.helpers.ControlResponseOrEvent
import com.interfaces.helpers.Pair
import io.reactivex.Observable
import standin.DeviceApiRoutes

/**
 * Test invoker in place of the BLE transport: hands each request to the device stand-in's routes
 * (or to `answer`, when a test replaces it), answers at once, records the requests, and passes the
 * stand-in's pushed events to the listeners.
 */
class FakeInvoker : Invoker {
    data class Request(val path: String, val method: String, val params: Map<String, String>)

    val device = DeviceApiRoutes { eventName, json -> push(eventName, json) }
    /**
     * Tests replace answer to fake failures: returning null gives a plain VolleyError, while any
     * Answer is routed by its status.
     */
    var answer: (Request) -> DeviceApiRoutes.Answer? = { device.answer(it.path, it.method, it.params) }
    val requests = mutableListOf<Request>()
    private val listeners = mutableListOf<ControlEventListener>()

    override fun addEventListener(eventListener: ControlEventListener) {
        listeners.add(eventListener)
    }

    /**
     * Always reports ready, so callers never wait for a connection.
     */
    override fun getIsReady() = true

    override fun getIsReadyRx(): Observable<Boolean> = Observable.just(true)

    override fun invokeAPI(baseUrl: String?, path: String, method: String, queryParams: List<Pair>, body: Any?,
                           headerParams: Map<String, String>?, formParams: Map<String, String>?, acceptHeader: String?,
                           contentTypes: Array<String>?, successListener: Response.Listener<String>,
                           errorListener: Response.ErrorListener) {
        // Query parameters become a map, and with duplicate names associate keeps the last value;
        // the body, headers and form parameters are not recorded.
        val request = Request(path, method, queryParams.associate { it.name to it.value })
        requests.add(request)
        val answer = answer(request)
        when {
            answer == null -> errorListener.onErrorResponse(VolleyError("no answer to $path"))
            // Only the exact status "200" counts as success: "201" or "404" both go to
            // errorListener, wrapped in MyMeServerError with the status and JSON so tests can read
            // them.
            answer.status == "200" -> successListener.onResponse(answer.json)
            else -> errorListener.onErrorResponse(Invoker.MyMeServerError(ControlResponseOrEvent().apply {
                status = answer.status
                json = answer.json
            }))
        }
    }

    private fun push(className: String, json: String) {
        val event = ControlResponseOrEvent()
        event.className = className
        event.json = json
        listeners.forEach { it.onPushEvent(event) }
    }

    override fun cancelImageRequest(imageTaskId: String?) {}

    override fun cancelDynamicMenuRequest() {}
}
