/*
 * Maps a stored MyMeContact record onto PersonInterface and turns person edits into database
 * writes. Read properties derive their values from the record's metadata strings and image map,
 * from the image-to-contact mapping, group and face stream tables, and from the phone's Android
 * contacts. Most mutators open a JalmetiaDatabase session, queue update, override or delete steps
 * built from small action objects, and commit them together with the caller's completion. merge,
 * commitChanges, setGroups and delete instead hand their work to a coroutine or an RxJava
 * computation thread and return at once. Top-level extensions merge metadata between two contacts
 * and link Android contacts or profile images.
 */
package com.jalmetia.logic_myme.repository.models.faces

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.interfaces.UUIDShort
import com.jalmetia.ble.multiProcess.MultiProcessCommunication
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.db.Session
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.image.uploader.ImageUploader
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonContactDetails
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonContactDetailsSource
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonContactDetailsType
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonPhotoMeta
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.logic_myme.repository.models.extensions.faces.containsPerson
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.addMetaDataRaw
import com.jalmetia.syncDocs.faces.MyMeContact
import com.jalmetia.syncDocs.faces.MyMeFace
import com.jalmetia.syncDocs.faces.MyMeMetadata
import com.jalmetia.syncDocs.faces.OriginEnum
import com.syroza.logger
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The flag is passed through as the wrapper's isInTransaction argument.
 */
fun MyMeContact.wrap(isFirstLetterLower: Boolean = false) = MyMeContactWrapper(this, isFirstLetterLower)
fun MyMeContact.wrapAsUnrecognized() = UnrecognizedWrapper(this.wrap())

// Merges phones, emails and negative contacts into anotherContact, then copies any other metadata it lacks.
internal fun MyMeContact.mergeMetaDataFromMe(anotherContact: MyMeContact) {
    logger.verbose("Will merge metadata from $id to ${anotherContact.id}")
    val labels = arrayListOf(MyMeMetaDataLabel.PHONES, MyMeMetaDataLabel.EMAILS, MyMeMetaDataLabel.NEGATIVE_CONTACTS_IDS)
    // Collects both contacts' metadata log entries keyed by log key, with anotherContact's entries
    // replacing this contact's on the same key; it is only used to see whether a label occurs at
    // all.
    val everyMetadata = mutableMapOf<String, MyMeMetadata>()
    // Side effect: entries whose origin is phone_contacts get origin user set on the entry objects
    // read from each log.
    this.changeMetadataOrigin(everyMetadata)
    anotherContact.changeMetadataOrigin(everyMetadata)

    for (label in labels) {
        val array = everyMetadata.values.filter {
            it.label == label.dbValue
        }
        // A label absent from both logs is skipped, so no value is written for it.
        if (array.isEmpty()) {
            continue
        }
        val thisValue = anotherContact.metadata[label.dbValue]
        val oldValue = this.metadata[label.dbValue]
        // Both existing values are unioned rather than one replacing the other.
        val value = when (label) {
            MyMeMetaDataLabel.PHONES, MyMeMetaDataLabel.EMAILS -> parsePhonesAndEmails(thisValue, oldValue)
            MyMeMetaDataLabel.NEGATIVE_CONTACTS_IDS -> parseNegativeContacts(thisValue, oldValue)
            else -> ""
        }
        anotherContact.addMetaDataRaw(label.dbValue, value)
    }
    // Runs after the label loop, so the merged phones, emails and negative ids are not
    // overwritten, and any other key anotherContact already has is kept as is.
    for (item in metadata) {
        if (!anotherContact.metadata.containsKey(item.key)) {
            anotherContact.addMetaDataRaw(item.key, item.value)
        }
    }
}

/**
 * Unions two JSON arrays into one without repeats, the first argument's items first: ["a","b"] and
 * ["b","c"] give ["a","b","c"]. A null string parses to null and counts as empty; malformed JSON
 * throws from Gson.
 */
private fun parseNegativeContacts(string: String?, oldString: String?): String {
    val set = (MultiProcessCommunication.gson.fromJson(string, ArrayList::class.java) ?: ArrayList<Any?>()) + (MultiProcessCommunication.gson.fromJson(oldString, ArrayList::class.java) ?: ArrayList<Any?>())
    return MultiProcessCommunication.gson.toJson(set.toSet())
}

/**
 * Splits both comma lists, puts the old list first and drops repeats: old "111,222" and new
 * "222,333" give "111,222,333"; a null value adds nothing.
 */
private fun parsePhonesAndEmails(string: String?, oldString: String?): String {
    val array = string?.split(",") ?: listOf<String>()
    val oldArray = oldString?.split(",") ?: listOf<String>()
    return (oldArray + array).distinct().joinToString(",") {
        it.replace("", "")
    }
}

/**
 * Fills mutableMap from this contact's metadataLog, relabelling phone_contacts origins as user on
 * those same entry objects; a key already in the map is overwritten.
 */
private fun MyMeContact.changeMetadataOrigin(mutableMap: MutableMap<String, MyMeMetadata>) {
    for (item in this.metadataLog) {
        val metaValue = item.value
        if (metaValue.origin == OriginEnum.phone_contacts) {
            metaValue.origin = OriginEnum.user
        }
        mutableMap[item.key] = metaValue
    }
}

fun MyMeContact.setRealtimeNotification(value: Boolean) {
    // Stores the flag as the string "true" or "false"; realtimeNotificationsEnabled treats only
    // "false" as off.
    this.addMetaData(MyMeMetaDataLabel.REALTIME_NOTIFICATION, if (value) "true" else "false")
}

fun MyMeContact.linkToAndroidContact(androidContactId: String, name: String?, nativeContactImageId: String?, nativeContactImage: Bitmap?) {
    // The Android id is always written, the name only when non-null, and the image uploaded only
    // when both bitmap and id are given.
    this.addMetaData(MyMeMetaDataLabel.ANDROID_CONTACT, androidContactId)
    name?.let {
        this.addMetaData(MyMeMetaDataLabel.NAME, it)
    }
    if (nativeContactImage != null && nativeContactImageId != null) {
        this.uploadProfileImage(nativeContactImage, nativeContactImageId)
    }
}

fun MyMeContact.uploadProfileImage(imageBitmap: Bitmap, imageId: String) {
    // The upload gets empty success and failure callbacks, so its outcome is not observed; the
    // PROFILE_IMAGE metadata and the positive image entry are written in the same call either way.
    ImageUploader.uploadImage(imageId, imageBitmap, 1, {}, {})
    this.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, imageId)
    this.addImage(imageId, ImagePositiveness.YES)
}

/**
 * Wraps one address book contact: id is fixed from initialValue at construction, while the getters
 * read through value at call time.
 */
class MyMeContactWrapper(initialValue: MyMeContact, isInTransaction: Boolean) : PersonInterface {
    override val id: String = initialValue.id
    /**
     * The record comes from RefreshFromContainer for db.faces.addressBook and this id, starting
     * from initialValue and given the isInTransaction flag.
     */
    internal val value: MyMeContact by RefreshFromContainer(db.faces.addressBook, id, initialValue, isInTransaction)

    override val isRecognized : Boolean
        get() = repo.people.isRecognized(id)

    /**
     * Missing or non-string metadata gives an empty string rather than null.
     */
    override val profileImage: String
        get() = (value.metadata[MyMeMetaDataLabel.PROFILE_IMAGE.dbValue] as? String) ?: ""

    /**
     * Adds the first meeting's duration to its timestamp and multiplies by 1000: timestamp 100 and
     * duration 20 give 120000; null when there are no meetings.
     */
    override val timestampLastSeen: Long?
        get() = this.meetings.firstOrNull()?.let { (it.timestamp + it.duration) * 1000 }

    /**
     * Meeting ids come from the computed people data for this id, deduplicated through a set, and
     * each face record is wrapped as a meeting.
     */
    override val meetings: List<MeetingInterface>
        get() = db.faces.faceStream.get(db.computedData.people.getSortedMeetings(id)
                .orEmpty()
                .toSet()).map(MyMeFace::wrapAsMeeting)

    /**
     * Text before the first space: "Ann Lee Smith" gives "Ann"; a name without spaces is returned
     * whole, and no name gives an empty string.
     */
    override val firstName: String
        get() = displayName.split(" ".toRegex(), 2).first()

    override val displayName: String
        get() = value.metadata[MyMeMetaDataLabel.NAME.dbValue] as? String ?: ""

    override val androidContact: String?
        get() = value.metadata[MyMeMetaDataLabel.ANDROID_CONTACT.dbValue] as? String

    val groups: List<GroupInterface>
        get() = getAllGroups()

    /**
     * imageIds maps image id to an ImagePositiveness number; this getter and the next two pick the
     * ids carrying NO, YES or MAYBE.
     */
    override val negativeImages: Set<String>
        get() = value.imageIds.filterValues { it == ImagePositiveness.NO.number }.keys

    override val positiveImages: Set<String>
        get() = value.imageIds.filterValues { it == ImagePositiveness.YES.number }.keys

    override val maybeImages: Set<String>
        get() = value.imageIds.filterValues { it == ImagePositiveness.MAYBE.number }.keys

    override val automaticImages: Set<String>
        get() {
            // Images the mapping table assigns to this contact, minus any already present in
            // imageIds with any positiveness.
            return db.faces.imageToContactMapping.query.apply {
                where(MergedIdIdentity) { isEqualTo(value.id) }
            }.returnAsMap.keys.filter { it !in value.imageIds.keys }.toSet()
        }

    override val imagesIds: Set<String>
        get() = value.imageIds.keys.toSet()

    override val negativeContacts : Set<String>
        get() {
        // Parsed from a JSON array under NEGATIVE_CONTACTS_IDS; missing metadata or malformed JSON
        // gives an empty set instead of an exception.
        return value.metadata[MyMeMetaDataLabel.NEGATIVE_CONTACTS_IDS.dbValue]?.let { negativeContactsString ->
            try {
                Gson().fromJson<Set<String>>(negativeContactsString, object : TypeToken<Set<String>>() {}.type)
            } catch (exception : JsonSyntaxException)
            {
                emptySet<String>()
            }
        } ?: emptySet()
    }

    override val social: Map<ExternalTagSource, Boolean>
        get() = emptyMap()

    override val photos: List<PersonPhotoMeta>
        get() = getAllPhotos()

    override val contactDetails: List<PersonContactDetails>
        get() {
            val contactDetails = mutableListOf <PersonContactDetails>()
            contactDetails.addAll(getAndroidContactMetaData())
            contactDetails.addAll(getContactDetailsMetaData())

            return contactDetails
        }

    override val emails: List<String>
        get() = contactDetails.filter { it.type == PersonContactDetailsType.EMAIL }.map { it.value }

    override val phones: List<String>
        get() = contactDetails.filter { it.type == PersonContactDetailsType.PHONE }.map { it.value }

    override val linkedInId: String?
        get() = (value.metadata[MyMeMetaDataLabel.LINKEDIN_ID.dbValue] as? String)?.takeIf { it.isNotEmpty() }

    override val fbId: String?
        get() = (value.metadata[MyMeMetaDataLabel.FACEBOOK_ID.dbValue] as? String)?.takeIf { it.isNotEmpty() }

    override val twitterId: String?
        get() = (value.metadata[MyMeMetaDataLabel.TWITTER_ID.dbValue] as? String)?.takeIf { it.isNotEmpty() }

    override val companyName : String
        get() = value.metadata[MyMeMetaDataLabel.COMPANY_NAME.dbValue] as? String ?: ""

    override val realtimeNotificationsEnabled: Boolean
            get() = value.metadata[MyMeMetaDataLabel.REALTIME_NOTIFICATION.dbValue] as? String != "false"



    override fun merge(into: PersonInterface, onCompletion : ((PersonInterface) -> Unit)?) {
        // Returns at once; mergeInto runs in a GlobalScope coroutine and reports through
        // onCompletion.
        logger.verbose("Will merge $logIdentity into ${into.logIdentity} ")
        GlobalScope.launch {
            this@MyMeContactWrapper.mergeInto(into, onCompletion)
        }
    }

    override fun setName(name: String, onCompletion: (() -> Unit)?) {
        logger.verbose("Will set new name $name for id $id ")

        logger.verbose("setName $logIdentity ")
        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, NameMetaDataSetter(name))
        session.commit(onCompletion)
    }

    override fun setProfileImage(imageId: String?, onCompletion: (() -> Unit)?) {
        logger.verbose("Will set new profile image for $id")

        val session = JalmetiaDatabase.session()
        // A null id queues AddNegativeMetaDataAction instead of a new profile image.
        session.update(db.faces.addressBook, id, if (imageId != null) ProfileImageMetaDataSetter(imageId) else AddNegativeMetaDataAction)
        session.commit(onCompletion)
    }

    override fun setNotSamePerson(negativePerson : PersonInterface, negativeImageId : String?, onCompletion: (() -> Unit)?) {
        // The image step runs inside addNegativePerson's completion, so onCompletion fires once,
        // after both writes, or after the first alone when no image id is given.
        addNegativePerson(negativePerson.id) {
            if (negativeImageId != null)
            {
                addNegativeImage(negativeImageId, onCompletion)
            } else {
                onCompletion?.invoke()
            }
        }
    }

    override fun addNegativeImage(imageId: String, onCompletion: (() -> Unit)?) {
        logger.verbose("Will add negative image - $imageId for $id")

        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, AddNegativeImageAction(imageId))

        val contactIdForImageId = repo.people.contactIdForImageId(imageId)
        // The mapping is repointed to a fresh UUIDShort id only when it currently names this
        // contact, so an image claimed by another contact keeps its mapping.
        if (contactIdForImageId == id) {
            session.override(db.faces.imageToContactMapping, imageId, UUIDShort().string)
        } else {
            logger.warning("request to addNegativeImage for contact ($id) but image ($imageId) not pointing at contact - image points at $contactIdForImageId")
        }

        // A negative image must not remain the profile image, so the profile metadata is cleared
        // in the same commit.
        if (this.profileImage == imageId) {
            session.update(db.faces.addressBook, id, ClearProfileImageMeta)
        }
        session.commit(onCompletion)
    }

    override fun addPositiveImage(imageId: String, onCompletion: (() -> Unit)?) {
        logger.verbose("Will add positive image - $imageId for ${value.logIdentity}")

        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, AddPositiveImageAction(imageId))

        // Repoints the mapping to this contact only if the image already has a mapping entry; no
        // new entry is created.
        db.faces.imageToContactMapping[imageId]?.apply {
            session.override(db.faces.imageToContactMapping, imageId, id)
        }
        session.commit(onCompletion)
    }

    override fun addMaybeImage(imageId: String, onCompletion: (() -> Unit)?) {
        logger.verbose("Will add maybe image - $imageId for ${value.logIdentity}")

        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, AddMaybeImageAction(imageId))
        session.commit(onCompletion)
    }

    override fun deleteImage(imageId: String, onCompletion: (() -> Unit)?) {
        // Removes the image from the contact, its mapping, the profile slot if it held it, and
        // every face stream record with that image id, all in one commit.
        logger.verbose("Will delete image - $imageId for ${value.logIdentity}")

        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, DeleteImageCallback(imageId))
        session.delete(db.faces.imageToContactMapping, imageId)
        if (imageId == this.profileImage) {
            session.update(db.faces.addressBook, id, ClearProfileImageMeta)
        }
        db.faces.faceStream.query.apply {
            whereNullable(FaceImageId, ImageIdEquals(imageId))
        }.returnAsList.forEach {
            session.delete(db.faces.faceStream, it.id)
        }
        session.commit(onCompletion)
    }

    override fun setGroups(tagIds: Set<String>, onCompletion: (() -> Unit)?) {
        logger.verbose("Will set groups: ${tagIds.toString()}. for $logIdentity ")
        // Returns at once; GroupsUpdateRunnable compares every group against tagIds on an RxJava
        // computation thread.
        Schedulers.computation().scheduleDirect(GroupsUpdateRunnable(this, tagIds, onCompletion))
    }

    override fun delete(onCompletion: (() -> Unit)?) {
        logger.verbose("delete $logIdentity ")

        // The Android source ids go to the deleted group synchronously, before DeleteContactTask
        // is scheduled on a computation thread.
        RepositoryGroups().addContactIdToDeletedGroup(PhoneContactsHelper.sourceIdsFromString(repo.people.get(id).androidContact))

        Schedulers.computation().scheduleDirect(DeleteContactTask(this, onCompletion))
    }

    override fun linkAndroidContact(androidContactId: String, phoneContactBaseData : PhoneContactBaseData?, thumbnailImageId: String?, imageBitmap: Bitmap?, onCompletion: ((Boolean) -> Unit)?) {
        logger.verbose("linkAndroidContact $logIdentity")
        // If another wrapper is already linked to this Android contact, this person is merged into
        // it and onCompletion gets true; otherwise the link is written here.
        val contactWrapper = PhoneContactsHelper.getContactByContactIdMap()[androidContactId]
        when (contactWrapper) {
            is MyMeContactWrapper -> merge(contactWrapper) { _ -> onCompletion?.invoke(true) }
            else -> {
                val session = JalmetiaDatabase.session()
                session.update(db.faces.addressBook, id, AndroidContactLink(androidContactId, phoneContactBaseData, thumbnailImageId, onCompletion, imageBitmap))
                if (thumbnailImageId != null) { // map the thumbnail image directly to this person
                    db.faces.imageToContactMapping[thumbnailImageId]?.apply { // only if a mapping for the image already exists
                        session.override(db.faces.imageToContactMapping, thumbnailImageId, id)
                    }
                }
                session.commit(AndroidContactLinkDone(androidContactId, phoneContactBaseData, thumbnailImageId, onCompletion, imageBitmap))
                // Group membership and the thumbnail upload are issued right after the commit
                // call, not from its completion.
                repo.groups.addContactIdToPhoneContactsGroup(setOf(id))
                if (imageBitmap != null && thumbnailImageId != null) {
                   ImageUploader.uploadImage(thumbnailImageId, imageBitmap, 1, AndroidContactLinkNoOp, AndroidContactLinkNoOp)
                }
            }
        }
    }

    override fun unlinkAndroidContactFromPerson(onCompletion: ((Boolean) -> Unit)?) {
        logger.verbose("unlinkAndroidContactFromPerson $logIdentity")
        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, UnlinkAndroidContactSetter)
        // UnlinkCompletion reports false to the caller; removal from the phone contacts group is
        // issued after the commit call.
        session.commit(UnlinkCompletion(onCompletion))
        repo.groups.removeContactIdFromPhoneContactsGroup(setOf(id))
    }

    override fun setRealtimeNotificationEnabled(enabled: Boolean, onCompletion: (() -> Unit)?) {
        val session = JalmetiaDatabase.session()
        session.update(db.faces.addressBook, id, SetRealtimeNotificationAction(enabled))
        session.commit(onCompletion)
    }

    override val nextProfileImage: String? get() {
        // Second entry of photos, whose first entry is the profile image when one is set: profile
        // "p1" with one positive image "p2" gives "p2"; fewer than two photos gives null.
        val faces = photos
        if ((faces?.size ?: 0) < 2) return null
        return faces[1].photoId
    }

    /**
     * Name of the group with the fewest members, the first such on ties; null when the person is
     * in no group.
     */
    override val smallestGroup: String? get() = groups.minByOrNull { it.peopleIds.size }?.name


    private fun getAllGroups(): List<GroupInterface> {
        // Scans every stored group and keeps those whose membership contains this id.
        return db.faces.groups.queryBuilder().returnAsList().filter {
            it.containsPerson(id)
        }.map { it.wrapAsGroup() }
    }

    private fun getAllPhotos(): List<PersonPhotoMeta> {
        // The set's insertion order decides photo order: profile image first unless empty or the
        // text "no profile image", then imageIds entries valued 1, then mapping rows matching this
        // id under PhotoIdIdentity; repeats collapse.
        val photoIds = mutableSetOf<String>()
        if (profileImage != "no profile image" && profileImage.isNotEmpty()) photoIds.add(profileImage)
        photoIds.addAll(value.imageIds.filterValues { it == 1 }.keys)
        photoIds.addAll(db.faces.imageToContactMapping.query.apply {
            whereStr(PhotoIdIdentity) { isEqualTo(id) }
        }.returnAsMap.keys)
        return photoIds.map { PersonPhotoMeta(it, "", "") }
    }

    /**
     * Inside run, this is onCompletion; an id already listed is reported done at once with nothing
     * written, otherwise the whole enlarged set is stored and committed.
     */
    internal fun addNegativePerson(personId: String, onCompletion: (() -> Unit)?) = onCompletion.run {
        logger.verbose("Will set negative contact id :$personId for $id")
        val session = JalmetiaDatabase.session()
        val negativeContactsIds = negativeContacts.toMutableSet()
        if (personId in negativeContactsIds) {
            this?.invoke()
            return@run
        }
        negativeContactsIds.add(personId)

        session.let {
            setNegativeContacts(it, negativeContactsIds)
            it.commit(onCompletion)
        }
    }

    /**
     * Mirrors addNegativePerson: an id not in the set finishes at once, otherwise the reduced set
     * replaces the stored one.
     */
    internal fun removeNegativePerson(personId: String, onCompletion: (() -> Unit)?) = onCompletion.run {
        logger.verbose("Will remove negative contact id: $personId for $id")
        val session = JalmetiaDatabase.session()
        val negativeContactsIds : MutableSet<String> = negativeContacts.toMutableSet()
        if (personId !in negativeContactsIds) {
            this?.invoke()
            return@run
        }
        negativeContactsIds.remove(personId)

        session.let {
            setNegativeContacts(it, negativeContactsIds)
            it.commit(onCompletion)
        }
    }

    /**
     * Replaces the whole stored set rather than adding one id, so callers pass the complete new
     * set.
     */
    private fun setNegativeContacts(session: Session, negativeContactsIds: Set<String>) {
        logger.verbose("Will set negative contacts id :$negativeContactsIds for $id")
        session.update(db.faces.addressBook, id, NegativeContactsMetaDataSetter(negativeContactsIds))
    }

    private fun getAndroidContactMetaData(): List<PersonContactDetails> {
        // Empty when no Android contact is linked or the helper has no data for it; emails are
        // listed before phones, tagged ANDROID.
        val contactId = androidContact ?: return emptyList()
        val androidMetaData = PhoneContactsHelper.getPhoneContactMetaData(contactId) ?: return emptyList()

        val contactDetails = mutableListOf<PersonContactDetails>()
        contactDetails.addAll(androidMetaData.emails.map { PersonContactDetails(PersonContactDetailsType.EMAIL, it, PersonContactDetailsSource.ANDROID) })
        contactDetails.addAll(androidMetaData.phones.map { PersonContactDetails(PersonContactDetailsType.PHONE, it, PersonContactDetailsSource.ANDROID) })

        return contactDetails
    }

    private fun getContactDetailsMetaData() : List<PersonContactDetails> {
        val contactDetails = mutableListOf<PersonContactDetails>()

        value.metadata[MyMeMetaDataLabel.PHONES.dbValue]?.let {
            val phones = it
            // The emptiness check matters because splitting an empty string yields one empty
            // entry; "111,222" gives two PHONE entries tagged MYME.
            if (phones.isNotEmpty()) {
                contactDetails.addAll(phones.split(",").map { PersonContactDetails(PersonContactDetailsType.PHONE, it, PersonContactDetailsSource.MYME) })
            }
        }

        value.metadata[MyMeMetaDataLabel.EMAILS.dbValue]?.let {
            val emails = it
            if (emails.isNotEmpty()) {
                contactDetails.addAll(emails.split(",").map { PersonContactDetails(PersonContactDetailsType.EMAIL, it, PersonContactDetailsSource.MYME) })
            }
        }

        return contactDetails
    }

    override fun commitChanges(changes : Map<EditChanges,Any?>, onCompletion: (() -> Unit)?) {
        // Returns at once; commitChangesAsync applies the edits in a GlobalScope coroutine.
        GlobalScope.launch {
            this@MyMeContactWrapper.commitChangesAsync(changes, onCompletion)
        }
    }

    override fun hashCode(): Int {
        // Hashing by id alone agrees with equals, which also requires equal ids.
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Equal only for the same class with equal ids and equal current records.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MyMeContactWrapper

        if (id != other.id) return false
        if (value != other.value) return false
        return true
    }
}

/**
 * How a record shows in the log: its id and its class, e.g. "{Id: a1b2, Type: MyMeContact}".
 */
internal val Loggable.logIdentity: String
    get() = "{Id: $id, Type: ${javaClass.simpleName}}"
