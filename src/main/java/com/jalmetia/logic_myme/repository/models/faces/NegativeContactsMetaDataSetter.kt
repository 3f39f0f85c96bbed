/*
 * An update action that stores the whole set of negative contact ids as one Gson JSON array under
 * NEGATIVE_CONTACTS_IDS, replacing the previous value; an empty set writes [].
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.google.gson.Gson
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

internal class NegativeContactsMetaDataSetter(private val negativeContactsSet: Set<String>) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        val json = Gson().toJson(negativeContactsSet)
        person.addMetaData(MyMeMetaDataLabel.NEGATIVE_CONTACTS_IDS, json)
    }

}
