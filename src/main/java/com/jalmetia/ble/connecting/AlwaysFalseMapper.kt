/*
 * Maps every connector state to false, as an RxJava Function.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Function

object AlwaysFalseMapper : Function<BleConnector.State, Boolean> {
    override fun apply(it: BleConnector.State): Boolean {
        return false
    }
}
