/*
 * Groups time-ordered location samples into visits, keeping only the latest visit in storage
 * through LocationsSpManager. The constructor registers with the AndroidLocationsReceiver, so each
 * filtered sample reaches onLocationSampleReceived. That method, on the executor, either extends
 * the stored visit or replaces it with a new one that starts at the sample. Depending on
 * isOnGoing, a visit is passed to VisitsProcessedListener subscribers before it is replaced, and
 * clampLastVisit empties the stored slot.
 */
package com.jalmetia.locations.process

import android.content.Context
import com.syroza.logger
import com.jalmetia.locations.data.LocationCoordinate
import com.jalmetia.locations.data.Visit
import com.jalmetia.locations.helpers.LocationsSpManager
import java.util.concurrent.Executor
import kotlin.math.max

class LocationSamplesToVisitsConverter(val context: Context, private val executor: Executor, receiver: AndroidLocationsReceiver) : AndroidLocationsReceiver.OnLocationSampleReceivedListener {
    companion object {
    }

    interface VisitsProcessedListener {
        fun onCreatedVisit(visit: Visit)
    }

    private val listeners = mutableListOf<VisitsProcessedListener>()

    fun addListener(listener: VisitsProcessedListener) = listeners.add(listener)

    /**
     * Samples can arrive before addListener is called, and a visit notified in that gap reaches no
     * listener.
     */
    init {
        receiver.addListener(this)
    }

    private fun notifyListeners(visit: Visit) {
        listeners.forEach {
            listener ->
            listener.onCreatedVisit(visit)
        }
    }

    /**
     * Passes the stored visit to listeners only when it is not ongoing, then removes it either
     * way, so the next sample starts a fresh visit; with nothing stored it does nothing.
     */
    fun clampLastVisit() {
        executor.execute {
            val visit = LocationsSpManager.getLastVisit(context)

            if (visit != null) {
                if (!visit.isOnGoing) {
                    notifyListeners(visit)
                }
                logger.verbose("will clamp last visit $visit")
                LocationsSpManager.removeLastVisit(context)
            }
        }
    }

    override fun onLocationSampleReceived(coordinate: LocationCoordinate) {
        executor.execute  {
            // Null means nothing is stored yet, either at the first sample or after
            // clampLastVisit, and the sample starts a visit with a null end.
            val lastVisit = LocationsSpManager.getLastVisit(context)
            if (lastVisit == null) {
                val visit = Visit(coordinate.time, coordinate, null)
                LocationsSpManager.saveLastVisit(context, visit)
                return@execute
            }

            val distanceFromLastVisit = coordinate.distanceTo(lastVisit.location)
            // A visit with start 1,000,000, no end and a sample at 1,180,000 gives 180,000 ms.
            val lastTime = lastVisit.endMs ?: lastVisit.startMs
            val timeSinceLastVisit = coordinate.time - lastTime

            // Negative and zero deltas both return before any save, which relies on the receiver
            // sorting each batch by time.
            if (timeSinceLastVisit < 0) {
                logger.warning("this sample is older than the last sample we processed. ignoring sample")
                return@execute
            }

            if (timeSinceLastVisit == 0L) {
                logger.warning("got the same sample twice. ignoring sample")
                return@execute
            }

            logger.verbose("will work on sample with distance ($distanceFromLastVisit meters) and time " +
                    "delta (${timeSinceLastVisit / 1000} sec) since last sample")

            val distanceThreshold = 100       // meters
            val halfDayMs = 12 * 1000 * 60 * 60L

            // A sample is in the same visit only while it is within 100 m and under 43,200,000 ms
            // of the last time, so a sample 50 m away but 13 hours later starts a new one.
            if (distanceFromLastVisit < distanceThreshold && timeSinceLastVisit < halfDayMs) {
                logger.verbose("sample is close enough to last sample, adding to existing visit")
                // Here listeners get the stored visit only when isOnGoing is true, the opposite
                // condition from the other branch and clampLastVisit, and they get it before the
                // update.
                if (lastVisit.isOnGoing) {
                    notifyListeners(lastVisit)
                }

                // Keeps whichever location has the smaller accuracy value; the start time never
                // changes here.
                val visitWithUpdatedLocation = when {
                    coordinate.accuracy < lastVisit.accuracy -> {
                        lastVisit.copy(location = coordinate)
                    }
                    else -> {
                        lastVisit
                    }
                }

                // max keeps endMs from moving backwards, and a null endMs counts as 0, so the
                // first joining sample sets it to that sample's time.
                val updatedVisit = visitWithUpdatedLocation.copy(endMs = max(visitWithUpdatedLocation.endMs ?: 0L, coordinate.time))

                LocationsSpManager.saveLastVisit(context, updatedVisit)
            }
            else {
                logger.verbose("sample is too far (in time or distance), creating a new visit")
                if (!lastVisit.isOnGoing) {
                    notifyListeners(lastVisit)
                }

                // This overwrites the previous visit, which survives only if listeners were
                // notified above.
                val newVisit = Visit(coordinate.time, coordinate, null)
                LocationsSpManager.saveLastVisit(context, newVisit)
            }
        }
    }
}
