/*
 * Function object that, when applied to a group, sets the group's contactIds entry for the wrapped
 * contact's id to 1, so applying it twice gives the same result.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.Session
import com.jalmetia.syncDocs.faces.MyMeGroup

internal class AddContactIdAction(
    private val wrapper: MyMeContactWrapper,
    list: List<*>,
    session: Session
) : (MyMeGroup) -> Unit {
    override fun invoke(it: MyMeGroup) {
        it.contactIds[wrapper.id] = 1
    }
}
