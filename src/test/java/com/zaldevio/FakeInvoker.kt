package com.zaldevio

import com.android.volley.Response
import com.android.volley.VolleyError
import com.interfaces.ControlEventListener
import com.interfaces.Invoker
import com.interfaces.helpers.ControlResponseOrEvent
import com.interfaces.helpers.Pair
import io.reactivex.Observable

/**
 * Test invoker: answers each request at once with what `answer` returns for it (an error when it
 * returns null), records the requests, and can push events to the listeners.
 */
class FakeInvoker(var answer: (Request) -> String?) : Invoker {
    data class Request(val path: String, val method: String, val params: Map<String, String>)

    val requests = mutableListOf<Request>()
    private val listeners = mutableListOf<ControlEventListener>()

    override fun addEventListener(eventListener: ControlEventListener) {
        listeners.add(eventListener)
    }

    override fun getIsReady() = true

    override fun getIsReadyRx(): Observable<Boolean> = Observable.just(true)

    override fun invokeAPI(baseUrl: String?, path: String, method: String, queryParams: List<Pair>, body: Any?,
                           headerParams: Map<String, String>?, formParams: Map<String, String>?, acceptHeader: String?,
                           contentTypes: Array<String>?, successListener: Response.Listener<String>,
                           errorListener: Response.ErrorListener) {
        val request = Request(path, method, queryParams.associate { it.name to it.value })
        requests.add(request)
        val json = answer(request)
        if (json != null) successListener.onResponse(json) else errorListener.onErrorResponse(VolleyError("no answer to $path"))
    }

    fun push(className: String, json: String) {
        val event = ControlResponseOrEvent()
        event.className = className
        event.json = json
        listeners.forEach { it.onPushEvent(event) }
    }

    override fun cancelImageRequest(imageTaskId: String?) {}

    override fun cancelDynamicMenuRequest() {}
}
