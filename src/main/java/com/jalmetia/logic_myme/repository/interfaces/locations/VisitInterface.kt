package com.jalmetia.logic_myme.repository.interfaces.locations

import com.jalmetia.logic_myme.repository.models.locations.LocationCoordinates
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.Streamable

interface VisitInterface : Loggable, Streamable {
    override val id: String
    val locationId: Int

    val begin: Long
    /**
     * Nullable: a visit may lack coordinates but always has geocoding text.
     */
    val coordinates: LocationCoordinates?
    val geocodingDisplayString: String
}
