/*
 * An update action that clears a contact's Android link by writing an empty string under
 * ANDROID_CONTACT.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

internal object UnlinkAndroidContactSetter:(MyMeContact)->Unit {
    override fun invoke(person: MyMeContact){
        person.addMetaData(MyMeMetaDataLabel.ANDROID_CONTACT,"")
    }

}
