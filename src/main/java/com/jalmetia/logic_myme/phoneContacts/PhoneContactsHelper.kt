/*
 * Reads the device address book through the contacts content provider, turns its rows into
 * PhoneContactBaseData with one entry per contact id, and links those contacts to stored
 * MyMeContact records by source id. The singleton needs an Application from init before any
 * provider query; until then those readers return an empty list or null. Each Data row triggers
 * extra per-contact lookups for phones, emails and company, and the rows are then grouped by
 * contact id. A timestamp in default shared preferences narrows the modified-contacts query, and
 * contactBySourceId caches source-id-to-record lookups for later existence checks.
 */
package com.jalmetia.logic_myme.phoneContacts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.MediaStore
import android.telephony.PhoneNumberUtils

import androidx.core.content.ContextCompat

import com.interfaces.UUIDShort
import com.syroza.logger
import com.jalmetia.logic_common.PhoneUuidLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.models.faces.MyMeContactWrapper
import com.jalmetia.logic_myme.repository.models.faces.wrap
import com.jalmetia.syncDocs.faces.MyMeContact

import io.reactivex.subjects.BehaviorSubject

import java.util.Date

@SuppressLint("StaticFieldLeak")
object PhoneContactsHelper {
    /**
     * One Data row in cursor form. A contact spread over several rows yields several of these, and
     * toListOfBaseData later folds them into one entry per contactId.
     */
    private data class PhoneContactCursorOutput(
            val sourceId: String?,
            val name: String?,
            val imageUri: Uri?,
            val contactId: Long,
            val phoneNumber: String?,
            val email: String?,
            val companyName: String?
    )

    /**
     * Created with a Unit value, so every subscriber receives one emission as soon as it
     * subscribes.
     */
    val phoneContactsChangedRx: BehaviorSubject<Unit> = BehaviorSubject.createDefault(Unit)
    var androidPhoneContactsUploaded = false

    /**
     * Kept in the singleton for the life of the process; the StaticFieldLeak suppression on the
     * object covers this static reference.
     */
    private var application: Application? = null
            
    fun init(application: Application){
        this.application = application
    }

    /**
     * Re-read on every access and null until init has run, which is why each reader starts by
     * bailing out on null.
     */
    private val appContext : Context? get() = application?.applicationContext

    /**
     * Passes no selection, so every Data row is read and every row costs three more metadata
     * queries. Without init or READ_CONTACTS the result is an empty list rather than an error.
     */
    fun getAllPhoneContacts(): List<PhoneContactBaseData> {
        val appContext = appContext ?: return emptyList()

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }

        val phoneContactsQueryProjection: Array<String> = getPhoneContactsQueryProjection()
        val phoneContactQueryCursor: Cursor? = getPhoneContactsQueryCursor(appContext, phoneContactsQueryProjection, null, null)

        return if (phoneContactQueryCursor != null) {
            getContactListFromCursor(phoneContactQueryCursor)
        } else emptyList()
    }

    /**
     * Nothing here moves the stored timestamp forward. Unless updateLastModified is called after
     * processing, the next call returns the same contacts again.
     */
    fun getAllModifiedPhoneContacts(): List<PhoneContactBaseData> {
        logger.verbose("uploadPhoneContacts: Getting all modified contacts")
        val appContext = appContext ?: return emptyList()
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }

        val phoneContactsQueryProjection: Array<String> = getPhoneContactsQueryProjection()
        // Both sides are epoch milliseconds. With a stored value of 1000, only rows whose contact
        // was updated at 1000 or later match; with no stored value the default 0 matches every
        // row.
        val selection = "${ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP}>=?"
        val selectionArgs = arrayOf(getLastModified(appContext).toString())
        val phoneContactQueryCursor: Cursor? = getPhoneContactsQueryCursor(appContext, phoneContactsQueryProjection, selection, selectionArgs)
        return if (phoneContactQueryCursor != null) {
            val result = getContactListFromCursor(phoneContactQueryCursor)
            logger.verbose("uploadPhoneContacts: All modified contacts fetched successfully - ${result.size} contacts")
            result
        } else {
            emptyList()
        }
    }

    /**
     * Only CONTACT_ID, SOURCE_ID, DISPLAY_NAME and PHOTO_URI are read back from these rows;
     * phones, emails and company come from separate per-contact queries in getContactMetaData.
     */
    private fun getPhoneContactsQueryProjection() = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Email.DATA1,
            ContactsContract.Data.DISPLAY_NAME)

    /**
     * No sort order is requested; getContactListFromCursor sorts by name after grouping.
     */
    private fun getPhoneContactsQueryCursor(context: Context, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?): Cursor? {
        return context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)
    }

    /**
     * Returns 0 when the key was never written or after clearLastModified, which makes the
     * modified query match everything.
     */
    private fun getLastModified(context: Context): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPref.getLong("contact last modified timestamp", 0)
    }

    /**
     * Stores the current wall-clock time. apply writes asynchronously, but an immediate read
     * through the same preferences already sees the new value.
     */
    fun updateLastModified(context: Context) {
        val newLastModified = Date().time
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("contact last modified timestamp", newLastModified).apply()
    }

    /**
     * After this the next getAllModifiedPhoneContacts call behaves like a full read, because
     * getLastModified falls back to 0.
     */
    fun clearLastModified(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("contact last modified timestamp").apply()
    }

    /**
     * Consumes and closes the cursor, so callers must not touch it afterwards. sortedBy places
     * contacts with a null name first.
     */
    private fun getContactListFromCursor(queryCursor: Cursor): List<PhoneContactBaseData> {
        val result = mutableListOf<PhoneContactCursorOutput>()
        if (queryCursor.count > 0) {
            queryCursor.moveToFirst()
            result.add(createPhoneContactDataFromCursor(queryCursor))
            while (queryCursor.moveToNext()) {
                result.add(createPhoneContactDataFromCursor(queryCursor))
            }
        }
        queryCursor.close()

        return toListOfBaseData(result)
                .sortedBy { contact -> contact.name }
    }

    /**
     * Mutates the first element in place and returns it. Later entries only fill blanks in name,
     * images, uniqueKey and company, while source ids are unioned and their string rebuilt. Emails
     * and phones are joined, so "a@x" and "b@x" become "a@x,b@x", and "123" twice becomes
     * "123,123". Returns null for an empty list.
     */
    private fun mergePhoneContactsQueryResults(list: List<PhoneContactBaseData>): PhoneContactBaseData? {
        if (list.isEmpty()) return null
        val result: PhoneContactBaseData = list.first()
        list.drop(1).forEach {
            result.name = if (result.name.isNullOrEmpty()) {
                it.name
            } else {
                result.name
            }

            if (it.contactSourceIds.isNotEmpty()) {
                result.contactSourceIds += it.contactSourceIds
                result.contactSourceIdString = sourceIdsToString(result.contactSourceIds)
            }

            result.imageId = result.imageId ?: it.imageId

            result.imageUri = result.imageUri ?: it.imageUri

            result.uniqueKey = if (result.uniqueKey.isEmpty()) {
                it.uniqueKey
            } else {
                result.uniqueKey
            }

            result.companyName =
                    if (result.companyName.isNullOrEmpty()) {
                        it.companyName
                    } else {
                        result.companyName
                    }

            result.email =
                    if (result.email.isNullOrEmpty()) {
                        it.email
                    } else if (it.email.isNullOrEmpty()) {
                        result.email
                    } else {
                        result.email + "," + it.email
                    }
            result.phoneNumber =
                    if (result.phoneNumber.isNullOrEmpty()) {
                        it.phoneNumber
                    } else if (it.phoneNumber.isNullOrEmpty()) {
                        result.phoneNumber
                    } else {
                        result.phoneNumber + "," + it.phoneNumber
                    }
        }
        return result
    }

    /**
     * Builds one placeholder per id, so {"a","b"} gives "IN (?,?)". Every matching contact id is
     * then merged into a single result, even when the ids belong to different contacts.
     */
    fun getContactFromSourceId(sourceIds: Set<String>): PhoneContactBaseData? {
        val appContext = appContext ?: return null
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val phoneContactsQueryProjection: Array<String> = getPhoneContactsQueryProjection()
        val phoneContactQueryCursor: Cursor? = getPhoneContactsQueryCursor(appContext,
            phoneContactsQueryProjection, "${ContactsContract.RawContacts.SOURCE_ID} IN (${sourceIds.joinToString(",") { "?" }})", sourceIds.toTypedArray())
        val result = phoneContactQueryCursor?.let { getContactListFromCursor(it) }
        return if (!result.isNullOrEmpty()) {
            mergePhoneContactsQueryResults(result)
        } else null
    }

    /**
     * Resolves the contact id from the picked uri, reads the first non-empty display name among
     * that contact's entity rows, and then searches by that name. An empty name is still passed on
     * to getContactDataFromName.
     */
    fun getContactDataFromUri(uri: Uri?): PhoneContactBaseData? {
        if (uri == null) return null
        val appContext = appContext ?: return null
        val contactId = getContactIdFromUri(uri) ?: return null
        var name = ""
        val cursor: Cursor = appContext.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                contactId).buildUpon().appendPath("entities").build(),
            arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null
        ) ?: return null

        if (cursor.count > 0) {
            cursor.moveToFirst()
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
            // Entity rows can carry an empty or null display name, so scanning continues until a
            // non-empty one appears or the rows run out.
            while (name.isEmpty() && cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
            }
        }
        cursor.close()

        return getContactDataFromName(name)
    }

    /**
     * Reads the _ID column of the first row and closes the cursor on both paths. The apply block
     * closes it only after getString has already returned the value.
     */
    private fun getContactIdFromUri(uri: Uri): String? {
        val appContext = appContext ?: return null
        val cursor = appContext.contentResolver.query(uri,
            null, null, null, null) ?: return null
        return if (!cursor.moveToFirst()) {
            cursor.close()
            null
        } else {
            val colIdx =
                cursor.getColumnIndex(ContactsContract.Data._ID)
            cursor.getString(colIdx).apply {
                cursor.close()
            }
        }
    }

    /**
     * Matches any Data row whose data1 equals the text; for structured-name rows that column holds
     * the display name. A null projection returns all columns, so the later column lookups can
     * find what they need.
     */
    fun getContactDataFromName(name: String?): PhoneContactBaseData? {
        if (name == null ) return null
        val selectionArgs = arrayOf(name)
        val appContext = appContext ?: return null
        val cursor: Cursor = appContext.contentResolver.query(ContactsContract.Data.CONTENT_URI,
            null, "${ContactsContract.Data.DATA1} = ?",
            selectionArgs, null) ?: return null
        val  list = getContactListFromCursor(cursor)
        return mergePhoneContactsQueryResults(list)
    }

    /**
     * Reads four columns from the row, then runs three queries for that contact through
     * getContactMetaData. Without an app context the row keeps empty phone, email and company
     * strings.
     */
    private fun createPhoneContactDataFromCursor(queryCursor: Cursor): PhoneContactCursorOutput {
        val contactId = queryCursor.getLong(queryCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))
        val sourceId = queryCursor.getString(queryCursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID))
        val name = queryCursor.getString(queryCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
        val imageUriString = queryCursor.getString(queryCursor.getColumnIndex(ContactsContract.Data.PHOTO_URI))
        val imageUri = if (imageUriString == null) {
            null
        } else {
            Uri.parse(imageUriString)
        }
        val appContext = appContext
        return if (appContext != null) {
            val contactMetaData = getContactMetaData(appContext, contactId)
            PhoneContactCursorOutput(sourceId, name, imageUri, contactId,
            getPhoneNumbersSeparated(contactMetaData),
            getEmailsSeparated(contactMetaData),
                contactMetaData.company)
        } else {
            PhoneContactCursorOutput(sourceId, name, imageUri, contactId,
                "", "", "")
        }
    }

    /**
     * Drops voicemail numbers, strips separators and removes duplicates. For example, "555-1234"
     * and "555 1234" both become "5551234" and appear once.
     */
    private fun getPhoneNumbersSeparated(contactMetaData: PhoneContactMetaData): String =
            contactMetaData.phones.filter { !PhoneNumberUtils.isVoiceMailNumber(it) }.map { PhoneNumberUtils.stripSeparators(it)}.toSet().joinToString(",")

    private fun getEmailsSeparated(contactMetaData: PhoneContactMetaData): String = contactMetaData.emails.toSet().joinToString(",")

    /**
     * Returns the contact id only when the part after the first "%" matches this device's current
     * or previous uuid. For example, "42%" followed by this device's uuid gives 42. A text with no
     * "%" returns null, and so does a non-numeric prefix, which throws NumberFormatException and
     * falls through.
     */
    fun extractContactIdFromPhone(contactAndPhoneId: String): Long? {

        // phone contact id is in the form of "<contactId>%<deviceId>"
        if(!contactAndPhoneId.contains("%")){
            return null
        }
        try {
            val split = contactAndPhoneId.split("%")
            val contactId = split[0].toLong()
            val contactDeviceId = split[1]
            if ((contactDeviceId == PhoneUuidLogic.getInstance().phoneUuid) ||
                    (contactDeviceId == PhoneUuidLogic.getInstance().phoneUuidOld)) {
                return contactId
            }
        } catch (e: NumberFormatException) {
        }
        return null
    }

    /**
     * Any exception from decoding, such as a missing or unreadable image, is turned into null.
     */
    fun convertImageUriToInputBitmap(imageUri: Uri?): Bitmap? {
        imageUri ?: return null
        val appContext = appContext ?: return null
        return try {
            MediaStore.Images.Media.getBitmap(appContext.contentResolver, imageUri)
        } catch (e: Exception) {
            null
        }

    }

    /**
     * Returns metadata only when READ_CONTACTS is granted and the id string names a contact on
     * this device.
     */
    fun getPhoneContactMetaData(contactAndPhoneId: String): PhoneContactMetaData? {
        val appContext = appContext ?: return null
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val contactId = extractContactIdFromPhone(contactAndPhoneId) ?: return null

        return getContactMetaData(appContext, contactId)
    }

    /**
     * Runs three provider queries per call. The company lookup uses the stored app context rather
     * than the context passed in.
     */
    private fun getContactMetaData(context: Context, contactId: Long): PhoneContactMetaData {
        val contactIdStr = contactId.toString()
        return PhoneContactMetaData(
                getContactPhones(context, contactIdStr),
                getContactEmails(context, contactIdStr),
                getContactCompany(contactIdStr))
    }

    /**
     * The set removes duplicate numbers before empty strings are filtered out.
     */
    private fun getContactPhones(context: Context, contactId: String): List<String> {
        val mutableList = mutableSetOf<String>()
        val cursor: Cursor? = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                arrayOf(contactId),
                null
        )

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                mutableList.add(phoneNumber)
            }
            cursor.close()
        }

        return mutableList.filter { it.isNotEmpty() }
    }

    /**
     * Follows the same pattern as getContactPhones, but reads the email data1 column.
     */
    private fun getContactEmails(context: Context, contactId: String): List<String> {
        val mutableList = mutableSetOf<String>()
        val cursor: Cursor? = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                arrayOf(contactId),
                null
        )

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1))
                mutableList.add(email)
            }
            cursor.close()
        }

        return mutableList.filter { it.isNotEmpty() }
    }

    /**
     * Only the first organization row is used; with no such row, or a null company, the result is
     * "".
     */
    private fun getContactCompany(contactId: String): String {
        var company = ""

        val whereName = "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?"
        val whereNameParams = arrayOf(contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        val nameCursor = appContext?.contentResolver?.query(
                ContactsContract.Data.CONTENT_URI,
                null, whereName, whereNameParams, null)
        if (nameCursor != null && nameCursor.moveToFirst()) {
            company = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)) ?: ""
        }
        nameCursor?.close()
        return company
    }


    /**
     * Drops rows that have no source id or have contact id 0, then turns each contactId group into
     * one entry. The uniqueKey gets a fresh UUIDShort on every call, so it differs between calls
     * for the same contact. The image id comes from the source ids, so {"b","a"} gives "!a#b.jpg".
     * Phones, emails and company are taken from the first row, and every row of a contact carries
     * the same metadata anyway.
     */
    private fun toListOfBaseData(list: List<PhoneContactCursorOutput>): List<PhoneContactBaseData> {
        return list
                .filter { it.sourceId != null && it.contactId != 0L }
                .groupBy { it.contactId }.map { (contactId, contactsCursorList) ->
                    val uniqueKey = contactId.toString() + "_" + UUIDShort().string
                    val contactSourceIds = contactsCursorList.mapNotNull { it.sourceId }.toMutableSet()
                    val mutlipleContactSourceIdString = sourceIdsToString(contactSourceIds)
                    PhoneContactBaseData(uniqueKey,
                            contactSourceIds,
                            mutlipleContactSourceIdString,
                            contactsCursorList.mapNotNull { it.name }.firstOrNull { it.isNotEmpty() },
                            contactsCursorList.mapNotNull { it.imageUri }.firstOrNull(),
                            contactsCursorList.map { sourceIdsToString(contactSourceIds) + ".jpg" }.firstOrNull(),
                            contactsCursorList.mapNotNull { it.phoneNumber }.firstOrNull(),
                            contactsCursorList.mapNotNull { it.email }.firstOrNull(),
                            contactsCursorList.mapNotNull {it.companyName}.firstOrNull()
                    )
                }
    }

    /**
     * Sorting makes the string independent of set order: {"b","a"} and {"a","b"} both give "!a#b".
     * An empty set gives "!".
     */
    fun sourceIdsToString(sourceIds: Set<String>): String {
        return "!" + sourceIds.toSortedSet().joinToString("#")
    }

    /**
     * Reverses sourceIdsToString: "!a#b" gives {"a","b"}. Every "!" is removed, not just the
     * leading one, and "!" alone gives a set holding one empty string. Null, or text without the
     * prefix, gives an empty set.
     */
    fun sourceIdsFromString(mutlipleSourceIdString: String?): Set<String> {
        return if (mutlipleSourceIdString?.startsWith("!") == true) {
            val sourceIds = mutlipleSourceIdString.replace("!","").split("#").toSet()
            sourceIds
        } else setOf()
    }
    
    /**
     * Null means the cache has not been built. Entries can map to null when
     * updateSourceIdToContactIdMap finds no record.
     */
    var contactBySourceId : MutableMap<String, MyMeContactWrapper?>? = null
        private set

    // SourceId -> MyMeContact
    fun initSourceIdToMyMeContactMap() {
        // Runs once. The empty map is assigned before filling, so a second call returns at once
        // even when no stored contacts matched. Only source ids that have a matching record are
        // added.
        if (contactBySourceId != null) return
        logger.verbose("uploadPhoneContacts: initializing contactBySourceId")
        contactBySourceId = mutableMapOf()

        val contactByContactIdMap = getContactByContactIdMap()
        if (!contactByContactIdMap.isEmpty()) {
            val phoneContactList = getAllPhoneContacts()
            phoneContactList.forEach(fun(contact: PhoneContactBaseData) {
                contact.contactSourceIds.forEach{
                    val myMeContact = contactByContactIdMap[it]
                    if (myMeContact != null) {
                        contactBySourceId?.put(it, myMeContact)
                    }
                }
            })
        }
    }

    // SourceId -> MyMeContact
    fun getContactByContactIdMap(): Map<String, MyMeContactWrapper> {

        // Expands each stored contact with a non-empty androidContact into one pair per source id.
        // If two records share a source id, toMap keeps the later one.
        val result = getAllMyMeContacts()
                .map { myMeContact ->
                    myMeContact.wrap()
                }
                .filter { myMeContact ->
                    !myMeContact.androidContact.isNullOrEmpty()
                }
                .flatMap { myMeContact ->
                    sourceIdsFromString(myMeContact.androidContact).map { it to myMeContact }
                }

        return result.toMap()
    }

    /**
     * The query excludes only null androidContact values; empty strings pass and are removed later
     * in getContactByContactIdMap.
     */
    private fun getAllMyMeContacts(): List<MyMeContact> {
        val qb = db.faces.addressBook.queryBuilder()
        qb.applyFiltering {
            wherePossibleNull { myMeContact ->
                myMeContact.wrap().androidContact }.isNotNull()
        }
        return qb.returnAsList()
    }
    
    /**
     * Creates the map if it is absent, which makes a later initSourceIdToMyMeContactMap call
     * return without scanning. The record is looked up by the contact's combined source-id string
     * and stored under each of its source ids, null included.
     */
    fun updateSourceIdToContactIdMap(phoneContactList: List<PhoneContactBaseData>) {
        if (contactBySourceId == null) {
            contactBySourceId = mutableMapOf()
        }
        phoneContactList.forEach { contact ->
            contact.contactSourceIds.forEach{
                val myMeContact = db.faces.addressBook.get(contact.contactSourceIdString)?.wrap()
                contactBySourceId?.put(it, myMeContact)
            }
        }
    }

    /**
     * Returns the first source id, in set iteration order, whose cached entry is non-null. It
     * returns null when the cache was never built or nothing matches.
     */
    fun getSourceIdIfContactExist(contactSourceIds: Set<String>) : String? {
        for (sourceId in contactSourceIds) {
            if (contactBySourceId?.get(sourceId.toString()) != null) return sourceId
        }
       return null
    }
}
