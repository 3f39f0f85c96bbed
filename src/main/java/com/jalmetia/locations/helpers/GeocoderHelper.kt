/*
 * Looks up a postal address for a visit's or a coordinate's position with the platform Geocoder,
 * asking for one result in the default locale. Any failure is logged and becomes null, so callers
 * only handle a missing address.
 */
package com.jalmetia.locations.helpers

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.syroza.logger
import com.jalmetia.locations.data.LocationCoordinate
import com.jalmetia.locations.data.Visit
import java.util.Locale

object GeocoderHelper {
    fun getAddressFromVisit(context: Context, visit: Visit) : Address? {
        return getAddressFromCoordinate(context, visit.location)
    }

    private fun getAddressFromCoordinate(context: Context, coordinate: LocationCoordinate): Address? {
        var address : Address? = null
        try {
            // If getFromLocation returns null or an empty list, the address stays null.
            address = Geocoder(context, Locale.getDefault()).getFromLocation(coordinate.lat, coordinate.long, 1)?.firstOrNull()
        } catch (e: Exception) {
            logger.error("can't get address from coordinates $coordinate", e)
        }
        return address
    }

    /**
     * Returns only the first address line, or null when no address was found.
     */
    fun convertLocationToAddress(l: LocationCoordinate, context: Context) : String? {
        val address = GeocoderHelper.getAddressFromCoordinate(context, l)
        return address?.getAddressLine(0)
    }
}
