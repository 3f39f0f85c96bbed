/*
 * Function object that, when applied to a group, removes the entry for the wrapped contact's id
 * from the group's contactIds.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.Session
import com.jalmetia.syncDocs.faces.MyMeGroup

internal class RemoveContactIdAction(
    private val wrapper: MyMeContactWrapper,
    list: List<*>,
    session: Session
) : (MyMeGroup) -> Unit {
    override fun invoke(it: MyMeGroup) {
        it.contactIds.remove(wrapper.id)
    }
}
