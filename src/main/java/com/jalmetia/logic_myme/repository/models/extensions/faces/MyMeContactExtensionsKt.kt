/*
 * Adds or removes an image id in a contact's imageIds. When the map rejects the change with
 * UnsupportedOperationException, a mutable copy with the change applied replaces it.
 */
@file:JvmName("MyMeContactExtensionsKt")

package com.jalmetia.logic_myme.repository.models.extensions.faces

import com.jalmetia.syncDocs.faces.MyMeContact

fun MyMeContact.addImage(imageId: String, positiveness: ImagePositiveness) {
    try {
        // Stores the positiveness as its number, e.g. YES as 1.
        imageIds.put(imageId, positiveness.number)

    } catch (e: UnsupportedOperationException) {
        imageIds = imageIds.toMutableMap().apply {
            put(imageId, positiveness.number)
        }

    }
}

fun MyMeContact.deleteImage(imageId: String) {
    try {
        imageIds.remove(imageId)

    } catch (e: UnsupportedOperationException) {
        imageIds = imageIds.toMutableMap().apply {
            remove(imageId)
        }

    }
}
