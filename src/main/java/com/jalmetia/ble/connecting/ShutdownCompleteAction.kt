/*
 * An Rx Action that logs that shutdown has completed and counts down the latch, releasing
 * whichever threads are waiting on it.
 */
package com.jalmetia.ble.connecting

import com.syroza.logger
import io.reactivex.functions.Action
import java.util.concurrent.CountDownLatch

private class ShutdownCompleteAction(private val latch: CountDownLatch) : Action {
    override fun run() {
        logger.verbose("ble connector shutdown completed")
        latch.countDown()
    }
}
