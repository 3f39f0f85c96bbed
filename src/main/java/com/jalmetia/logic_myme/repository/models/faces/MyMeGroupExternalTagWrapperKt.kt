/*
 * Extension that wraps a stored group as an external tag.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.faces.MyMeGroup

internal fun MyMeGroup.wrapAsExternalGroup(): MyMeGroupExternalTagWrapper = MyMeGroupExternalTagWrapper(this)
