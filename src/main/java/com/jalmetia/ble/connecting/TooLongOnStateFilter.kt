/*
 * Predicate that lets true values through and drops false ones.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Predicate

class TooLongOnStateFilter : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it!!
    }
}
