/*
 * Immutable group identity and display fields, plus a mutable selection flag.
 */
package com.jalmetia.myme.v6.activities.groupsPicker

data class GroupSuggestionData(
    val id: String,
    val name: String,
    val color: Int,
    val isEnabled: Boolean,
    var isSelected: Boolean,
    val isNew: Boolean = false
)
