/*
 * Keys a merged meeting by person id and its face ids, which are sorted in place first.
 */
package com.jalmetia.myme.v6.activities.calendar

val MeetingData.identifier: String
    get() {
        val personId = this.personId
        facesIds.sort()
        val sortedFacesIds = facesIds.joinToString()
        return "$personId:$sortedFacesIds"
    }
