package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.faces.MyMeGroup

/**
 * registerImages defaults to true and is passed unchanged to MyMeGroupTagWrapper.
 */
internal fun MyMeGroup.wrapAsGroup(registerImages: Boolean = true) = MyMeGroupTagWrapper(this, registerImages)
