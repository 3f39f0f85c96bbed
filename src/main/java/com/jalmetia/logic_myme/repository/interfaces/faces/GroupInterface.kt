/*
 * A loggable group holds person ids and child tag ids, plus name and color settings; its mutators
 * take an optional callback, and tags() and people() return the members as objects, filtered by
 * the directOnly flag.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import com.jalmetia.syncDocs.Loggable

interface GroupInterface: Loggable {
    override val id: String
    val lastSeen: Long?


    val peopleIds: Set<String>
    val childTagIds: Set<String>
    val name: String
    val color: Int
    val colorOffset: Int
    val isEditable: Boolean

    fun addPeople(people: Set<PersonInterface>, callback: (() -> Unit)?)
    fun removePeople(people: Set<PersonInterface>, callback: (() -> Unit)?)
    fun setPeople(people: Set<PersonInterface>, callback: (() -> Unit)?)
    fun setColor(color: Int, callback: (() -> Unit)?)
    fun setName(name: String, callback: (() -> Unit)?)
    fun setTags(tagIds: Set<String>, callback: (() -> Unit)?)
    fun delete(callback: (() -> Unit)?)

    fun tags(directOnly: Boolean): List<GroupInterface>
    fun people(directOnly: Boolean): List<PersonInterface>
}
