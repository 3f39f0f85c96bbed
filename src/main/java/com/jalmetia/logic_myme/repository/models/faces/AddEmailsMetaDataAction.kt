package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

/**
 * Sets the emails metadata to the given comma-joined value.
 */
internal class AddEmailsMetaDataAction(private val change: String?) : (MyMeContact) -> Unit {
    override fun invoke(it: MyMeContact) {
        it.addMetaData(MyMeMetaDataLabel.EMAILS, change)
    }
}
