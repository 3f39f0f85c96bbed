/*
 * Runs one-time data migrations over the local faces database after the first sync has finished.
 * `start` records the build version the app was installed with, in a "migrations"
 * SharedPreferences file. It then waits for the first true `finishedFirstSync` value and runs six
 * migrations one after another on the io scheduler, each with its own database session. Several
 * migrations skip themselves when a preference key is present and write that key only in their
 * commit callback. `installationBuildVersion` gates the group migrations, including
 * `migrateExistingGroupsToDefaultGroups`, which is called from outside with its own completion.
 */
package com.jalmetia.logic_myme.migrations

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.Session
import com.jalmetia.logic_common.PhoneUuidLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.image.uploader.ImageUploader
import com.jalmetia.logic_myme.phoneContacts.AndroidContactsUploader
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.faces.linkToAndroidContact
import com.jalmetia.logic_myme.repository.models.faces.wrap
import com.jalmetia.logic_myme.repository.models.faces.wrapAsGroup
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.MyMeContact
import com.jalmetia.syncDocs.faces.OriginEnum

import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Migrations {

    /**
     * Build version recorded at first install, loaded by start. It stays -1 until start runs, so
     * both version gates pass before then: -1 > 54 and -1 >= 52 are false.
     */
    private var installationBuildVersion: Int = -1

    @JvmStatic
    fun start(context: Context, buildVersion: Int) {
        // One preference file holds both the install version and the per-migration done keys.
        val sp = context.getSharedPreferences("migrations", Context.MODE_PRIVATE)
        // Must be loaded before the subscription, because the version-gated migrations read it
        // when they run.
        installationBuildVersion = loadBuildVersion(buildVersion, sp)
        // filter plus take(1) react only to the first true emission, so the migrations run at most
        // once per start call. observeOn moves that work to an io thread.
        val dis = db.faces.finishedFirstSync
                .filter { it }
                .take(1)
                .observeOn(Schedulers.io())
                .subscribe {
                    // The calls run in this order on the same thread. migrateGroupsWithoutColors
                    // returns at once after launching a coroutine, so its work overlaps with the
                    // later migrations.
                    migrateGroupsWithoutColors(sp)
                    migratePositiveImagesBugFix(sp)
                    migrateMetadataInstancesTimestampsFromMsToSeconds(sp)
                    migrateFacesWithNonExistImage(sp)
                    migratePngProfileImagesToJpgFormat(context, sp)
                    migrateLinkedAndroidContactsOnCurrentUsedPhone(context, sp)
                }
        dis.neverDispose()
    }

    /**
     * The first call stores the current build and returns it. Later calls return the stored value,
     * so an app installed at 50 and now on 56 still reports 50.
     */
    private fun loadBuildVersion(buildVersion: Int, preferences: SharedPreferences): Int {
        return if (preferences.contains("installationBuildVersion")) {
            preferences.getInt("installationBuildVersion", buildVersion)
        } else {
            preferences.edit().putInt("installationBuildVersion", buildVersion).apply()
            buildVersion
        }
    }

    /**
     * Merges user groups whose name matches a default group's display name into that default group
     * and deletes them. Installs newer than build 54 get only the completion call.
     */
    fun migrateExistingGroupsToDefaultGroups(defaultGroups: Array<RepositoryGroups.DefaultGroup>, completion: () -> Unit) {
        if (installationBuildVersion > 54) {
            return completion()
        }

        val s = JalmetiaDatabase.session()

        for (dg in defaultGroups) {
            // Default groups not present in the repository are skipped.
            repo.groups[dg.id] ?: continue

            // Selects every other group whose name, with spaces removed and lowercased, equals the
            // lowercased display name. For example, a group named "Family " matches displayName
            // "Family". A null displayName throws here.
            val exGroups = db
                    .faces
                    .groups
                    .query
                    .whereKey {
                        not
                        isEqualTo(dg.id)
                    }
                    .whereStr({ it.wrapAsGroup().name.replace(" ", "").toLowerCase() }) {
                        isEqualTo(dg.displayName!!.toLowerCase())
                    }
                    .returnAsList

            if (exGroups.isEmpty()) {
                continue
            }

            // Copies every contact and group membership entry into the default group. When a key
            // repeats, the value from the later group in exGroups wins.
            s.update(db.faces.groups, dg.id) { groupToUpdate ->
                for (g in exGroups) {
                    for (c in g.contactIds) {
                        groupToUpdate.contactIds[c.key] = c.value
                    }

                    for (gr in g.groupIds) {
                        groupToUpdate.groupIds[gr.key] = gr.value
                    }
                }
            }

            // The duplicates are deleted in the same session as the merge, so both take effect
            // together at commit.
            for (g in exGroups) {
                s.delete(db.faces.groups, g.id)
            }
        }

        // The completion runs only through the commit callback, once per call, after all default
        // groups are processed.
        s.commit(completion)
    }

    /**
     * Gives a distinct colour to each group still on the default colour, for installs older than
     * build 52.
     */
    private fun migrateGroupsWithoutColors(preferences: SharedPreferences) {
        if (installationBuildVersion >= 52) {
            return
        }

        GlobalScope.launch {

            // The key check happens inside the coroutine, on the coroutine's thread.
            if (preferences.contains("migrateGroupsWithoutColors")) {
                return@launch
            }

            // The key is written before any work, so a failure later in this coroutine is not
            // retried on the next start.
            preferences.edit().putBoolean("migrateGroupsWithoutColors", true).apply()

            val groups = repo.groups
                    .allAsArray()
                    .filter { it.color == CustomColors.DEFAULT_COLOR }

            // Requests one colour per group, matched by index: the group at index 2 gets
            // colors[2]. This call happens before the empty check, so it also runs with 0.
            val colors = CustomColors.getAvailableColors(groups.size)
            if (groups.isEmpty()) {
                return@launch
            }

            val s = JalmetiaDatabase.session(true)
            groups.withIndex().forEach { (index, group) ->
                s.update(db.faces.groups, group.id) { it.addMetaData(MyMeMetaDataLabel.COLOR, colors[index].toString()) }
            }
            s.commit()
        }
    }

    /**
     * Repoints mapping entries for images a contact marked positive. For each contact, it takes
     * the image ids with positiveness YES. Each such id that is a key of imageToContactMapping and
     * differs from the contact id is overridden to map to that contact.
     */
    private fun migratePositiveImagesBugFix(preferences: SharedPreferences) {
        if (preferences.contains("migrations.migratePositiveImagesBugFix")) {
            return
        }

        val session = JalmetiaDatabase.session()

        var counter = 0

        db.faces.addressBook
                .simpleQueryBuilder()

                .calculateAsMap() //get a map of { contact id : contact object }

                .mapValues { //map the contacts to { contact id : positive image ids }
                    // Keeps only keys whose value equals the YES number, giving a set of positive
                    // image ids per contact.
                    it.value
                            .imageIds
                            .filterValues { value ->
                                value == ImagePositiveness.YES.number
                            }
                            .keys
                            .toSet()
                }
                .forEach { (contactId, positiveImages) ->

                    //get all mapping that the image id is part of this contact positive images
                    db.faces.imageToContactMapping
                            .simpleQueryBuilder()
                            .calculateAsMap()
                            .keys
                            .filter { positiveImages.contains(it) && it != contactId } // skipping an image id equal to the contact id
                            .forEach { iId ->
                                session.override(db.faces.imageToContactMapping, iId, contactId)
                                // Counts the overrides queued in the session, not ones confirmed
                                // by a commit.
                                counter++
                            }
                }

        logger.verbose("will update $counter images of positiveness TRUE in MyMeContant's")

        // The done key is set only once the commit callback runs, so an uncommitted run repeats on
        // the next start.
        session.commit {
            logger.info("did update $counter images of positiveness TRUE in MyMeContant's")
            preferences.edit().putBoolean("migrations.migratePositiveImagesBugFix", true).apply()
        }
    }

    /**
     * Converts user-origin metadata creation timestamps from milliseconds to seconds in contacts
     * and groups. A value larger than the current time in seconds is treated as milliseconds and
     * divided by 1000. For example, 5,000,000 ms becomes 5,000 s.
     */
    private fun migrateMetadataInstancesTimestampsFromMsToSeconds(preferences: SharedPreferences) {
        if (preferences.contains("migrations.migrateMetadataInstancesTimestampsFromMsToSeconds")) {
            return
        }

        val session = JalmetiaDatabase.session()

        var counter = 0

        // Computed once, so every entry is compared against the same threshold.
        val nowInSeconds = System.currentTimeMillis() / 1000

        db
                .faces
                .addressBook
                .simpleQueryBuilder()
                .calculateAsList()
                .filter {
                    // Contacts with an empty log are skipped. Any other contact gets an update
                    // queued, even if none of its entries match.
                    !it.metadataLog.isEmpty()
                }
                .forEach { contact ->

                    counter += contact
                            .metadataLog
                            .values
                            .filter { it.origin == OriginEnum.user }
                            .filter {
                                it.dateCreated > nowInSeconds
                            }
                            .size

                    // The lambda receives the record being edited, so the same two filters are
                    // applied again there. The count above was taken from the read copy.
                    session.update(db.faces.addressBook, contact.id) { editedContact ->
                        editedContact.metadataLog
                                .values
                                .filter { it.origin == OriginEnum.user }
                                .filter {
                                    it.dateCreated > nowInSeconds
                                }
                                .forEach {
                                    it.dateCreated = it.dateCreated.div(1000)
                                }
                    }
                }

        // Same pass for groups, adding to the same counter and session.
        db
                .faces
                .groups
                .simpleQueryBuilder()
                .calculateAsList()
                .filter {
                    !it.metadataLog.isEmpty()
                }
                .forEach { group ->

                    counter += group
                            .metadataLog
                            .values
                            .filter { it.origin == OriginEnum.user }
                            .filter {
                                it.dateCreated > nowInSeconds
                            }
                            .size

                    session.update(db.faces.groups, group.id) { editedGroup ->
                        editedGroup.metadataLog
                                .values
                                .filter { it.origin == OriginEnum.user }
                                .filter {
                                    it.dateCreated > nowInSeconds
                                }
                                .forEach {
                                    it.dateCreated = it.dateCreated.div(1000)
                                }
                    }
                }

        logger.verbose("will update $counter timestamps in MyMeMetadata instances")

        // The done key is written only after the commit succeeds in calling back.
        session.commit {
            logger.info("did update $counter timestamps in MyMeMetadata instances")
            preferences.edit().putBoolean("migrations.migrateMetadataInstancesTimestampsFromMsToSeconds", true).apply()
        }
    }

    /**
     * Deletes face records whose image id is not a key of imageToContactMapping.
     */
    private fun migrateFacesWithNonExistImage(preferences: SharedPreferences) {
        if (preferences.contains("migrations.migrateFacesWithNonExistImage")) {
            return
        }

        val session = JalmetiaDatabase.session()

        var counter = 0

        // The set of known image ids is read once, before the face query uses it.
        val existingImages = db.faces.imageToContactMapping
                .simpleQueryBuilder()
                .calculateAsMap()
                .keys

        db.faces.faceStream
                .query
                .where({ it.imageId }) { not.isIn(existingImages) }
                .returnAsList
                .forEach { face ->
                    session.delete(db.faces.faceStream, face.id)
                    counter++
                }

        logger.verbose("will delete $counter faces with non exists images")

        session.commit {
            logger.info("did delete $counter faces with non exists images")
            preferences.edit().putBoolean("migrations.migrateFacesWithNonExistImage", true).apply()
        }
    }

    /**
     * Renames PNG profile images of linked contacts to JPG names, updates their metadata and
     * uploads them again.
     */
    private fun migratePngProfileImagesToJpgFormat(context: Context, preferences: SharedPreferences) {
        val currentPhoneUuid = PhoneUuidLogic.getInstance().phoneUuid
        // The key embeds the phone uuid, so the migration runs once for each phone uuid the app
        // reports.
        val preferencesKey = "migrations.migratePngProfileImagesToJpgFormat_phoneUuid($currentPhoneUuid)"

        if (preferences.contains(preferencesKey)) {
            return
        }

        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Without write permission it returns before writing the key, so it is tried again on the
        // next start.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val applicationContext = context.applicationContext

        val base = applicationContext.noBackupFilesDir
        val session = JalmetiaDatabase.session()

        // Selects contacts with a non-null, non-empty ANDROID_CONTACT value. The second clause's
        // !! relies on the null filter before it.
        val contacts = db.faces
                .addressBook
                .query
                .whereNullable({ it.metadata[MyMeMetaDataLabel.ANDROID_CONTACT.dbValue] }) { isNotNull() }
                .whereStr({ it.metadata[MyMeMetaDataLabel.ANDROID_CONTACT.dbValue]!! }) { not.isEqualTo("") }
                .returnAsList

        // Profile images are stored as files under noBackupFilesDir/myMeImages.
        val pathToImages = "${base.path}${File.separator}myMeImages"
        val imageFilesDirectory = File(pathToImages)
        if (imageFilesDirectory.exists() && imageFilesDirectory.isDirectory) {
            val allImagesInDirectory = File(pathToImages)
                    .list()
                    .toList()

            for (contact in contacts) {
                // Takes user-origin PROFILE_IMAGE values that name a file present in the image
                // directory.
                contact
                        .metadataLog
                        .filterValues { it.label == MyMeMetaDataLabel.PROFILE_IMAGE.dbValue && it.origin == OriginEnum.user }
                        .values
                        .mapNotNull { it.value }
                        .filter { allImagesInDirectory.contains(it) }
                        .forEach { imageId ->
                            val newImageId = updateNameIfIsPngFormat(imageId, pathToImages, session, contact)
                            // A non-null id means the image was a PNG and was renamed. Non-PNG
                            // images get neither a rename nor an upload.
                            if (newImageId != null) {
                                // the file was renamed, so it is read under its new name
                                val imageBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(File("$pathToImages${File.separator}$newImageId")))
                                ImageUploader.uploadImage(newImageId, imageBitmap, 1, {}, {})
                            }
                        }
            }
        }

        // The commit and the done key also happen when the image directory is missing.
        session.commit {
            preferences
                    .edit()
                    .putBoolean(preferencesKey, true)
                    .apply()
        }
    }

    /**
     * Returns null for names not ending in ".png". Otherwise it renames the file and queues a
     * PROFILE_IMAGE update to the new name in the caller's session. For example, "a.jpg.png"
     * becomes "a.jpg" and "b.png" becomes "b.jpg". replace changes every occurrence of ".png" in
     * the name, not only the suffix.
     */
    private fun updateNameIfIsPngFormat(imageId: String, pathToImages: String, session: Session, contact: MyMeContact): String? {
        val isPngType = imageId.endsWith(".png")
        if (!isPngType) {
            return null
        }

        val imageFileName = when {
            imageId.endsWith(".jpg.png") -> imageId.replace(".png", "")
            imageId.endsWith(".png") -> imageId.replace(".png", ".jpg")
            else -> ""
        }

        val beforeRenambingImageFile = File("$pathToImages${File.separator}$imageId")
        val afterRenambingImageFile = File("$pathToImages${File.separator}$imageFileName")
        beforeRenambingImageFile.renameTo(afterRenambingImageFile)

        session.update(db.faces.addressBook, contact.id) {
            it.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, imageFileName, OriginEnum.user)
        }
        return imageFileName
    }

    /**
     * Reconciles each contact's stored Android contact ids with the phone's current contacts. A
     * contact whose ids overlap a phone contact's ids is extended to the updated set when some
     * stored ids are missing there. A contact that overlaps no phone contact is unlinked.
     */
    private fun migrateLinkedAndroidContactsOnCurrentUsedPhone(context: Context, preferences: SharedPreferences) {
        if (preferences.contains("migrations.migrateLinkedAndroidContactsOnCurrentUsedPhone")) {
            return
        }

        val permission = android.Manifest.permission.READ_CONTACTS
        // Without contacts permission it returns before any database change.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val contactsWithExistAndroidContact = db.faces
                .addressBook
                .query
                .whereNullable({ it.metadata[MyMeMetaDataLabel.ANDROID_CONTACT.dbValue] }) { isNotNull() }
                .whereStr({ it.metadata[MyMeMetaDataLabel.ANDROID_CONTACT.dbValue]!! }) { not.isEqualTo("") }
                .returnAsList
                .map { it.wrap() }

        // The phone contacts are read once and reused for every stored contact.
        val allPhoneContacts = PhoneContactsHelper.getAllPhoneContacts()

        val session = JalmetiaDatabase.session()

        contactsWithExistAndroidContact@ for (contact in contactsWithExistAndroidContact) {

            for (phoneContact in allPhoneContacts) {
                val existingAndroidContactIds = PhoneContactsHelper.sourceIdsFromString(contact.androidContact)
                // Any shared source id counts as the same person. Only the first phone contact
                // with an overlap is used.
                val intersect = existingAndroidContactIds.intersect(phoneContact.contactSourceIds)
                if (intersect.isNotEmpty()) {
                    // An update happens only when the phone contact lacks some stored id. For
                    // example, stored {1,2} and phone {2,3} triggers an update, while stored {2}
                    // and phone {2,3} does not.
                    if (!phoneContact.contactSourceIds.containsAll(existingAndroidContactIds)) {
                        session.update(db.faces.addressBook, contact.id) { it.addMetaData(MyMeMetaDataLabel.ANDROID_CONTACT, AndroidContactsUploader.getUpdatedSetOfIds(contact, phoneContact)) }
                    }
                    // The labeled continue skips the unlink below for contacts that matched.
                    continue@contactsWithExistAndroidContact
                }
            }

            // Reached only when no phone contact shares any id. It clears the link with an empty
            // id and null fields.
            session.update(db.faces.addressBook, contact.id) { it.linkToAndroidContact("", null, null, null) }
        }

        session.commit()
    }
}
