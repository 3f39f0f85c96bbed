/*
 * Function object that does two things with one image id when applied to a contact. It first
 * stores the id under the PROFILE_IMAGE metadata label. It then adds the same id as a YES image.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

internal class AddProfileImageAction(private val imageId: String) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        person.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, imageId)
        person.addImage(imageId, ImagePositiveness.YES)
    }
}
