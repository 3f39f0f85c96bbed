/*
 * Consumer that runs its stored action for each Boolean received and ignores its value.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Consumer

class TooLongActionConsumer(private val action: () -> Unit) : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        action()
    }
}
