/*
 * Builds a person summary from repository data: image, id, name, the names of all groups that
 * contain the person, the first meeting, the company, and the first phone and email. An empty
 * phone or email list gives a null field, and with no meetings PersonMeetingData.build receives
 * null and lastMeeting becomes null.
 */
package com.jalmetia.logic_myme.db.dataClasses

import com.jalmetia.logic_myme.repository.getRepo
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface

data class PersonSummaryData(
    val imageId: String,
    val personId: String,
    val name: String?,
    val groups: List<String>,
    val lastMeeting: PersonMeetingData?,
    val companyName: String?,
    val phone: String?,
    val email: String?,
) {
    companion object {
        /**
         * A non-null personProfile replaces the person's stored profileImage, and with the default
         * null the stored image is used.
         */
        fun build(person: PersonInterface, personProfile: String? = null): PersonSummaryData {
            return PersonSummaryData(
                personProfile ?: person.profileImage,
                person.id,
                person.displayName,
                getRepo().groups.allContainingPerson(
                    person.id
                ).map {
                    it.name
                },
                PersonMeetingData.build(
                    person.meetings.firstOrNull()
                ),
                person.companyName,
                person.phones.firstOrNull(),
                person.emails.firstOrNull(),
            )
        }
    }
}
