/*
 * Lets two visits be compared by the distance in metres between their coordinates.
 */
@file:JvmName("LocationCoordinatesKt")

package com.jalmetia.logic_myme.repository.models.locations

import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface

infix fun VisitInterface.distanceTo(other: VisitInterface) = coordinates distanceTo other.coordinates
