/*
 * RxJava predicate that passes a state only when it differs from the state given at construction.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Predicate

class DifferentStateFilter(val currentState: BleConnector.State) : Predicate<BleConnector.State> {
    override fun test(it: BleConnector.State): Boolean {
        return it != currentState
    }
}
