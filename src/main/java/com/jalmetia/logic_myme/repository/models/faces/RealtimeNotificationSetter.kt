/*
 * An update action that sets a contact's realtime notification flag through
 * setRealtimeNotification.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.faces.MyMeContact

internal class RealtimeNotificationSetter(private val isEnabled: Boolean) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) {
        person.setRealtimeNotification(isEnabled)
    }
}
