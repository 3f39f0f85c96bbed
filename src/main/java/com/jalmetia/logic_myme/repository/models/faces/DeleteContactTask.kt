/*
 * Deletes a contact and the records tied to it. It first reads the mapping entries that point at
 * the contact and the face-stream entries that use those images. It then removes all of them in
 * one database session.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.repo

class DeleteContactTask(private val wrapper : MyMeContactWrapper, private val completion : (() -> Unit)?) : Runnable {
    override fun run() {
        val imageMappingQuery = db.faces.imageToContactMapping.query
            .apply {
                whereStr({it}, {
                    isEqualTo(wrapper.id)
                })
            }
        // Keys of the matching mapping entries; the same keys act as image ids for the face-stream
        // filter and as the mapping ids deleted below.
        val imageIds = imageMappingQuery.returnAsMap.keys.toMutableList()
        val faceStreamQuery = db.faces.faceStream.query
            .apply {
                whereStr({it.imageId}, {
                    isIn(imageIds)
                })
            }
        val faceStreamIds = faceStreamQuery.returnAsMap.keys.toMutableList()


        val session = JalmetiaDatabase.session()
        // delete from address book
        if (repo.people.getContact(wrapper.id) != null) {
            session.delete(db.faces.addressBook,wrapper.id)
        }
        // delete from mapping
        imageIds.forEach {
            session.delete(db.faces.imageToContactMapping,it)
        }
        // delete from streams
        faceStreamIds.forEach {
            session.delete(db.faces.faceStream,it)
        }
        // Nothing is removed until this commit, which also receives the optional completion
        // callback.
        session.commit(completion)
    }
}
