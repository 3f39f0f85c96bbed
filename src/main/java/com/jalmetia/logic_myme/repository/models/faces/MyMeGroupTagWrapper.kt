/*
 * Wraps a stored group record as a GroupInterface. Reads go through a delegated record keyed by
 * id, and every change goes through a database session that ends with a commit carrying the
 * caller's completion. Member contacts and child groups are resolved either from direct links or
 * by walking the child hierarchy transitively. Mutators other than delete and setColor require the
 * owner to be the user; when that fails they log an error and return without ever calling
 * completion. setTags and setPeople chain a removal and then an addition through completion
 * callbacks, so the addition starts only after the removal commit reports back.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.db.contains
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.NeedToSave
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact
import com.jalmetia.syncDocs.faces.MyMeGroup
import com.jalmetia.syncDocs.faces.OwnerEnum

class MyMeGroupTagWrapper(initialValue: MyMeGroup, updateValueOnChange : Boolean) : GroupInterface {

    override val id: String = initialValue.id

    /**
     * Every getter below reads through this delegated property for id, with updateValueOnChange
     * passed as shouldRefresh, so their results follow whatever record the delegate yields.
     */
    private val value: MyMeGroup by RefreshFromContainer(
        container = db.faces.groups,
        pk = id,
        currentValue = initialValue,
        shouldRefresh = updateValueOnChange
    )

    override val isEditable: Boolean
        get() = value.owner == OwnerEnum.user

    override val name: String
        get() {
            return value.metadata[MyMeMetaDataLabel.NAME.dbValue] ?: ""
        }

    /**
     * A missing colour entry passes -1 to getColor; a stored value that is not an integer makes
     * toInt throw.
     */
    override val color: Int
        get() = CustomColors.getColor(
            value.metadata[MyMeMetaDataLabel.COLOR.dbValue]?.toInt() ?: -1
        )

    override val colorOffset: Int
        get() {
            // Kotlin's rem keeps the sign, so negatives are shifted into range. With 8 colours,
            // "10" gives 2, "-3" gives -3 and then 5, and a missing entry gives -1 and then 7.
            val offset = value.metadata[MyMeMetaDataLabel.COLOR.dbValue]?.toInt()?.rem(CustomColors.colors.size) ?: -1
            return if (offset < 0) offset + CustomColors.colors.size else offset
        }

    override val peopleIds: Set<String>
        get() {
            return value.contactIds.keys.toSet()
        }
    override val childTagIds: Set<String>
        get() {
            return value.groupIds.keys.toSet()
        }

    override val lastSeen: Long?
        get() {
            // Uses the transitive member list and treats a missing timestamp as -1 for ordering
            // only. The result is null when there are no members or none has a timestamp.
            return this.people(false).maxByOrNull { it.timestampLastSeen ?: -1L }?.timestampLastSeen
        }

    override fun people(stopOnFirstException: Boolean) : List<PersonInterface> {
        return peopleImpl(stopOnFirstException).map { it.wrap() }
    }

    override fun tags(stopOnFirstException: Boolean): List<GroupInterface> {
        return groupsImpl(stopOnFirstException).map { it.wrapAsGroup() }
    }

    override fun delete(
        completion: (() -> Unit)?
    ) {
        logger.verbose("delete group ${this.value.details}")
        val session = JalmetiaDatabase.session()
        // Owned groups are deleted outright, and the link to them is removed from every parent in
        // the same session. Other groups are only marked inactive, so their record and links stay
        // in place.
        if (this.isEditable) {
            session.delete(db.faces.groups, id)
            // Without this cleanup, parents would keep a child id that no longer resolves. The
            // transitive walk in groupsImpl would then drop that id silently.
            val builder = db.faces.groups.queryBuilder()
            builder.applyFiltering {
                where { it.groupIds.keys }.contains(this@MyMeGroupTagWrapper.id)
            }
            val parentGroups = builder.returnAsList()
            for (p in parentGroups) {
                session.update(db.faces.groups, p.id) { parentToUpdate ->
                    parentToUpdate.groupIds.remove(this.id)
                }
            }
        } else {
            session.update(db.faces.groups, id) { groupToEdit ->
                groupToEdit.active = false
            }
        }
        session.commit(completion)
    }

    override fun setName(
        name: String,
        completion: (() -> Unit)?
    ) {
        logger.verbose(" setName: name - $name for group ${this.value.details}")
        if (!checkEditable()) {
            return
        }
        val session = JalmetiaDatabase.session()
        session.update(db.faces.groups, id) { group ->
            group.addMetaData(MyMeMetaDataLabel.NAME, name)
        }
        session.commit(completion)
    }

    override fun setColor(
        colorOffset: Int,
        completion: (() -> Unit)?
    ) {
        logger.verbose(" setColor: colorOffset - $colorOffset for group {Id: $id, Type: ${MyMeGroupTagWrapper::class.java.simpleName}}")
        val session = JalmetiaDatabase.session()
        session.update(db.faces.groups, id) { group ->
            group.addMetaData(MyMeMetaDataLabel.COLOR, colorOffset.toString())
        }
        session.commit(completion)
    }


    fun addTags(
        groupIds: Set<String>,
        completion: (() -> Unit)?
    ) {
        logger.verbose("addTags: $groupIds for group {Id: $id, Type: ${MyMeGroupTagWrapper::class.java.simpleName}}")
        if (!checkEditable()) {
            return
        }
        // Ids with no stored group are only logged, because allGroups holds just the groups that
        // were found. Each id is fetched again here only to name the invalid ones in the log.
        val allGroups = db.faces.groups.get(groupIds)
        if (allGroups.size != groupIds.size) {
            val invalidIds = groupIds.filter { db.faces.groups.get(it) == null }
            logger.warning("request to add group-ids, which some of them are not valid ids: $invalidIds ")
        }
        // This holds all ancestors, not just direct parents, because of parentGroups(false). The
        // filter that follows relies on MyMeGroup equality.
        val parentGroupsSet = this.parentGroups(false)
        // adding a parent as a child would create a cycle, so parents are skipped
        val nonExistingRealations = allGroups.filter { !parentGroupsSet.contains(it) }
        if (nonExistingRealations.size != allGroups.size) {
            val alreadyParents = allGroups.filter { parentGroupsSet.contains(it) }.map { it.id }
            logger.warning("request to add group-ids, which some of them are already parents of the edited group: $alreadyParents")
        }
        val session = JalmetiaDatabase.session()
        // Existing children stay in place, and an id that is already a child is simply overwritten
        // with true.
        session.update(db.faces.groups, id) { editableSelf ->
            for (tag in nonExistingRealations) {
                editableSelf.groupIds.put(tag.id, true)
            }
        }
        session.commit(completion)
    }

    fun removeTags(
        groupIds : Set<String>,
        completion: (() -> Unit)?
    ) {
        logger.verbose("will remove groups: $groupIds. from group {Id: $id, Type: ${MyMeGroupTagWrapper::class.java.simpleName}}")
        if (!checkEditable()) {
            return
        }
        val childGroups = this.value.groupIds.keys
        // Ids that are not current children are logged but still passed to remove, which leaves
        // the map unchanged for them.
        groupIds.minus(childGroups)
            .takeIf { it.isNotEmpty() }
            ?.let {
                logger.warning("request to remove group-ids, which some of them are not child groups: $it")
            }

        val session = JalmetiaDatabase.session()
        session.update(db.faces.groups, id) { groupToEdit ->
            for (groupIdToRemove in groupIds) {
                groupToEdit.groupIds.remove(groupIdToRemove)
            }
        }
        session.commit(completion)
    }


    override fun setTags(groupIds: Set<String>, completion: (() -> Unit)?) {
        logger.verbose("will set groups: $groupIds for group {Id: $id, Type: ${MyMeGroupTagWrapper::class.java.simpleName}}")
        // The direct children are captured before removal, and addTags runs only inside
        // removeTags' completion. If the group is not editable, removeTags returns early, so
        // addTags and the caller's completion never run.
        val currentGroups = this.childTagIds
        removeTags(currentGroups) {
            addTags(groupIds, completion)
        }
    }

    override fun addPeople(
        people: Set<PersonInterface>,
        completion: (() -> Unit)?
    ) {
        logger.verbose("will add people ids: ${people.map {it.id}} for group {Id: $id, Type: ${MyMeGroupTagWrapper::class.java.simpleName}}")
        if (!checkEditable()) {
            return
        }
        val session = JalmetiaDatabase.session()
        // Unsaved persons are written into the same session as the membership update, so both
        // reach the database in one commit.
        people.filterIsInstance<NeedToSave>().forEach {
            it.saveIfNeeded(session)
        }
        val ids = mutableListOf<String>().apply {
            for (i in people) {
                add(i.id)
            }
        }
        session.update(db.faces.groups, id) { editableSelf ->
            for (person in ids) {
                // Every added person gets rank 1. peopleImpl sorts by this rank with a stable
                // sort, so people added together keep the order in which they are retrieved.
                editableSelf.contactIds.put(person, 1)
            }
        }
        session.commit(completion)
    }

    override fun removePeople(people: Set<PersonInterface>, completion: (() -> Unit)?) {
        logger.verbose("will remove people ids: ${people.map {it.id}} for group {Id: $id, Type: ${MyMeGroupTagWrapper::class.java.simpleName}}")
        if (!checkEditable()) {
            return
        }
        val session = JalmetiaDatabase.session()
        session.update(db.faces.groups, id) { editableSelf ->
            for (person in people) {
                editableSelf.contactIds.remove(person.id)
            }
        }
        session.commit(completion)
    }

    override fun setPeople(people: Set<PersonInterface>, completion: (() -> Unit)?) {
        logger.verbose("will set people ids: ${people.map {it.id}} for group ${this.value.details}")
        // Only direct members are removed here, because of people(true), and contacts inherited
        // from child groups are untouched. The additions run in the removal's completion.
        this.removePeople(this.people(true).toSet()) {
            addPeople(people, completion)
        }
    }

    private fun peopleImpl(stopOnFirstException: Boolean): List<MyMeContact> {
        if (stopOnFirstException) {
            // Direct mode fetches the contacts for this group's own ids and orders them by stored
            // rank, with 0 for a missing rank.
            return db.faces.addressBook.get(value.contactIds.keys).sortedBy { value.contactIds[it.id] ?: 0 }
        }
        else {
            // Transitive mode loads the whole address book as a map and unions the contacts of
            // this group and all of its descendants, with the set removing duplicates. Ordering
            // still uses only this group's ranks, so a contact reached only through a descendant
            // gets 0 and sorts before direct members of rank 1.
            val mapByIds = db.faces.addressBook.queryBuilder().returnAsMap()
            val allRelevantGroups = this.groupsImpl(false) + listOf(this.value)
            val setOfContacts = mutableSetOf<MyMeContact>()
            allRelevantGroups.forEach { group ->
                setOfContacts += group.contactIds.keys.mapNotNull { mapByIds[it] }
            }
            return setOfContacts.toList().sortedBy { value.contactIds[it.id] ?: 0 }
        }
    }

    private fun groupsImpl(stopOnFirstException: Boolean) : List<MyMeGroup> {
        if (stopOnFirstException) {
            return db.faces.groups.get(value.groupIds.keys).toList()
        }
        else {
            // A worklist walk over child ids. Missing ids are skipped, and a group already
            // collected is not expanded again, which ends the loop on cycles. For example, if A
            // links B and B links A, walking from A collects B and then A, sees B again and stops,
            // so A itself appears in the result.
            val ids2Search = value.groupIds.keys.toMutableSet()
            val setOfGroups = mutableSetOf<MyMeGroup>()
            while(ids2Search.isNotEmpty()) {
                val id = ids2Search.firstOrNull() ?: break
                ids2Search.remove(id)
                val group : MyMeGroup? = db.faces.groups.get(id)
                group?.let{
                    if (!setOfGroups.contains(group)) {
                        setOfGroups += group
                        ids2Search += group.groupIds.keys
                    }
                }
            }
            return setOfGroups.toList()
        }
    }

    /**
     * Callers are expected to check isEditable first. Reaching this with a read-only group is
     * logged as an error, and the mutator becomes a no-op.
     */
    private fun checkEditable() : Boolean {
        if (!isEditable) {
            logger.error("please check if the group isEditable before calling mutating functions")
        }
        return isEditable
    }

    /**
     * True asks the query for direct parents only, while false collects every ancestor, excluding
     * this group itself.
     */
    private fun parentGroups(stopOnFirstException: Boolean) : Set<MyMeGroup> {
        return if (stopOnFirstException) {
            logger.verbose("will bring all directly parents of group ${this.value.details}")
            val builder = db.faces.groups.queryBuilder()
            builder.applyFiltering {
                where { it.groupIds.keys }.contains(this@MyMeGroupTagWrapper.id)
            }
            builder.returnAsList()
                .toMutableSet()
        } else {
            deepParentGroups(setOf(id), false)
        }
    }

    companion object {
        // Collects every ancestor group of the given tags by walking up the hierarchy
        internal fun deepParentGroups(tagIds: Set<String>, stopOnFirstException: Boolean = true): Set<MyMeGroup> {
            // Ids with no stored group are dropped at the start. Each node then scans every group
            // to find the ones linking it, so the cost grows with the total number of groups for
            // each ancestor visited.
            val tags = db.faces.groups.get(tagIds)
            val allGroups = db.faces.groups.queryBuilder().returnAsMap()

            val undiscoveredGroups = tags.map { it.id }.toMutableSet()
            val discoveredGroups = mutableSetOf<String>()
            while(undiscoveredGroups.isNotEmpty()) {
                val groupToSearch = undiscoveredGroups.first()
                undiscoveredGroups.remove(groupToSearch)
                // The discovered set stops repeat visits, so cyclic links cannot loop forever.
                if (!discoveredGroups.contains(groupToSearch)) {
                    discoveredGroups += groupToSearch
                    val parentGroups = allGroups.values.filter { it.groupIds.containsKey(groupToSearch) }.map {it.id}
                    undiscoveredGroups += parentGroups
                }
            }
            val result = discoveredGroups.mapNotNull { allGroups[it] }.toMutableSet()
            // The starting tags are themselves in discoveredGroups. If C is a child of B and B is
            // a child of A, starting from {C} gives {A, B} when the flag is false and {A, B, C}
            // with the default true.
            if (!stopOnFirstException) {
                result.removeAll(tagIds.mapNotNull { allGroups[it] })
            }
            return result
        }

    }
}
