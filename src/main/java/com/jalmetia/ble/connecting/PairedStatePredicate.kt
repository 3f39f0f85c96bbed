/*
 * Filters pairing-worker states so that only PAIRED passes, letting Rx streams wait until pairing
 * has finished.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Predicate

internal object PairedStatePredicate : Predicate<BlePairingWorkerOrListener.State> {

	override fun test(it: BlePairingWorkerOrListener.State): Boolean = it == BlePairingWorkerOrListener.State.PAIRED

}
