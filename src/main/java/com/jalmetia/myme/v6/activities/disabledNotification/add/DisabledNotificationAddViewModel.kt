/*
 * Forwards the chosen person ids to the people repository, which turns off their notifications.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.add

import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.repository.repo

class DisabledNotificationAddViewModel : ViewModel() {
    fun addItemsToList(peopleIds : List<String>) {
        repo.people.setDisablePeopleNotification(peopleIds)
    }
}
