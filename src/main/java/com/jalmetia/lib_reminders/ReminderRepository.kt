/*
 * Gives callers reminder access on top of the DAO. Reads return the DAO's LiveData or Maybe
 * directly. Each write runs in a coroutine, so the call returns at once and the change lands
 * later. Completion stores a close timestamp, and undoing it sets that timestamp back to null.
 */
package com.jalmetia.lib_reminders

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReminderRepository(context: Context) {

    private val reminderDao = RemindersDatabase.getDatabase(context).reminderDao()

    init {
        reminderDao.getAll()
    }

    fun getLatestActiveReminderMaybe(parentId: String) = reminderDao.getLatestActiveReminderMaybe(parentId)

    fun getAllByParent(parentId: String) = reminderDao.getAllForParent(parentId)

    /**
     * A new reminder gets a random UUID string id, priority 1 and the current time as its creation
     * date. It starts open.
     */
    fun addReminder(parentId: String, reminderText: String) {
        runAsync {
            reminderDao.add(
                Reminder(
                    id = UUID.randomUUID().toString(),
                    parentId = parentId,
                    reminderText = reminderText,
                    priority = 1,
                    dateCreated = System.currentTimeMillis(),
                    dateClosed = null
                )
            )
        }
    }

    fun removeReminder(reminderId: String) {
        runAsync {
            reminderDao.delete(reminderId)
        }
    }


    fun setCompleted(reminderId: String) {
        runAsync {
            reminderDao.updateDateClosed(reminderId, System.currentTimeMillis())
        }
    }

    fun setUnCompleted(reminderId: String) {
        runAsync {
            reminderDao.updateDateClosed(reminderId, null)
        }
    }

    /**
     * GlobalScope.launch without a dispatcher runs fn on Dispatchers.Default, off the calling
     * thread.
     */
    private fun runAsync(fn: () -> Unit) {
        GlobalScope.launch {
            fn()
        }
    }

}
