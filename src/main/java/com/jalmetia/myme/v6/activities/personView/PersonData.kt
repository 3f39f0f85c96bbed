/*
 * Immutable snapshot of one person for the person screen: name, profile image, tags, contact
 * details, and photo names split into positive, negative, automatic and maybe sets. social and
 * lastMeeting are private, so only code inside the class can read them.
 */
package com.jalmetia.myme.v6.activities.personView

import com.jalmetia.logic_myme.db.dataClasses.PersonMeetingData
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource

data class PersonData(
        val name: String,
        val profileImage: String,
        val lastSeen: String?,
        private val social: Map<ExternalTagSource, Boolean>,
        val tags: List<PersonTagData>,
        private val lastMeeting: PersonMeetingData?,
        val photos: List<String>,
        val positiveImages: Set<String>,
        val negativeImages: Set<String>,
        val automaticImages: Set<String>,
        val maybeImages: Set<String>,
        val hasAndroidContact: Boolean,
        val phones: List<String>,
        val emails: List<String>,
        val notificationsEnabled: Boolean
)
