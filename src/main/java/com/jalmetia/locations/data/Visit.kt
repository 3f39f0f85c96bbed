/*
 * Records a stay at one location from startMs to endMs, where a null endMs means the stay is still
 * going on.
 */
package com.jalmetia.locations.data

import java.io.Serializable

data class Visit(
        val startMs: Long,
        val location: LocationCoordinate,
        val endMs: Long?
) : Serializable {

    val isOnGoing: Boolean
        get() = endMs == null

    /**
     * Two visits that start in the same millisecond share an id.
     */
    val id: Long
        get() = startMs

    val lat: Double
        get() = location.lat

    val long: Double
        get() = location.long

    val accuracy: Float
        get() = location.accuracy

}
