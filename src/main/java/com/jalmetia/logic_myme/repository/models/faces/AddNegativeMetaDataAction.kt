/*
 * Stateless singleton that calls addMetaData on a contact with the PROFILE_IMAGE label and a null
 * value, so one instance serves all callers.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

internal object AddNegativeMetaDataAction : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) = person.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, null)
}
