/*
 * Room database holding the Reminder table, stored under the name reminders_database and built at
 * most once per process.
 */
package com.jalmetia.lib_reminders

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Reminder::class], version = 1, exportSchema = false)
abstract class RemindersDatabase: RoomDatabase() {

    abstract fun reminderDao(): ReminderDao

    companion object {
        @Volatile
        private var INSTANCE: RemindersDatabase? = null

        /**
         * The volatile read skips locking once the database is built. The check inside
         * synchronized stops two threads from both building one. applicationContext keeps a
         * caller's Activity from being held.
         */
        fun getDatabase(context: Context): RemindersDatabase {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    RemindersDatabase::class.java,
                    "reminders_database"
                ).build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
