/*
 * Holds one visit as a mutable data record of coordinates, duration, timestamp, place and address
 * fields and user-set name and emoji, which Java serialization can write and read.
 */
package com.jalmetia.syncDocs.locations

import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.Streamable
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor on the JVM;
 * id, duration and timestamp override members declared by the implemented interfaces.
 */
data class MyMeVisit(
    override var id: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    override var duration: Long = 0,
    override var timestamp: Long = 0,
    var location_name: String = "",
    var user_overriden_name: String = "",
    var user_overriden_emoji_pin: String = "",
    var iso_country_code: String = "",
    var country: String = "",
    var postal_code: String = "",
    var administrative_area: String = "",
    var sub_administrative_area: String = "",
    var city: String = "",
    var sub_city: String = "",
    var street: String = "",
    var sub_street: String = "",
    var location_id: Int = -1
) : Serializable, Loggable, Streamable
