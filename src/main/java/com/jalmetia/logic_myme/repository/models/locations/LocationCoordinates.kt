/*
 * Holds a latitude and longitude pair and measures the distance between two pairs through
 * Android's Location.
 */
package com.jalmetia.logic_myme.repository.models.locations

import android.location.Location

data class LocationCoordinates(val latitude: Double, val longitude : Double) {
    /**
     * The result is in metres, computed from two temporary Location objects built on each call.
     */
    infix fun distanceTo(other: LocationCoordinates): Float = Location("").apply {
        latitude = this@LocationCoordinates.latitude
        longitude = this@LocationCoordinates.longitude
    }.distanceTo(Location("").apply {
        latitude = other.latitude
        longitude = other.longitude
    })
}
