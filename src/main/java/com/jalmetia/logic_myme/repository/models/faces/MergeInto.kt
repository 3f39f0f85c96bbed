package com.jalmetia.logic_myme.repository.models.faces

import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaDataIfNotEmpty
import com.jalmetia.syncDocs.faces.MyMeContact

/**
 * Merges this contact (dropped) into [into] (stand): moves its images and metadata,
 * re-maps its faces and deletes it. [completion] receives the merged contact.
 */
internal suspend fun MyMeContactWrapper.mergeInto(
    into: PersonInterface,
    completion: ((MyMeContactWrapper) -> Unit)?,
) {
    // Only contacts backed by MyMeContactWrapper can be merged.
    if (into !is MyMeContactWrapper) {
        logger.error("drooped or stand are not MyMeContacts")
        // Unlike the self-merge path, this return never invokes completion.
        return
    }
    val stand = into.value
    val dropped = value

    // Prevent self-merge.
    if (dropped == stand) {
        logger.error("Illegal: Trying to merge person to himself.")
        // The callback still fires here, with this contact, although nothing is merged.
        completion?.invoke(this)
        return
    }

    val session = JalmetiaDatabase.session()

    session.update(db.faces.addressBook, stand.id) { standToEdit: MyMeContact ->

        // Merge images and metadata.
        for (image in dropped.imageIds) {
            // Images stand already has keep stand's positiveness, and dropped's value for them is
            // ignored.
            if (standToEdit.imageIds.containsKey(image.key))
                continue
            standToEdit.addImage(image.key, ImagePositiveness.get(image.value))
        }

        // Keep the stand's profile image if it has one.
        if (standToEdit.metadata[MyMeMetaDataLabel.PROFILE_IMAGE.dbValue].isNullOrEmpty())
            // Dropped's profile image is used only when stand's is missing or empty.
            standToEdit.addMetaDataIfNotEmpty(
                    MyMeMetaDataLabel.PROFILE_IMAGE,
                    dropped.metadata[MyMeMetaDataLabel.PROFILE_IMAGE.dbValue]
            )

        dropped.mergeMetaDataFromMe(standToEdit)
    }

    // Map the dropped contact's images to the stand contact.
    for (imageId in dropped.imageIds.keys) {
        // Every dropped image is remapped to stand, including images stand already had.
        session.override(db.faces.imageToContactMapping, imageId, stand.id)
    }

    // Re-map any images still mapped to the dropped contact's id.
    val query = db.faces.imageToContactMapping.query
    // This also catches mapping entries for dropped whose image ids are not in dropped.imageIds.
    query.where(
            MergedIdIdentity,
            { isEqualTo(dropped.id) })
    for (imageId in query.returnAsMap) {
        session.override(db.faces.imageToContactMapping, imageId.key, stand.id)
    }

    session.delete(db.faces.addressBook, id)

    // Completion runs only after the commit and removeNegativePerson finish. It gets a wrapper
    // freshly read from addressBook, and !! throws if stand is absent.
    session.commit {
        ((into as MyMeContactWrapper).removeNegativePerson(dropped.id) {
            if(completion != null)
            completion(
                    db.faces.addressBook[stand.id]!!
                    .wrap())
        })
    }
}
