package com.jalmetia.logic_myme.repository.interfaces.locations

import com.jalmetia.logic_myme.repository.models.locations.LocationCoordinates
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.Streamable

interface VisitInterface : Loggable, Streamable {
    override val id: String
    val locationId: Int

    val begin: Long
    /**
     * Every visit has coordinates; the geocoding text may be missing.
     */
    val coordinates: LocationCoordinates
    val geocodingDisplayString: String?
}
