/*
 * Presents one stored face record as a meeting, reading its fields through a RefreshFromContainer
 * delegate over db.faces.faceStream keyed by the face id. The person comes from the face's image
 * via the image-to-contact mapping. togetherWith asks repo.meetings for every meeting inside this
 * one's window and sums the overlap for each other person. The location comes from the computed
 * meeting-to-location map and is then resolved through the location graph.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.locations.LocationsLogic
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.LocationInterface
import com.jalmetia.syncDocs.getOverlappingTime
import com.jalmetia.syncDocs.faces.MyMeFace

internal class MyMeFaceMeetingWrapper(initialValue: MyMeFace) : MeetingInterface {
    override val id = initialValue.id
    private val value by RefreshFromContainer(db.faces.faceStream, id, initialValue)
    override val timestamp: Long
        get() = value.timestamp
    override val imageId: String
        get() = value.imageId
    override val personId: String
        get() = db.faces.imageToContactMapping[value.imageId] ?: ""
    override val person: PersonInterface
        get() = repo.people[personId]
    override val duration: Long
        get() = value.duration
    override val togetherWith: Map<String, Long>
        get() {
            val meetingsInRange =
                repo.meetings.allMeetingsInTimeFrame(timestamp * 1000, (timestamp + duration) * 1000)
            val togetherWith = mutableMapOf<String, Long>()
            meetingsInRange.forEach { meeting ->
                if (meeting.personId != personId) {
                    // Overlaps add up per person, so two meetings with person B that overlap by 10
                    // and 5 give B 15.
                    togetherWith[meeting.personId] = (togetherWith[meeting.personId] ?: 0) + this.getOverlappingTime(meeting)
                }
            }
            return togetherWith
        }
    override val location: LocationInterface?
        get() {
            // Null when no location has been computed for this meeting id.
            return db.computedData.locations.meetingToLocation[this.value.id]?.let { id ->
                LocationsLogic.graph.getLocationByLocationId(id)
            }
        }
    override val smiled: Boolean
        get() = value.smiled
}
