/*
 * When invoked, kills the given MTU requestor and clears the connector's reference to it.
 */
package com.jalmetia.ble.connecting

class RequestMtuCompletion(private val task: RequestMtuTask, private val requestor: BleMtuRequestor) : () -> Unit {
    override fun invoke() {
        requestor.kill()
        task.connector.mtuRequestor = null
    }
}
