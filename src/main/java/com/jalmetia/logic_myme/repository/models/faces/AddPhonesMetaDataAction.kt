package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

/**
 * Sets the phones metadata to the given comma-joined value.
 */
internal class AddPhonesMetaDataAction(private val change: String?) : (MyMeContact) -> Unit {
    override fun invoke(it: MyMeContact) {
        it.addMetaData(MyMeMetaDataLabel.PHONES, change)
    }
}
