/*
 * Lists the three actions a RecordConfirmationAlert can carry.
 */
package com.jalmetia.myme.v6.activities.backupRestore

enum class RecordAction {
    MERGE,
    DELETE,
    OVERWRITE
}
