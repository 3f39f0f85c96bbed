/*
 * Removes the contact id of the outer runnable's wrapper from a group's contactIds. It is the
 * counterpart of SetGroupsAdd, which writes that id with the value 1.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.Session
import com.jalmetia.syncDocs.faces.MyMeGroup

/**
 * Removes the wrapper's contact from a group.
 */
internal class SetGroupsRemove(
    private val outer: GroupsUpdateRunnable,
    session: Session,
) : (MyMeGroup) -> Unit {


    override fun invoke(group: MyMeGroup) {
        group.contactIds.remove(outer.wrapper.id)
    }
}
