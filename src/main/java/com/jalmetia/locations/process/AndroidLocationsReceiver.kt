/*
 * Streams fused location samples from Google Play services to registered listeners.
 * startReceivingLocations connects the GoogleApiClient on the executor. Once it connects, a
 * handler on the main looper requests batched updates. The callback turns each batch into
 * time-sorted LocationCoordinate values, drops samples with accuracy 80 or more, and hands the
 * rest to every listener on the executor. finishAndCleanUp removes the callback and disconnects,
 * and it runs on its own after a connection failure or a missing location permission.
 */
package com.jalmetia.locations.process

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.syroza.logger
import com.jalmetia.locations.data.LocationCoordinate
import java.util.concurrent.Executor
import kotlin.math.roundToInt

class AndroidLocationsReceiver(val executor: Executor, val context: Context) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    interface OnLocationSampleReceivedListener {
        fun onLocationSampleReceived(coordinate: LocationCoordinate)
    }

    /**
     * Filled through addListener and read only in the callback, on the executor; nothing removes
     * entries, so register before startReceivingLocations to see every batch.
     */
    private val listeners = mutableListOf<OnLocationSampleReceivedListener>()

    companion object {
    }

    fun addListener(listener: OnLocationSampleReceivedListener) = listeners.add(listener)

    /**
     * Built during construction with this instance as both connection and failure callback, so
     * onConnected and onConnectionFailed drive the rest of the flow; nothing connects until
     * startReceivingLocations.
     */
    private val googleApiClient: GoogleApiClient = GoogleApiClient.Builder(context).apply {
        addConnectionCallbacks(this@AndroidLocationsReceiver)
        addOnConnectionFailedListener(this@AndroidLocationsReceiver)
        addApi(LocationServices.API)
    }.build()

    fun startReceivingLocations() {
        executor.execute {
            googleApiClient.connect()
        }
    }

    /**
     * Created on first use in onConnected or finishAndCleanUp; if it is null, the ?. calls make
     * requesting and removing updates do nothing beyond the warning.
     */
    private val client: FusedLocationProviderClient? by lazy {
        val client = LocationServices.getFusedLocationProviderClient(context)

        if (client == null) {
            logger.warning("no google location client!")
        }
        client
    }

    override fun onConnected(bundle: Bundle?) {
        logger.verbose("Connected to Google API")

        // in order to add location listener, you need a callback handler
        val handler = Handler(Looper.getMainLooper())

        // With a null Looper, requestLocationUpdates delivers on the calling thread's looper, so
        // posting here puts the request, and every later onLocationResult, on the main thread;
        // that is why the callback moves its work to the executor.
        handler.post {
            try {
                client?.requestLocationUpdates(locationRequest, receivedLocationCallback, null)
            }
            catch (e: SecurityException) {
                // Without location permission the request throws SecurityException, and cleanup
                // then disconnects rather than leaving the client connected with no updates.
                logger.warning("can't continue - no location permission")
                finishAndCleanUp()
            }
        }
    }

    override fun onConnectionSuspended(i: Int) {
        logger.warning("connection suspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        logger.warning("connection failed - $connectionResult")
        // finishAndCleanUp schedules its own work on the executor too, so the disconnect comes one
        // executor hop later.
        executor.execute {
            finishAndCleanUp()
        }
    }

    /**
     * call this once, when we're done receiving location samples
     */
    fun finishAndCleanUp() {
        executor.execute {
            client?.removeLocationUpdates(receivedLocationCallback)
            googleApiClient.disconnect()
        }
    }

    /**
     * gets notified every time we got new location samples
     */
    private val receivedLocationCallback = object: LocationCallback() {
        /**
         * this is the callback for every time location samples are received. this should be executed only on the
         * thread that asked for location samples (see: @`requestLocationUpdates` on [client])
         */
        override fun onLocationResult(locationResult: LocationResult?) {
            if (locationResult != null) {
                // A batch can hold several samples (maxWaitTime allows three 3-minute intervals),
                // so they are sorted by time; the converter skips any sample older than the last
                // one it processed.
                val coordinates = locationResult.locations.map {
                    LocationCoordinate(it.latitude, it.longitude, it.accuracy, it.time)
                }.sortedBy {
                    it.time
                }

                logger.verbose("got ${coordinates.size} location samples. accuracies: ${coordinates.map { it.accuracy.roundToInt() }}")

                // Accuracies 12, 95 and 40 keep the 12 and 40 samples, still in time order; an
                // empty result delivers nothing.
                val finalCoordinates = coordinates.filter { it.accuracy < 80 }
                // Each listener gets every kept coordinate in turn before the next listener
                // starts.
                executor.execute {
                    listeners.forEach {
                        listener -> finalCoordinates.forEach {
                        coordinate -> listener.onLocationSampleReceived(coordinate)
                    }
                    }
                }
            }
            else {
                logger.warning("no location samples received")
            }
        }
    }

    /**
     * Asks for a sample about every 180000 ms, accepts them as often as every 60000 ms, and lets
     * the provider hold them for up to 540000 ms before delivering one batch; only read in
     * onConnected, after construction has set it.
     */
    private val locationRequest: LocationRequest = LocationRequest().apply {
        fastestInterval = 1 * 60 * 1000L
        interval = 3 * 60 * 1000L
        maxWaitTime = 9 * 60 * 1000L
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }
}
