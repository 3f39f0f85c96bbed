/*
 * A photo id with two labels not readable from outside.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

data class PersonPhotoMeta(
    val photoId: String,
    private val atLabel: String,
    private val onLabel: String
)
