/*
 * Holds one captured position with its accuracy, time and optional address, and measures the
 * distance between two positions.
 */
package com.jalmetia.locations.data

import android.location.Location

data class LocationCoordinate(
    val lat: Double,
    val long: Double,
    val accuracy: Float,
    val time: Long,
    val displayAddress: String? = null
) {
    /**
     * Uses android Location to get metres from latitude and longitude only, so accuracy and time
     * do not change the result.
     */
    fun distanceTo(location: LocationCoordinate): Float {
        return Location("").apply {
            latitude = lat
            longitude = long
        }.distanceTo(Location("").apply {
            latitude = location.lat
            longitude = location.long
        })
    }
}
