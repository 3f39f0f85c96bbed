/*
 * Exposes the visits kept by LocationsLogic as VisitInterface values, wrapping each raw entry when
 * it is read and passing location-id updates straight back to LocationsLogic.
 */
package com.jalmetia.logic_myme.repository.segments.locations

import com.jalmetia.logic_myme.locations.LocationsLogic
import com.jalmetia.logic_myme.repository.RepositorySegment
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface
import com.jalmetia.logic_myme.repository.models.locations.wrap

class RepositoryVisits: RepositorySegment<VisitInterface> {

	override fun get(id: String): VisitInterface? = LocationsLogic.visits[id]?.wrap()

	/**
	 * Builds a new map on each call, with the same keys as LocationsLogic.visits and each value
	 * wrapped.
	 */
	fun all(): Map<String, VisitInterface> = LocationsLogic.visits.mapValues { it.value.wrap() }

	fun setMultipleLocationIds(locationIdByVisitId: Map<String, Int>) = LocationsLogic.setMultipleLocationIds(locationIdByVisitId)
}
