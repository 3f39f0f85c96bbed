/*
 * Runs a WorkManager job that samples device locations for at most one hour, or until WorkManager
 * stops it, and turns the samples into visits. createWork returns a SingleSubject straight away
 * and does its setup later on SamplingLocationsLib.singleThreadExecutor. The Single completes only
 * when kill() runs or an early exit fires. The worker is also the Executor handed to its receiver,
 * converter and processor, so their tasks go to that same thread. The state moves UNKNOWN → ALIVE
 * → DEAD: a start is honoured only from UNKNOWN, and a kill only from ALIVE.
 */
package com.jalmetia.locations.process

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.syroza.logger
import com.jalmetia.locations.api.SamplingLocationsLib
import com.jalmetia.locations.helpers.LocationsSpManager
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class LocationsWorker(appContext: Context, workerParams: WorkerParameters) : RxWorker(appContext, workerParams), Executor {
    /**
     * Once the worker is DEAD, tasks from the receiver, converter or processor are dropped with a
     * warning instead of running after cleanup.
     */
    override fun execute(runnable: Runnable) {
        if (workerLifeState === WorkerLifeState.DEAD) {
            logger.warning("won't continue. location worker is already dead $workerId")
            return
        }
        SamplingLocationsLib.singleThreadExecutor.execute(runnable)
    }

    /**
     * The only Result this worker emits; a SingleSubject keeps the first onSuccess and ignores the
     * rest, so an early exit followed by kill() still yields one success.
     */
    private val result = SingleSubject.create<Result>()
    /**
     * A random id used only to tell worker instances apart in the logs.
     */
    private val workerId = UUID.randomUUID()

    /**
     * Assigned on the executor thread in createWork; kill() reads it only once the state is ALIVE,
     * and that state is set before this assignment.
     */
    @Volatile
    private lateinit var receiver: AndroidLocationsReceiver

    /**
     * Read by execute() on whatever thread submits a task, while it is written on the
     * single-thread executor.
     */
    @Volatile
    private var workerLifeState = WorkerLifeState.UNKNOWN

    override fun createWork(): Single<Result> {
        logger.debug("will startWork()")
        SamplingLocationsLib.singleThreadExecutor.execute {
            // A second createWork on the same instance finds ALIVE or DEAD here, so its setup is
            // skipped.
            if (workerLifeState !== WorkerLifeState.UNKNOWN) {
                logger.error("Ignoring start!! Got a request to open start the worker in the worker is $workerLifeState")
                return@execute
            } else {
                workerLifeState = WorkerLifeState.ALIVE
            }
            // The chain is wired before the permission checks so clampLastVisit can run on early
            // exit. VisitsProcessor registers itself as a converter listener in its init, so
            // visits are processed from the start.
            receiver = AndroidLocationsReceiver(this@LocationsWorker, applicationContext)
            val locationSamplesToVisitsConverter = LocationSamplesToVisitsConverter(applicationContext, this@LocationsWorker, receiver)
            val visitsProcessor = VisitsProcessor(applicationContext, this@LocationsWorker, locationSamplesToVisitsConverter)

            // Both early exits clamp the last visit and report success without sampling; the
            // worker is not added to activeWorkers, and its state stays ALIVE.
            if (ContextCompat.checkSelfPermission(applicationContext,
                            ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                logger.verbose("permission not granted. won't continue to capture locations. exiting")
                locationSamplesToVisitsConverter.clampLastVisit()
                result.onSuccess(Result.success())
                return@execute
            }
            if (!LocationsSpManager.isEnabled(applicationContext)) {
                logger.verbose("disabled by user. won't continue to capture locations. exiting")
                locationSamplesToVisitsConverter.clampLastVisit()
                result.onSuccess(Result.success())
                return@execute
            }
            logger.verbose("starting location worker with id $workerId")
            activeWorkers.add(this@LocationsWorker)
            // After sampling starts, the interval below first ticks at one hour, take(1) then
            // completes, and doOnComplete calls kill().
            receiver.startReceivingLocations()
            // stop the worker once an hour has passed
            Observable.interval(1, TimeUnit.HOURS)
                    .observeOn(Schedulers.io())
                    .map{ }
                    .take(1)
                    .doOnComplete{ kill() }
                    .subscribe()
        }
        // Returned before the executor task has run; callers wait on the subject.
        return result;
    }

    /**
     * Both onStopped and the hourly timer can call this; the work runs on the executor, and the
     * ALIVE check makes any later call a logged no-op. Setting DEAD last makes execute() reject
     * further tasks.
     */
    fun kill() {
        logger.debug("will kill()")
        SamplingLocationsLib.singleThreadExecutor.execute {
            if (workerLifeState !== WorkerLifeState.ALIVE) {
                logger.error("Ignoring kill!! Got a request to kill the worker. but it is not alive. worker life state is $workerLifeState")
                return@execute
            }
            receiver.finishAndCleanUp()
            result.onSuccess(Result.success())
            logger.verbose("killing location worker with id $workerId")
            activeWorkers.remove(this)
            workerLifeState = WorkerLifeState.DEAD
        }
    }

    /**
     * WorkManager calls this when the work is cancelled or stopped; it goes through the same
     * guarded kill path.
     */
    override fun onStopped() {
        kill()
    }

    companion object {
        /**
         * Changed only inside executor tasks, so adds and removes happen on one thread; it holds
         * workers that passed both start checks and are not yet killed.
         */
        internal val activeWorkers : MutableList<LocationsWorker> = ArrayList()
    }
}
