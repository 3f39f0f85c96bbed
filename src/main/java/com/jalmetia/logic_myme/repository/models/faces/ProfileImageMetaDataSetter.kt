/*
 * An update action that writes the given image id as the contact's PROFILE_IMAGE metadata,
 * replacing any earlier one.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

internal class ProfileImageMetaDataSetter(private val newImageId: String) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        person.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, newImageId)
    }

}
