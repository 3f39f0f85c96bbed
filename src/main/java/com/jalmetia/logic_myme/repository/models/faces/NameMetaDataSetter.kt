/*
 * An update action that, invoked with a stored contact, writes the given name under the NAME
 * metadata label.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

internal class NameMetaDataSetter(private val name: String) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        person.addMetaData(MyMeMetaDataLabel.NAME, name)
    }

}
