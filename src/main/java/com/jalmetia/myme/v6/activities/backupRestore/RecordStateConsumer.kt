/*
 * Redraws the record-state screen on each emission: state name, creation date, a progress bar
 * shown only while downloading, and a back button hidden while the record is active. An empty
 * Optional leaves the view unchanged.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.interfaces.generic.Optional
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface
import com.jalmetia.logic_myme.repository.interfaces.backup.getDisplayName
import com.jalmetia.myme.R
import io.reactivex.functions.Consumer

internal class RecordStateConsumer(private val view: View) : Consumer<Optional<out BackupRecordInterface>> {
    override fun accept(optional: Optional<out BackupRecordInterface>) {
        val record = optional.value
        if (record != null) {
            val state = record.state
            view.findViewById<TextView>(R.id.current_action).text = state.getDisplayName()
            view.findViewById<TextView>(R.id.date).text = record.timestampCreatedMilliseconds.toFormattedDate

            val progress = view.findViewById<ProgressBar>(R.id.progress)
            // A type check, so every DOWNLOADING instance matches whatever its progress value.
            val isDownloading = state is BackupRecordInterface.State.DOWNLOADING
            progress.setVisibility(if (isDownloading) View.VISIBLE else View.GONE)
            if (isDownloading) {
                // Scales progress by the bar's max and truncates: with max 100 and progress 0.257
                // the bar gets 25.
                view.findViewById<ProgressBar>(R.id.progress).progress =
                    (view.findViewById<ProgressBar>(R.id.progress).max * (state as BackupRecordInterface.State.DOWNLOADING).progress).toInt()
            }

            view.findViewById<Button>(R.id.btn_back).setVisibility(if (record.isActive) View.GONE else View.VISIBLE)
        }
    }
}
