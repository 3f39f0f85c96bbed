/*
 * One state change of a queued API request, with its queue and timestamp.
 */
package com.jalmetia.ble.invoker.ApiRx

import com.jalmetia.ble.invoker.ARMRequest

data class ApiRequestLifecycleEvent(
    val request: ARMRequest,
    private val queue: RequestQueueType,
    val state: ApiRequestLifecycleEventType,
    private val timestamp: Long
)
