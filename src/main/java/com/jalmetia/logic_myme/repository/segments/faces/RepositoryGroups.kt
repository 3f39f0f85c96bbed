/*
 * Serves the groups (tags) kept in db.faces.groups, handing them out as GroupInterface wrappers
 * made by wrapAsGroup and creating new ones through database sessions. Reads come as one-off
 * lookups, lists, Rx Observables, or LiveData built from those observables. Each group this code
 * creates goes through createNewTags, which inserts the whole batch in one session and runs the
 * caller's callback from commit. The "Deleted Contacts" and "Phone Contacts" groups use their name
 * as their id; they are created on first use and updated after that.
 */
package com.jalmetia.logic_myme.repository.segments.faces

import androidx.lifecycle.LiveData
import com.interfaces.generic.Optional
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.query.DbQueryFilterable
import com.jalmetia.db.query.QueryBuilder
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.db.containsString
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.RepositorySegment
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.MyMeGroupTagWrapper
import com.jalmetia.logic_myme.repository.models.faces.wrapAsGroup
import com.jalmetia.syncDocs.faces.MyMeGroup
import com.jalmetia.syncDocs.faces.OwnerEnum
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class RepositoryGroups : RepositorySegment<GroupInterface> {

    companion object {

    }

    /**
     * The ids are fixed strings, so defaultGroupsIdToInnerGroups can refer to groups before they
     * exist, and displayName becomes the stored group name.
     */
    enum class DefaultGroup(val id: String, val displayName: String) {
        FAMILY("default_group_family", "Family"),
        FRIENDS("default_group_friends", "Friends"),
        LIFE("default_group_life", "Life"),
        SIGNIFICANT("default_group_significant", "Significant"),
        WORK("default_group_work", "Work"),
        HIDDEN("default_group_hidden", "Hidden")
    }

    /**
     * Maps a default group's id to the ids of the default groups nested under it. Only LIFE has
     * children (FAMILY and FRIENDS), so createDefaultTags gives every other default an empty
     * subGroups set.
     */
    private val defaultGroupsIdToInnerGroups = mapOf(
        DefaultGroup.LIFE.id to setOf<String>(DefaultGroup.FAMILY.id, DefaultGroup.FRIENDS.id)
    )

    /**
     * Returns null both when the id is missing and when the stored group is inactive, so callers
     * cannot tell a deactivated group from an absent one.
     */
    override operator fun get(id: String): GroupInterface? =
        db.faces.groups[id]?.takeIf { it.active }?.wrapAsGroup()

    /**
     * Emits on each change to the record with this id, with an empty Optional while the record is
     * absent. Unlike get, it does not filter out inactive groups.
     */
    fun getTagAsObservable(id: String): Observable<Optional<GroupInterface>> =
        db.faces.groups.getAsObservable(id)
            .map { Optional(it.value?.wrapAsGroup() as? GroupInterface) }

    /**
     * Follows allAsObservable, so the LiveData updates whenever the set of active groups changes.
     */
    fun allAsLiveData(): LiveData<out List<GroupInterface>> = allAsObservable().toLiveData
    /**
     * Keeps only groups whose active field is true and wraps each result.
     */
    fun allAsObservable(): Observable<out List<GroupInterface>> =
        db.faces.groups.query
            .apply { whereNullable({ it.active }) { isEqualTo(true) } }
            .returnAsObservableOfList
            .map { it.map { it.wrapAsGroup() } }


    /**
     * Applies the same active filter as allAsObservable, but runs the query once and returns its
     * current result.
     */
    fun allAsArray(): List<GroupInterface> =
        db.faces.groups.query
            .apply { whereNullable({ it.active }) { isEqualTo(true) } }
            .returnAsList
            .map { it.wrapAsGroup() }

    /** Child tags of the given tag, recursively; empty when the tag doesn't exist */
    fun getAllChildTagsAsLiveData(tagId: String): LiveData<List<GroupInterface>> =
        db.faces.groups
            .getAsObservable(tagId)
            .map { it.value?.wrapAsGroup()?.tags(false) ?: emptyList() }
            .toLiveData

    /** People of the given tag, recursively; empty when the tag doesn't exist */
    fun getAllPeopleOfTagsAsLiveData(tagId: String): LiveData<List<PersonInterface>> =
        db.faces.groups
            .getAsObservable(tagId)
            .map { it.value?.wrapAsGroup()?.people(false) ?: emptyList() }
            .toLiveData

    /**
     * Matches with containsString on the wrapped group's name and passes ignoreCase through. There
     * is no active filter, so inactive groups can match.
     */
    fun allMatching(text: String, ignoreCase: Boolean): List<GroupInterface> =
            groupsQuery { where { it.wrapAsGroup().name }.containsString(text, ignoreCase) }
                    .returnAsList()
                    .map { it.wrapAsGroup() }

    /**
     * First finds groups whose contactIds map has personId as a key. When recursive is false it
     * wraps only those direct groups. When true it passes their ids to
     * MyMeGroupTagWrapper.deepParentGroups and wraps what that returns.
     */
    fun allContainingPerson(personId: String, recursive: Boolean = true): List<GroupInterface> =
            db.faces.groups.query
                    .apply { whereMap({ it.contactIds }) { containsKey(personId) } }
                    .returnAsMap
                    .let { groups ->
                        when (recursive) {
                            false -> {
                                groups.values.map { it.wrapAsGroup() }
                            }
                            true -> {
                                MyMeGroupTagWrapper.deepParentGroups(groups.keys)
                                        .map { it.wrapAsGroup() }
                            }
                        }
                    }

    /**
     * Every session change to the groups table reruns the full allContainingPerson query, and the
     * empty map turns each change into Unit. startWith gives one emission before any change, and
     * observeOn moves the synchronous query onto the computation scheduler.
     */
    fun allContainingPersonRx(personId: String, recursive: Boolean = true): Observable<List<GroupInterface>> =
            db.faces.groups.changesFromSessions
                    .map { }
                    .startWith(Unit)
                    .observeOn(Schedulers.computation())
                    .map { allContainingPerson(personId, recursive) }


    /**
     * Inserts all six DefaultGroup entries in one session and calls function after the commit.
     */
    fun createDefaultTags(function: () -> Unit) {
        // Asks for one color per default group. If fewer come back, the later groups in values()
        // order get a null color. For example, with 4 colors, FAMILY, FRIENDS, LIFE and
        // SIGNIFICANT each take one, and WORK and HIDDEN get null.
        val availableColors: MutableSet<Int> = CustomColors.getAvailableColors(DefaultGroup.values().size).toMutableSet()

        // each default group takes a distinct color while colors remain
        createNewTags(DefaultGroup.values().map {
            NewInstances.myMeGroup(
                    name = it.displayName,
                    id = it.id,
                    subGroups = defaultGroupsIdToInnerGroups[it.id] ?: emptySet(),
                    color = availableColors.firstOrNull()?.also { availableColors.remove(it) }
            )
        }, function)
    }

    /** create a new tag. the [function] callback is given the created tag instance */
    fun newTag(name: String, peopleKeys: Set<String> = emptySet(), groupKeys: Set<String> = emptySet(), function: ((tag: GroupInterface) -> Unit)? = null) {
        // The id comes from NewInstances.myMeGroup, and the callback later uses it to read the
        // committed record back.
        val newTag = NewInstances.myMeGroup(name, peopleIds = peopleKeys, subGroups = groupKeys)
        createNewTags(listOf(newTag)) {
            // Reads the group back after commit through get, which also drops inactive groups. If
            // that returns null, it logs an error and falls back to wrapping the in-memory
            // instance, so the callback still receives a tag.
            val createdTag = get(newTag.id) ?: run {
                logger.error("created tag but not inserted to db! '$name' with id - ${newTag.id}")
                newTag.wrapAsGroup()
            }
            function?.invoke(createdTag)
        }


    }

    /**
     * Creates one group per name, each holding only personId, and gives each the color at the same
     * index in availableColors.
     */
    fun createNewGroupsForPerson(personId: String, newGroupsNames: List<String>, function: () -> Unit) {
        val availableColors = CustomColors.getAvailableColors(newGroupsNames.size)
        val myMeGroups = newGroupsNames.mapIndexed { index, name ->
            NewInstances.myMeGroup(name = name, peopleIds = setOf(personId), color = availableColors[index])
        }
        createNewTags(myMeGroups, function)
    }

    private fun createNewTags(myMeGroups: List<MyMeGroup>, function: () -> Unit) {
        // Using one session for every insert makes the batch commit together. The callback is
        // handed to commit rather than called directly.
        val session = JalmetiaDatabase.session()
        myMeGroups.forEach { newTag ->
            session.insert(db.faces.groups, newTag.id, newTag)
        }
        session.commit {
            function()
        }
    }

    /**
     * The fetched group is used only to decide between updating and creating.
     */
    fun addContactIdToDeletedGroup(ids: Set<String>) {
        val group = getDeletedContactsGroup()
        if (group != null) {
            val session = JalmetiaDatabase.session()
            // Writes the key "Deleted Contacts" directly, setting each id to 1 in contactIds. An
            // id already present is simply overwritten.
            session.update(db.faces.groups, "Deleted Contacts") {
                ids.forEach { id -> it.contactIds[id] = 1 }
            }
            session.commit { }
        } else {
            createDeletedContactsGroup(ids)
        }
    }

    /**
     * Uses the name as the id so getDeletedContactsGroup can find the group by that literal. The
     * owner is OwnerEnum.phone_contacts.
     */
    private fun createDeletedContactsGroup(ids: Set<String>) {
        createNewTags(listOf(
                NewInstances.myMeGroup(
                        name = "Deleted Contacts",
                        id = "Deleted Contacts",
                        peopleIds = ids,
                        ownerEnum = OwnerEnum.phone_contacts
                )
        )) {
        }
    }

    private fun getDeletedContactsGroup() = db.faces.groups["Deleted Contacts"]


    /**
     * Ids for which repo.people.getContact returns null are skipped. When the group exists, the
     * callback runs from addPeople's completion. When it does not, the callback runs right after
     * createPhoneContactsGroup returns, because that method passes an empty block to commit.
     */
    fun addContactIdToPhoneContactsGroup(ids: Set<String>, function: (() -> Unit)? = {}) {
        val group = getPhoneContactsGroup()
        if (group != null) {
            group.wrapAsGroup().addPeople(ids.mapNotNull {
                repo.people.getContact(it)
            }.toSet()) {
                function?.invoke()
            }
        } else {
            createPhoneContactsGroup(ids)
            function?.invoke()
        }
    }

    /**
     * When no "Phone Contacts" group exists, nothing happens and the callback is not invoked. When
     * the group exists, the callback always receives true.
     */
    fun removeContactIdFromPhoneContactsGroup(ids: Set<String>, function: ((hadGroup: Boolean) -> Unit)? = {}) {
        val group = getPhoneContactsGroup()
        if (group != null) {
            group.wrapAsGroup().removePeople(ids.mapNotNull {
                repo.people.getContact(it)
            }.toSet()) {
                function?.invoke(true)
            }
        }
    }

    /**
     * Like the deleted-contacts group, this one uses its name as its id and is owned by
     * OwnerEnum.phone_contacts, and its commit callback does nothing.
     */
    private fun createPhoneContactsGroup(ids: Set<String>) {
        createNewTags(listOf(
                NewInstances.myMeGroup(
                        name = "Phone Contacts",
                        id = "Phone Contacts",
                        peopleIds = ids,
                        ownerEnum = OwnerEnum.phone_contacts
                )
        )) {
        }
    }

    private fun getPhoneContactsGroup() = db.faces.groups["Phone Contacts"]


    // -------------------------
    // internal
    // -------------------------
    private fun groupsQuery(function: DbQueryFilterable<MyMeGroup, QueryBuilder.FinishWritingOrCompilerError>.() -> Unit): QueryBuilder<MyMeGroup> =
            db.faces.groups.queryBuilder().apply { applyFiltering(function) }

}
