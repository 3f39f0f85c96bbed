package com.jalmetia.logic_myme.repository.models.faces

import android.graphics.Bitmap
import com.syroza.logger
import com.jalmetia.ble.multiProcess.MultiProcessCommunication
import com.jalmetia.logic_myme.image.uploader.ImageUploader
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.addMetaDataRaw
import com.jalmetia.syncDocs.faces.MyMeContact
import com.jalmetia.syncDocs.faces.MyMeMetadata
import com.jalmetia.syncDocs.faces.OriginEnum

fun MyMeContact.wrap(isFirstLetterLower: Boolean = false) = MyMeContactWrapper(this, isFirstLetterLower)
fun MyMeContact.wrapAsUnrecognized() = UnrecognizedWrapper(this.wrap())

// Merges phones, emails and negative contacts into anotherContact, then copies any other metadata it lacks.
internal fun MyMeContact.mergeMetaDataFromMe(anotherContact: MyMeContact) {
    logger.verbose("Will merge metadata from $id to ${anotherContact.id}")
    val labels = arrayListOf(MyMeMetaDataLabel.PHONES, MyMeMetaDataLabel.EMAILS, MyMeMetaDataLabel.NEGATIVE_CONTACTS_IDS)
    val everyMetadata = mutableMapOf<String, MyMeMetadata>()
    // Gathers both metadata logs, rewriting phone_contacts origins to user. On a shared key,
    // anotherContact's entry replaces this one's.
    this.changeMetadataOrigin(everyMetadata)
    anotherContact.changeMetadataOrigin(everyMetadata)

    for (label in labels) {
        val array = everyMetadata.values.filter {
            it.label == label.dbValue
        }
        // Labels logged by neither contact are skipped, so anotherContact's value is not
        // rewritten.
        if (array.isEmpty()) {
            continue
        }
        val thisValue = anotherContact.metadata[label.dbValue]
        val oldValue = this.metadata[label.dbValue]
        val value = when (label) {
            MyMeMetaDataLabel.PHONES, MyMeMetaDataLabel.EMAILS -> parsePhonesAndEmails(thisValue, oldValue)
            MyMeMetaDataLabel.NEGATIVE_CONTACTS_IDS -> parseNegativeContacts(thisValue, oldValue)
            else -> ""
        }
        anotherContact.addMetaDataRaw(label.dbValue, value)
    }
    // Other keys are copied only when absent, so anotherContact keeps its own values.
    for (item in metadata) {
        if (!anotherContact.metadata.containsKey(item.key)) {
            anotherContact.addMetaDataRaw(item.key, item.value)
        }
    }
}

private fun parseNegativeContacts(string: String?, oldString: String?): String {
    // Null input counts as an empty list. The union keeps first-seen order, e.g. ["a","b"] +
    // ["b","c"] gives ["a","b","c"].
    val set = (MultiProcessCommunication.gson.fromJson(string, ArrayList::class.java) ?: ArrayList<Any?>()) + (MultiProcessCommunication.gson.fromJson(oldString, ArrayList::class.java) ?: ArrayList<Any?>())
    return MultiProcessCommunication.gson.toJson(set.toSet())
}

private fun parsePhonesAndEmails(string: String?, oldString: String?): String {
    val array = string?.split(",") ?: listOf<String>()
    val oldArray = oldString?.split(",") ?: listOf<String>()
    // This contact's entries come first, e.g. old "1,2" with "2,3" gives "1,2,3".
    return (oldArray + array).distinct().joinToString(",") {
        it.replace("", "")
    }
}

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
    this.addMetaData(MyMeMetaDataLabel.REALTIME_NOTIFICATION, if (value) "true" else "false")
}

fun MyMeContact.linkToAndroidContact(androidContactId: String, name: String?, nativeContactImageId: String?, nativeContactImage: Bitmap?) {
    this.addMetaData(MyMeMetaDataLabel.ANDROID_CONTACT, androidContactId)
    name?.let {
        this.addMetaData(MyMeMetaDataLabel.NAME, it)
    }
    // The upload needs both the bitmap and its id; otherwise the image is left unchanged.
    if (nativeContactImage != null && nativeContactImageId != null) {
        this.uploadProfileImage(nativeContactImage, nativeContactImageId)
    }
}

fun MyMeContact.uploadProfileImage(imageBitmap: Bitmap, imageId: String) {
    // The empty callbacks drop the upload result; the image id is recorded right after the call
    // regardless.
    ImageUploader.uploadImage(imageId, imageBitmap, 1, {}, {})
    this.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, imageId)
    this.addImage(imageId, ImagePositiveness.YES)
}
