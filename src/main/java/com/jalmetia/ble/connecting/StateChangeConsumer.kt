/*
 * Consumer that runs its stored action for each state received and ignores the state value.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Consumer

class StateChangeConsumer(private val action: () -> Unit) : Consumer<BleConnector.State> {
    override fun accept(state: BleConnector.State) {
        action()
    }
}
