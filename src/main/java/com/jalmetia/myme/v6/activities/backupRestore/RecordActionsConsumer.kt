/*
 * Handles each record emission for FragmentRecordActions by either filling the screen or sending
 * the user back. An empty Optional or a record in DELETING state emits on requestGoBack. Otherwise
 * date and size are shown and each card gets a fresh listener bound to this record.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.interfaces.generic.Optional
import com.syroza.logger
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface
import com.jalmetia.myme.R
import io.reactivex.functions.Consumer

internal class RecordActionsConsumer(internal val actions: FragmentRecordActions, private val view: View) : Consumer<Optional<out BackupRecordInterface>> {
    override fun accept(optional: Optional<out BackupRecordInterface>) {
        val record = optional.value
        if (record != null) {
            // Returns early so no listeners are bound to a record in DELETING state.
            if (record.state == BackupRecordInterface.State.DELETING) {
                logger.warning("can't show record - is getting deleted! id: ${actions.getRecordId()}")
                actions.communication.requestGoBack.onNext(Unit)
                return
            }

            view.findViewById<TextView>(R.id.date).text = record.timestampCreatedMilliseconds.toFormattedDate
            view.findViewById<TextView>(R.id.size_in_bytes).text = record.sizeInBytes.toStringRepresentingBytes


            // setOnClickListener replaces the earlier listener, so a click always acts on the
            // latest emitted record.
            view.findViewById<CardView>(R.id.card_merge).setOnClickListener(MergeClickListener(this, record))
            view.findViewById<CardView>(R.id.card_overwrite).setOnClickListener(OverwriteClickListener(this, record))
            view.findViewById<CardView>(R.id.card_delete).setOnClickListener(DeleteClickListener(this, record))

        } else {
            logger.warning("can't show record - is null! id: ${actions.getRecordId()}")
            actions.communication.requestGoBack.onNext(Unit)
        }


    }
}
