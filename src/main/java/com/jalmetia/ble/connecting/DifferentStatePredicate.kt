/*
 * RxJava predicate that passes a state only when it is not equal to the private state stored at
 * construction.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Predicate

class DifferentStatePredicate(private val currentState: BleConnector.State) : Predicate<BleConnector.State> {
    override fun test(it: BleConnector.State): Boolean {
        return it != currentState
    }
}
