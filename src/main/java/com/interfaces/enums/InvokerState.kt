/*
 * Enumerates four states: idle, sending, waiting for a response, receiving.
 */
package com.interfaces.enums

enum class InvokerState {
    IDLE,
    SENDING,
    WAITING_RESPONSE,
    RECEIVING
}
