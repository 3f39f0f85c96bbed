/*
 * Brings one contact's group membership in line with a wanted set of group ids in a single
 * session. Each stored group is added to or removed from by whether its id is in tagIds, and the
 * commit then runs the optional completion.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.models.extensions.faces.containsPerson

internal class GroupsUpdateRunnable(
    internal val wrapper: MyMeContactWrapper,
    private val tagIds: Set<String>,
    private val completion: (() -> Unit)?,
) : Runnable {
    override fun run() {
        val session = JalmetiaDatabase.session()
        for (model in db.faces.groups.queryBuilder().returnAsList()) {
            // Groups whose membership already matches are skipped, so only real changes enter the
            // session.
            if (tagIds.contains(model.id) && !model.containsPerson(wrapper.id)) {
                session.update(db.faces.groups, model.id, SetGroupsAdd(this, session))
            } else if (!tagIds.contains(model.id) && model.containsPerson(wrapper.id)) {
                session.update(db.faces.groups, model.id, SetGroupsRemove(this, session))
            }
        }
        session.commit(completion)
    }

}
