/*
 * Click handler that hands its bound backup record to the view model's overwrite alert, reached
 * through the actions fragment.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.view.View
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface

internal class OverwriteClickListener(private val consumer: RecordActionsConsumer, private val record: BackupRecordInterface) : View.OnClickListener {
    override fun onClick(v: View?) {
        consumer.actions.viewModel.alertForOverwrite(record)
    }
}
