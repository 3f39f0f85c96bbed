/*
 * A face links an image to a person; it can be unlinked from the person or deleted.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import com.jalmetia.logic_myme.repository.interfaces.Compressible

interface FaceInterface: Compressible {
    val id: String
    val imageId: String
    val personId: String

    fun detachPerson(callback: (() -> Unit)?)

    fun delete(callback: (() -> Unit)?)
}
