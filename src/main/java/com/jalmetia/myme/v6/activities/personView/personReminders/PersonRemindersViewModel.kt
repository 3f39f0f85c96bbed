/*
 * Lists and edits the reminders belonging to one person by forwarding each call to the shared
 * ReminderLogic repository. The person id is fixed at construction by Factory and is used for both
 * the list query and new reminders.
 */
package com.jalmetia.myme.v6.activities.personView.personReminders

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.lib_reminders.Reminder
import com.jalmetia.logic_myme.ReminderLogic

class PersonRemindersViewModel(private val personId: String): ViewModel() {
    fun reminders(): LiveData<List<Reminder>> {
        // Each call asks the repository again; the adapter calls it once in its init block.
        return ReminderLogic.reminderRepository.getAllByParent(personId)
    }

    fun setCompleted(reminderId: String, completed: Boolean) {
        // A checked box marks the reminder completed, and an unchecked box reverts it.
        if (completed) ReminderLogic.reminderRepository.setCompleted(reminderId)
        else ReminderLogic.reminderRepository.setUnCompleted(reminderId)
    }

    fun addReminder(text: String) {
        ReminderLogic.reminderRepository.addReminder(personId, text)
    }

    fun deleteReminder(id: String) {
        ReminderLogic.reminderRepository.removeReminder(id)
    }

    class Factory(private val personId: String): ViewModelProvider.Factory {
        /**
         * Rejects any requested class that PersonRemindersViewModel cannot be assigned to. After
         * this check the unchecked cast below holds.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            if (!modelClass.isAssignableFrom(PersonRemindersViewModel::class.java)) {
                throw RuntimeException("Can't create ${modelClass.simpleName}" +
                        " - only know to create 'PersonRemindersViewModel's!")
            }
            return PersonRemindersViewModel(personId) as T
        }
    }
}
