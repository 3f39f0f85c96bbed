/*
 * Queues a request can be placed in: bypass or regular.
 */
package com.jalmetia.ble.invoker.ApiRx

enum class RequestQueueType {
    BYPASS_Q,
    REGULAR_Q,
}
