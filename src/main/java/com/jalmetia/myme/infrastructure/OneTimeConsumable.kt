/*
 * Wraps a value so that only the first consume call, across all threads, passes it on.
 */
package com.jalmetia.myme.infrastructure

import java.util.concurrent.atomic.AtomicBoolean

class OneTimeConsumable<T>(private val value: T) {
    private val consumed = AtomicBoolean(false)

    fun consume(consumer: (T) -> Unit) {
        if (consumed.getAndSet(true)) return // already consumed!
        consumer(value)
    }
}
