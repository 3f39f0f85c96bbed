/*
 * Pairs the text of a contact detail with whether the user may edit it.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen

data class EditContactDetail(
    val value: String,
    val isEditable: Boolean
) {
}
