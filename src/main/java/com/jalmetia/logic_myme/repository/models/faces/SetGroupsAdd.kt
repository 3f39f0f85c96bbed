/*
 * Adds the contact id of the outer runnable's wrapper to a group's contactIds, writing it with the
 * value 1.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.Session
import com.jalmetia.syncDocs.faces.MyMeGroup

/**
 * Adds the wrapper's contact to a group.
 */
internal class SetGroupsAdd(
    private val outer: GroupsUpdateRunnable,
    session: Session,
) : (MyMeGroup) -> Unit {


    override fun invoke(group: MyMeGroup) {
        group.contactIds[outer.wrapper.id] = 1
    }
}
