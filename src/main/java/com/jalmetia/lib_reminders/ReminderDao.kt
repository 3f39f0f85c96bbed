package com.jalmetia.lib_reminders

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Maybe

@Dao
interface ReminderDao {
    @Query("SELECT * from reminders")
    fun getAll(): LiveData<List<Reminder>>

    @Query("SELECT * from reminders WHERE parent_id is (:parentId)")
    fun getAllForParent(parentId: String): LiveData<List<Reminder>>

    /**
     * Picks the open reminder with the smallest priority value, the latest added among equal
     * priorities. The Maybe completes empty when the
     * parent has none.
     */
    @Query("SELECT * from reminders WHERE parent_id is (:parentId) AND date_closed is null ORDER BY priority, rowid DESC LIMIT 1")
    fun getLatestActiveReminderMaybe(parentId: String): Maybe<Reminder>

    @Insert
    fun add(reminder: Reminder)

    @Query("DELETE from reminders WHERE id is (:reminderId)")
    fun delete(reminderId: String)

    /**
     * Passing null reopens the reminder.
     */
    @Query("UPDATE reminders SET date_closed =(:dateClosed) WHERE id is (:reminderId)")
    fun updateDateClosed(reminderId: String, dateClosed: Long?)
}
