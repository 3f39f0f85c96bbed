/*
 * Pairs a tag's display name and active state with the tag object it describes.
 */
package com.jalmetia.myme.v6.activities.external

import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagInterface

data class ExternalTagData(val name:String, val isActive:Boolean, val actualTag: ExternalTagInterface)
