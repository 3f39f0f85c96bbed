package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.MyMeGroup

/**
 * registerImages defaults to true and is passed unchanged to MyMeGroupTagWrapper.
 */
internal fun MyMeGroup.wrapAsGroup(registerImages: Boolean = true) = MyMeGroupTagWrapper(this, registerImages)

/**
 * How a group shows in the log: its id and name, e.g. "{Id: g1, Name: Family}".
 */
internal val MyMeGroup.details: String
    get() = "{Id: $id, Name: ${metadata[MyMeMetaDataLabel.NAME.dbValue]}}"
