package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact
import kotlin.jvm.internal.Ref

/**
 * Holds the shared ref, so invoke uses whatever phones value it holds then.
 */
internal class AddPhonesMetaDataAction(private val change: Ref.ObjectRef<String?>) : (MyMeContact) -> Unit {
    override fun invoke(it: MyMeContact) {
        it.addMetaData(MyMeMetaDataLabel.PHONES, change.element)
    }
}
