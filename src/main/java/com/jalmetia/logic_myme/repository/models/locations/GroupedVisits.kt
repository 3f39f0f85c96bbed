/*
 * Presents a set of visit ids as one location, whose id is the integer as text and whose names
 * come from its visits or from the location graph.
 */
package com.jalmetia.logic_myme.repository.models.locations

import com.jalmetia.logic_myme.locations.LocationsLogic
import com.jalmetia.logic_myme.repository.getIds
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.locations.LocationInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface

data class GroupedVisits(private val _id: Int, private val visitIds: Set<VisitId>) : LocationInterface {
    private val visits : Collection<VisitInterface>
        get() = repo.visits.getIds(visitIds)

    override val id: LocationId get() = "$_id"

    /**
     * Visits are fetched anew on each read; the first geocoded one wins, and the result is null
     * when none has a name.
     */
    override val geocodingDisplayString : String? get() = visits.find{ it.geocodingDisplayString != null }?.geocodingDisplayString
    override val userOverridenDisplayString: String? get() = LocationsLogic.graph.getOverriddenNameLocation(_id)
}
