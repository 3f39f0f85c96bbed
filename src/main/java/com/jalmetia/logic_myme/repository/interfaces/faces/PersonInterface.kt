/*
 * A person record joins recognition data (positive, maybe and negative image sets, meetings,
 * profile image) with contact data drawn from Android contacts and other sources. Reads are plain
 * properties; each change goes through a method that takes an optional callback or result
 * function. It is Serializable and Loggable.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import android.graphics.Bitmap
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.syncDocs.Loggable
import java.io.Serializable

interface PersonInterface: Loggable, Serializable {
    override val id: String
    val social: Map<ExternalTagSource, Boolean>
    val fbId: String?
    val linkedInId: String?
    val displayName: String
    val firstName: String
    val smallestGroup: String?
    val automaticImages: Set<String>
    val timestampLastSeen: Long?

    val nextProfileImage: String?
    val isRecognized: Boolean
    val profileImage: String

    fun addMaybeImage(image: String, callback: (() -> Unit)?)
    fun addNegativeImage(image: String, callback: (() -> Unit)?)
    fun addPositiveImage(image: String, callback: (() -> Unit)?)
    fun setGroups(groupIds: Set<String>, callback: (() -> Unit)?)
    fun setName(name: String, callback: (() -> Unit)?)
    /**
     * Marks another person as distinct; the negative image id may be null.
     */
    fun setNotSamePerson(person: PersonInterface, negativeImageId: String?, callback: (() -> Unit)?)
    fun setProfileImage(image: String?, callback: (() -> Unit)?)
    fun setRealtimeNotificationEnabled(enabled: Boolean, callback: (() -> Unit)?)
    fun delete(callback: (() -> Unit)?)
    fun deleteImage(image: String, callback: (() -> Unit)?)
    /**
     * Applies several edits at once, keyed by EditChanges with untyped values.
     */
    fun commitChanges(changes: Map<EditChanges, Any?>, callback: (() -> Unit)?)
    /**
     * merge hands a PersonInterface to unifiedDoneFunction instead of calling a no-argument
     * callback.
     */
    fun merge(
        unified: PersonInterface,
        unifiedDoneFunction: ((PersonInterface) -> Unit)?
    )

    val companyName: String
    val phones: List<String>
    val emails: List<String>
    val twitterId: String?
    val androidContact: String?

    fun linkAndroidContact(
        androidContactId: String,
        phoneContact: PhoneContactBaseData?,
        thumbnailImageId: String?,
        photo: Bitmap?,
        onResult: ((Boolean) -> Unit)?,
    )

    fun unlinkAndroidContactFromPerson(onResult: ((Boolean) -> Unit)?)

    /**
     * A list of Type/Value/Source entries, each representing some contact info.
     * Supported types - phone,email,company,twitter_id
     */
    val contactDetails: List<PersonContactDetails>

    val realtimeNotificationsEnabled: Boolean
    val positiveImages: Set<String>
    val maybeImages: Set<String>
    val negativeImages: Set<String>
    val imagesIds: Set<String>
    val photos: List<PersonPhotoMeta>
    val negativeContacts: Set<String>
    val meetings: List<MeetingInterface>
}
