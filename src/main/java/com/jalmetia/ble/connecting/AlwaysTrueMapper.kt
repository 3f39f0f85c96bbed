/*
 * Maps every Long value to true, as an RxJava mapping Function.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Function

object AlwaysTrueMapper : Function<Long, Boolean> {
    override fun apply(it: Long): Boolean {
        return true
    }
}
