/*
 * Defines the picker's item kinds as a sealed hierarchy. The base constructor fixes the id and
 * kind from the wrapped data: personId for contacts and tagId for groups and Everyone. Selection
 * is never changed in place. copy(selected) returns a new instance of the same subtype with the
 * new flag.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker

import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.TagDescriptionData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.models.faces.EveryoneTag

typealias ItemId = String

sealed class SourcePickerItem(val id: ItemId, val type: SourcePickerItemType, private val isSelected: Boolean) {
    open fun isSelected() = isSelected

    data class SourcePickerContactItem(
            val data: ContactDescriptionData, private var isSelected: Boolean
    ): SourcePickerItem(data.personId, SourcePickerItemType.CONTACT, isSelected)

    data class SourcePickerGroupItem(val data: TagDescriptionData, private val isSelected: Boolean):
            SourcePickerItem(data.tagId, SourcePickerItemType.GROUP, isSelected)

    data class SourcePickerEveryoneItem(
            val data: TagDescriptionData, private var isSelected: Boolean
    ): SourcePickerItem(data.tagId, SourcePickerItemType.EVERYONE, isSelected)

    /**
     * The when needs no else branch because the class is sealed, and each branch calls that data
     * class's generated copy.
     */
    fun copy(selected: Boolean): SourcePickerItem {
        return when (this) {
            is SourcePickerGroupItem -> this.copy(data = data, isSelected = selected)
            is SourcePickerContactItem -> this.copy(data = data, isSelected = selected)
            is SourcePickerEveryoneItem -> this.copy(data = data, isSelected = selected)
        }
    }

    /**
     * Names are read again from the repository by id rather than from the wrapped data. EVERYONE
     * always uses a fresh EveryoneTag's name and never the default.
     */
    fun displayNameShort(defValue: String = "<No Name>"): String {
        return when (type) {
            SourcePickerItemType.GROUP -> repo.groups[id]?.name ?: defValue
            SourcePickerItemType.CONTACT -> repo.people[id].firstName ?: defValue
            SourcePickerItemType.EVERYONE -> EveryoneTag().name
        }
    }
}
