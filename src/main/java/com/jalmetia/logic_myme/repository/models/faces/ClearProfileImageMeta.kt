package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

/**
 * Clears the profile image metadata of a contact.
 */
internal object ClearProfileImageMeta : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        // Passes null for PROFILE_IMAGE only; no other label or image is touched.
        person.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, null)
    }
}
