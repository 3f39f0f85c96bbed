/*
 * Public entry point of the location library: it stores one visit listener, sets the enabled flag
 * in LocationsSpManager and schedules LocationsWorker as unique periodic WorkManager work named
 * "locations". Visits arrive through handle and go to the listener, and singleThreadExecutor gives
 * internal code one named worker thread.
 */
package com.jalmetia.locations.api

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.syroza.logger
import com.jalmetia.locations.data.Visit
import com.jalmetia.locations.helpers.LocationsSpManager
import com.jalmetia.locations.process.LocationsWorker
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object SamplingLocationsLib {

    private var listener: ((Visit) -> Unit)? = null
    /**
     * Id of the worker thread, -1 until set; execute compares it with the caller's thread id.
     */
    private val executorThreadId = AtomicLong(-1)
    internal val singleThreadExecutor: Executor by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "location worker thread").also { t ->
                t.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
                    logger.warning("got exception during location capture library", e)
                }
                executorThreadId.set(t.id)
            }
        }.let {
            // The first queued task sets the handler, name and recorded id again from inside the
            // worker thread itself.
            it.execute {
                Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
                    logger.warning("got exception during location capture library", e)
                }
                Thread.currentThread().name = "location worker thread"
                executorThreadId.set(Thread.currentThread().id)
            }

            // runs inline when already on the worker thread, otherwise queues on it
            object : Executor {
                override fun execute(runnable: Runnable?) {
                    // A task submitted from inside a running task runs at once instead of waiting
                    // behind it in the queue.
                    if(executorThreadId.get() == Thread.currentThread().id) {
                        runnable?.run()
                    } else {
                        it.execute(runnable)
                    }
                }
            }
        }
    }

    fun setListener(newListener: (Visit) -> Unit) {
        listener = newListener
    }

    /**
     * With enabled false, the stored flag is left as it is and any existing "locations" work is
     * kept rather than replaced.
     */
    fun init(context: Context, enabled:Boolean) {
        if (enabled) LocationsSpManager.setEnabled(context, true)
        startWorker(context, enabled)
    }

    fun deleteAllData(context: Context) = LocationsSpManager.deleteAllData(context)

    /**
     * Stores the disabled flag, kills each worker in activeWorkers, then enqueues the periodic
     * work again with REPLACE.
     */
    fun stopCapturing(context: Context) = LocationsSpManager.setEnabled(context, false).apply {
        LocationsWorker.activeWorkers.forEach { it.kill() }
        startWorker(context, true)
    }

    fun isEnabled(context: Context) = LocationsSpManager.isEnabled(context)

    /* internals */

    internal fun handle(newVisit: Visit) {
        // Since invoke returns Unit, only a missing listener reaches the error log, and that visit
        // is dropped.
        listener?.invoke(newVisit) ?: logger.error("no listener for visit event, event will be lost! ($newVisit)", RuntimeException("visit will be lost"))
    }

    /**
     * Runs every 15 minutes (900000 ms); replace chooses REPLACE over KEEP for an existing
     * "locations" request.
     */
    private fun startWorker(context: Context, replace: Boolean) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "locations",
            if (replace) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(LocationsWorker::class.java, 900000, TimeUnit.MILLISECONDS).build())
    }

}
