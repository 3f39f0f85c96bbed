/*
 * A meeting records one person seen in one image, with an optional location, a smile flag, and a
 * togetherWith map from String ids to Long values.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import com.jalmetia.logic_myme.repository.interfaces.Compressible
import com.jalmetia.logic_myme.repository.interfaces.ContainableAlgo
import com.jalmetia.logic_myme.repository.interfaces.locations.LocationInterface

interface MeetingInterface: Compressible, ContainableAlgo {
    val id: String
    val imageId: String
    val personId: String
    val person: PersonInterface
    val location: LocationInterface?
    val smiled: Boolean
    val togetherWith: Map<String, Long>
}
