/*
 * Room entity for one reminder row, grouped by parent id. A null dateClosed marks it open, and the
 * DAO's active-reminder query prefers the lowest priority number.
 */
package com.jalmetia.lib_reminders

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "reminders",
    indices = [Index(value = ["id"], unique = true), Index(value = ["parent_id"])]
)
data class Reminder(
    @PrimaryKey                         val id: String,

    @ColumnInfo(name = "parent_id")     val parentId: String,
    @ColumnInfo(name = "reminder_text") val reminderText: String,
    @ColumnInfo(name = "date_created")  val dateCreated: Long,
    @ColumnInfo(name = "date_closed")   val dateClosed: Long?,
    @ColumnInfo(name = "priority")      val priority: Int
)
