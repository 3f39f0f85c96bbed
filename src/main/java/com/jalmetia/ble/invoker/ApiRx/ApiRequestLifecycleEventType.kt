/*
 * Lifecycle stages reported for a request: queued, sent, canceled or answered; only GotResult
 * carries data, the received response or event.
 */
package com.jalmetia.ble.invoker.ApiRx

import com.interfaces.helpers.ControlResponseOrEvent

sealed class ApiRequestLifecycleEventType {
    data class GotResult(val result: ControlResponseOrEvent) : ApiRequestLifecycleEventType()
    object AddedToQueue : ApiRequestLifecycleEventType()
    object Canceled : ApiRequestLifecycleEventType()
    object RequestSent : ApiRequestLifecycleEventType()
}
