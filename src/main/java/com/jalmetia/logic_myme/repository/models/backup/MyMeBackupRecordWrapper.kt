/*
 * Presents a stored backup record as a BackupRecordInterface, deriving a creation time, activity,
 * availability and a state from the record's action string and metadata map. Each getter reads
 * record through the RefreshFromContainer delegate built from db.backup.records, the id and the
 * initial value. Each mutating method opens a database session, updates the record with this id in
 * db.backup.records, then commits and hands its completion to commit.
 */
package com.jalmetia.logic_myme.repository.models.backup

import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.db.Session
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface
import com.jalmetia.syncDocs.backupRestore.MyMeBackupRecord

class MyMeBackupRecordWrapper(initialValue: MyMeBackupRecord) : BackupRecordInterface {

    /**
     * Taken once from the initial value; the record delegate and equals/hashCode all key on it.
     */
    override val id: String = initialValue.id
    private val record by RefreshFromContainer(db.backup.records, id, initialValue)

    override val sessionId: String
        get() = record.sessionId

    override val deviceId: String
        get() = record.deviceId

    override val timestampCreatedMilliseconds: Long
        get() = record.createdAt * 1000

    override val sizeInBytes: Long
        get() = record.sizeInBytes

    override val isActive: Boolean
        get() = when (record.action) {
            "merge",
            "restore" -> true
            else -> false
        }


    override val isAvailable: Boolean?
        get() = record.metadata["available"] != "false"

    override val state: BackupRecordInterface.State
        get() {
            // A state reported in the metadata wins over the pending action
            when (record.metadata["state"]) {
                "failed" -> return BackupRecordInterface.State.FAILED
                "downloading" -> {
                    // A downloading state with no progress entry reports 0.0.
                    val value = record.metadata["progress"] ?: "0.0"
                    return BackupRecordInterface.State.DOWNLOADING(value.toFloat())
                }
                "merge_done" -> return BackupRecordInterface.State.MERGE_DONE
                "merge" -> return BackupRecordInterface.State.MERGING
                "extracting" -> return BackupRecordInterface.State.EXTRACTING
                "restore" -> return BackupRecordInterface.State.OVERRIDING
                "restore_done" -> return BackupRecordInterface.State.OVERRIDE_DONE
            }

            // Reached only when the metadata state is missing or not one of the values above; any
            // action not listed maps to AVAILABLE.
            when (record.action) {
                "restore" -> return BackupRecordInterface.State.OVERRIDING
                "merge" -> return BackupRecordInterface.State.MERGING
                "delete_snapshot" -> return BackupRecordInterface.State.DELETING
                else -> return BackupRecordInterface.State.AVAILABLE
            }
        }

    override fun merge(completion: () -> Unit) {
        logger.verbose("will set record $nameForLog to be merged")
        JalmetiaDatabase.session().also {
            // The change is written to the stored record with this id inside the session; the
            // wrapper itself keeps no copy to edit.
            it.update(db.backup.records, record.id) {
                it.action = "merge"
                logger.verbose("in a session, value action is ${record.action} and value is $record")
            }
        }.commit(completion)
    }

    override fun overwrite(completion: () -> Unit) {
        logger.verbose("will set record $nameForLog to be overwritten")
        JalmetiaDatabase.session().also {
            it.update(db.backup.records, record.id) {
                it.action = "restore"
            }
        }.commit(completion)
    }

    override fun clearMetaData(completion: () -> Unit) {
        logger.verbose("will clear metadata for record $nameForLog")
        JalmetiaDatabase.session().also {
            it.update(db.backup.records, record.id) {
                // Emptying metadata makes isAvailable true again and lets state fall back to the
                // action.
                it.metadata = mutableMapOf()
                it.metadataLog = mutableMapOf()
            }
        }.commit(completion)
    }

    override fun delete(completion: () -> Unit) {
        logger.verbose("will set record $nameForLog to be deleted")
        JalmetiaDatabase.session().also {
            it.update(db.backup.records, record.id) {
                it.action = "delete_snapshot"
            }
        }.commit(completion)
    }

    private val nameForLog: String
        get() = "< ${record.id} : ${record.sessionId} >"

    /**
     * Equality and hashCode use only id, so two wrappers of the same record are equal even if
     * their fields differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MyMeBackupRecordWrapper) {
            return false
        }
        return other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object

}
