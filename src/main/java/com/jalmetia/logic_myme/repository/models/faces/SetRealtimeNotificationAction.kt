/*
 * Function object that passes its fixed enabled flag to a contact's setRealtimeNotification when
 * applied.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.faces.MyMeContact

internal class SetRealtimeNotificationAction(private val newEnabled: Boolean) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) = person.setRealtimeNotification(newEnabled)
}
