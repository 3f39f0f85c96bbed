/*
 * Holds one tag's id, display name and color resource for a person.
 */
package com.jalmetia.myme.v6.activities.personView

data class PersonTagData(
    val id: String,
    val name: String,
    val color: Int
) {
}
