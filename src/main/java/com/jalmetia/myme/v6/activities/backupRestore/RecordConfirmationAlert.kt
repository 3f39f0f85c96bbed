/*
 * Bundles an alert's message and button text with the record it concerns and the action to
 * confirm.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface

data class RecordConfirmationAlert(
        val message: String,
        val buttonText: String,
        val record: BackupRecordInterface,
        val action: RecordAction
)
