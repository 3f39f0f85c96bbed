/*
 * Tells whether a person id is a key of the group's contactIds.
 */
@file:JvmName("MyMeGroupExtensionKt")

package com.jalmetia.logic_myme.repository.models.extensions.faces

import com.jalmetia.syncDocs.faces.MyMeGroup

fun MyMeGroup.containsPerson(personId: String) : Boolean {
    return personId in this.contactIds
}
