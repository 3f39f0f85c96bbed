/*
 * Listens for server push events and publishes the document name of each sync event on an Rx
 * stream, so subscribers learn which document the server reports. The consumer registers itself
 * with the Invoker when it is built. Events of other classes, and events without JSON or a
 * document name, are dropped.
 */
package com.jalmetia.db.server

import com.google.gson.annotations.SerializedName
import com.interfaces.ControlEventListener
import com.interfaces.Invoker
import com.interfaces.helpers.ControlResponseOrEvent
import com.jalmetia.db.gson

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.atomic.AtomicBoolean

class MyMeServerEventsConsumer(invoker: Invoker) : ControlEventListener {
    private val isKilled = AtomicBoolean(false)

    init {
        invoker.addEventListener(this)
    }

    val output: Observable<String>
        get() = _output
    /**
     * A PublishSubject emits only to current subscribers, so names pushed before someone
     * subscribes are lost.
     */
    private val _output: PublishSubject<String> = PublishSubject.create()

    override fun onPushEvent(event: ControlResponseOrEvent?) {
        if (isKilled.get()) {
            return
        }
        if (event != null && event.className != null && event.json != null && event.className.equals("ARMServerSyncEvent", ignoreCase = true)) {
            val syncEvent = gson.fromJson(event.json, ARMServerSyncEvent::class.java)
            if (syncEvent.documentName != null) {
                _output.onNext(syncEvent.documentName)
            }
        }
    }

    /**
     * Only documentName is read; the other fields are parsed from the JSON but kept private.
     */
    data class ARMServerSyncEvent(
            @SerializedName("event_name") private val eventName: String? = null,
            @SerializedName("timestamp") private val timestamp: Long? = null,
            @SerializedName("document_name") val documentName: String? = null)
}
