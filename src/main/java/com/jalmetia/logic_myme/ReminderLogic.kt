/*
 * Holds one ReminderRepository built in init, and reading it before init throws
 * UninitializedPropertyAccessException.
 */
package com.jalmetia.logic_myme

import android.content.Context
import com.jalmetia.lib_reminders.ReminderRepository

/**
 * The Reminder Logic : Provide repo instance
 */
object ReminderLogic
{
    lateinit var reminderRepository: ReminderRepository

    fun init(context: Context)
    {
        reminderRepository = ReminderRepository(context)
    }
}
