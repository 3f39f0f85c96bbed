/*
 * Presents one stored face record as a face, reading its fields through a RefreshFromContainer
 * delegate over db.faces.faceStream keyed by the face id. The person is resolved from the image's
 * contact id, with unrecognized placeholders as fallbacks. delete and detachPerson change stored
 * data and pass the caller's callback on to the commit or to the contact update.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.interfaces.UUIDShort
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.FaceInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.syncDocs.faces.MyMeFace

internal class MyMeFaceWrapper(initialValue: MyMeFace) : FaceInterface {
    override val id = initialValue.id
    private val value by RefreshFromContainer(db.faces.faceStream, id, initialValue)

    override val timestamp: Long
        get() = value.timestamp

    override val duration: Long
        get() = value.duration

    override val imageId: String
        get() = value.imageId

    val person: PersonInterface
        get() = repo.people.contactIdForImageId(value.imageId)?.let {
            repo.people.getContact(it) ?: NewInstances.myMeContact(it, value.imageId).wrapAsUnrecognized()
        } ?: run {
            logger.warning("ImageId ${value.imageId} with no contact id!")
            // With no contact id, each read builds a placeholder with a fresh UUIDShort id, so
            // personId differs between calls.
            NewInstances.myMeContact(UUIDShort().string, value.imageId).wrapAsUnrecognized()
        }

    override val personId: String
        get() = person.id

    override fun delete(function: (() -> Unit)?) {
        logger.verbose("will delete face with id $id")
        val session = JalmetiaDatabase.session()
        session.delete(db.faces.faceStream, id)
        // The callback goes to commit rather than being run directly.
        session.commit(function)
    }

    override fun detachPerson(function: (() -> Unit)?) {
        logger.verbose("will detachPerson for face with id $id")
        // Detaching records this image as a negative image on the linked contact.
        repo.people.contactForImageId(value.imageId)?.also {
            it.addNegativeImage(imageId, function)
        } ?: run {
            logger.error("Trying to detach person from face for unlinked image")
            // The callback is still invoked, so callers waiting on it carry on even though nothing
            // changed.
            function?.invoke()
        }
    }
}
