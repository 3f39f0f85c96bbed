/*
 * Wraps a MyMeContactWrapper for a person who is not yet recognized. All reads are forwarded to
 * it, except realtimeNotificationsEnabled, which is fixed to false. Most edits go through
 * privateSave. privateSave first writes the person record via saveIfNeeded in a new database
 * session. Once that session commits, it syncs the faces document, reloads the wrapped value from
 * the address book and only then runs the edit. merge, deleteImage and delete skip this step and
 * call the wrapped value directly.
 */
package com.jalmetia.logic_myme.repository.models.faces

import android.graphics.Bitmap

import com.syroza.getLogger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.Session
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.NeedToSave
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges

class UnrecognizedWrapper(private var value: MyMeContactWrapper) : PersonInterface, NeedToSave {
    override
    val id get() = value.id

    override
    val isRecognized get() = value.isRecognized

    override
    val profileImage get() = value.profileImage

    override
    val timestampLastSeen get() = value.timestampLastSeen

    override
    val meetings get() = value.meetings

    override
    val firstName get() = value.firstName

    override
    /**
     * Reports false whatever the wrapped value holds, even though setRealtimeNotificationEnabled
     * still forwards the change to it.
     */
    val realtimeNotificationsEnabled get() = false

    override
    val displayName get() = value.displayName

    override
    val androidContact get() = value.androidContact

    override
    val negativeImages get() = value.negativeImages

    override
    val positiveImages get() = value.positiveImages

    override
    val maybeImages get() = value.maybeImages

    override
    val automaticImages get() = value.automaticImages

    override
    val imagesIds get() = value.imagesIds

    override
    val negativeContacts get() = value.negativeContacts

    override
    val nextProfileImage get() = value.nextProfileImage

    override
    val smallestGroup get() = value.smallestGroup

    override
    val social get() = value.social

    override
    val photos get() = value.photos

    override
    val contactDetails get() = value.contactDetails

    override
    val emails get() = value.emails

    override
    val phones get() = value.phones

    override
    val linkedInId get() = value.linkedInId

    override
    val fbId get() = value.fbId

    override
    val twitterId get() = value.twitterId

    override
    val companyName get() = value.companyName

    override
    /**
     * The edit runs inside the commit callback of privateSave, so it acts on the record reloaded
     * after the save.
     */
    fun commitChanges(changes: Map<EditChanges, Any?>, completion: (() -> Unit)?) =
        privateSave { value.commitChanges(changes, completion) }

    override
    /**
     * Unlike most edits, merge writes no address book record first.
     */
    fun merge(into: PersonInterface, completion: ((PersonInterface) -> Unit)?) =
        value.merge(into, completion)

    override
    fun setNotSamePerson(
        negativePerson: PersonInterface, negativeImageId: String?, completion: (() -> Unit)?
    ) =
        privateSave { value.setNotSamePerson(negativePerson, negativeImageId, completion) }

    override
    fun setName(name: String, completion: (() -> Unit)?) =
        privateSave { value.setName(name, completion) }

    override
    fun setProfileImage(newImageId: String?, completion: (() -> Unit)?) =
        privateSave { value.setProfileImage(newImageId, completion) }

    override
    fun setRealtimeNotificationEnabled(isEnabled: Boolean, completion: (() -> Unit)?) =
        privateSave { value.setRealtimeNotificationEnabled(isEnabled, completion) }

    override
    fun linkAndroidContact(
        androidContactId: String,
        data: PhoneContactBaseData?,
        imageId: String?,
        imageBitmap: Bitmap?,
        completion: ((Boolean) -> Unit)?
    ) =
        privateSave {
            value.linkAndroidContact(
                androidContactId, data, imageId, imageBitmap, completion
            )
        }

    override
    fun unlinkAndroidContactFromPerson(completion: ((Boolean) -> Unit)?) =
        privateSave { value.unlinkAndroidContactFromPerson(completion) }

    override
    fun addNegativeImage(imageId: String, completion: (() -> Unit)?) =
        privateSave { value.addNegativeImage(imageId, completion) }

    override
    fun addPositiveImage(imageId: String, completion: (() -> Unit)?) =
        privateSave { value.addPositiveImage(imageId, completion) }

    override
    fun addMaybeImage(imageId: String, completion: (() -> Unit)?) =
        privateSave { value.addMaybeImage(imageId, completion) }

    override
    fun deleteImage(imageId: String, completion: (() -> Unit)?) =
        value.deleteImage(imageId, completion)

    override
    fun setGroups(tagIds: Set<String>, completion: (() -> Unit)?) =
        privateSave { value.setGroups(tagIds, completion) }

	override
	fun delete(completion: (() -> Unit)?) =
		value.delete(completion)

    private
    /**
     * The parameter is the deferred edit, not a completion handler. It runs only after the session
     * commits and the value is reloaded, and callers' own completions fire from inside it.
     */
    fun privateSave(completion: () -> Unit) {
        // Log & get last inner object
        getLogger().verbose("privateSave {Id: $id, Type: ${UnrecognizedWrapper::class.java.simpleName}} ")
        val session = JalmetiaDatabase.session()
        saveIfNeeded(session)
        // The sync and reload happen inside the commit callback, so they see the record that
        // saveIfNeeded inserted.
        session.commit {
            JalmetiaDatabase.sync(db.faces.docName)
            // If the address book has no entry for this id, the current wrapper is kept unchanged.
            value = db.faces.addressBook[value.id]?.wrap() ?: value
            completion()
        }
    }

	override
	fun saveIfNeeded(session: Session) {
		getLogger().verbose("saveIfNeeded unrecognized person $id")
        // Recognized people get no insert, but privateSave still commits the session and runs the
        // edit.
        if (repo.people.isRecognized(id)) return
        // Collects every image id whose mapped contact equals this id, each paired with 1. For
        // example, images a and b mapped here give {a: 1, b: 1}.
        val imageToContactMappingForMe = db.faces.imageToContactMapping.query
            .whereStr({ it }, { isEqualTo(id) })
            .returnAsMap.keys.map { it to 1 }.toMap()
		val value = this.value.value
		// With Kotlin map addition, the right side wins on duplicate keys. An image id already in
		// imageIds therefore ends up with the value 1.
		value.imageIds = (value.imageIds + imageToContactMappingForMe).toMutableMap()
        session.insert(db.faces.addressBook, id, value)
        // Rewraps the modified record so reads through this object see the merged imageIds before
        // the commit finishes.
        this.value = value.wrap()
    }
}
