/*
 * Holds one group's id, name, optional color and whether the user may remove it from the person.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

data class GroupData (val id: String?,
                      val name: String,
                      val color: Int?,
                      val isEditable: Boolean)
