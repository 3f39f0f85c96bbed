/*
 * A function object that, given a contact, deletes from it the image whose id was passed to the
 * constructor.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.logic_myme.repository.models.extensions.faces.deleteImage
import com.jalmetia.syncDocs.faces.MyMeContact

class DeleteImageCallback(private val imageId : String) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        person.deleteImage(imageId)
    }
}
