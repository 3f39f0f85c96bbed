/*
 * Carries the picker's selection: existing group ids plus new group names.
 */
package com.jalmetia.myme.v6.activities.groupsPicker

import java.io.Serializable

data class GroupsPickerSelectedData(
    val existSelectedGroupsIds: List<String>,
    val newSelectedGroupsNames: List<String>
): Serializable
