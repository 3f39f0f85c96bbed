package com.jalmetia.logic_myme.repository.interfaces.backup

interface BackupRecordInterface {

    /**
     * Sealed, so the when in getDisplayName must cover every state. Adding one requires a new
     * branch there.
     */
    sealed class State {
        object AVAILABLE : State()
        object MERGING : State()
        object OVERRIDING : State()
        /**
         * The only state carrying data, so it is matched with "is" rather than by identity.
         */
        data class DOWNLOADING(val progress : Float) : State()
        object EXTRACTING : State()
        object MERGE_DONE : State()
        object OVERRIDE_DONE : State()
        object FAILED : State()
        object DELETING : State()
    }

    val isActive : Boolean // is the record is related to current session
    /**
     * null means neither confirmed available nor unavailable.
     */
    val isAvailable : Boolean? // is the record is available for action (null is "default/maybe")
    val id : String // the record id
    val timestampCreatedMilliseconds : Long // record creation in timestamp
    val sizeInBytes : Long
    val sessionId: String // the original session id where the record information was created
    val deviceId: String // the original device id where the actions were created
    val state : State

    /**
     * The callbacks take no arguments, so they do not report success or failure. The result is
     * read from state.
     */
    fun merge(callback : () -> Unit) // download and merge records missing on current clone
    fun overwrite(callback : () -> Unit) // clear existing local data and override with download records
    fun delete(callback : () -> Unit) // delete local record content
    fun clearMetaData(callback : () -> Unit) // clear meta data records in remote and local
}

fun BackupRecordInterface.State.getDisplayName() = when(this) {
    BackupRecordInterface.State.AVAILABLE -> "available"
    BackupRecordInterface.State.DELETING -> "Deleting"
    BackupRecordInterface.State.MERGING -> "Merging in progress"
    BackupRecordInterface.State.OVERRIDING -> "Restoring in progress"
    is BackupRecordInterface.State.DOWNLOADING -> "Downloading"
    BackupRecordInterface.State.EXTRACTING -> "Processing"
    BackupRecordInterface.State.MERGE_DONE -> "Merging complete"
    BackupRecordInterface.State.OVERRIDE_DONE -> "Restoring Complete"
    BackupRecordInterface.State.FAILED -> "Action Failed"
}
