/*
 * Turns a repository meeting into display data: a location string, a formatted date, a millisecond
 * time, the people present, the duration and the smile flag. To fill the people present, build
 * takes each key of the meeting's togetherWith map and looks it up in the repository's people.
 */
package com.jalmetia.logic_myme.db.dataClasses

import com.jalmetia.logic_myme.repository.getRepo
import com.jalmetia.logic_myme.repository.getTimestampToDate
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.getDisplayString

data class PersonMeetingData(
    val address: String?,
    val displayTime: String,
    val time: Long,
    val togetherWith: List<ContactDescriptionData>,
    val durationInSec: Long,
    val smiled: Boolean,
) {
    companion object {
        /**
         * Returns null for a null meeting; otherwise time and displayTime both use the timestamp
         * times 1000, so 1700000000 becomes 1700000000000.
         */
        fun build(mi: MeetingInterface?): PersonMeetingData? {
            // Meeting timestamps are stored in seconds; convert to milliseconds
            return if (mi == null) null else PersonMeetingData(
                mi.location?.getDisplayString(),
                (1000 * mi.timestamp).getTimestampToDate(),
                1000 * mi.timestamp,
                mi.togetherWith.keys.map {
                    // The !! throws if a togetherWith key has no entry in the repository's people
                    // map, so every key must be a known person id.
                    val person = getRepo().people[it]!!
                    ContactDescriptionData(
                        person.profileImage,
                        person.displayName,
                        person.id,
                        person.timestampLastSeen
                    )
                }.toList(),
                mi.duration,
                mi.smiled,
            )
        }
    }
}
