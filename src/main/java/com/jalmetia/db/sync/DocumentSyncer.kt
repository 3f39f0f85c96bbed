package com.jalmetia.db.sync

import com.google.gson.reflect.TypeToken
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.PatchUtils.Diff
import com.jalmetia.db.containerStore.MetaDataStore
import com.jalmetia.db.gson
import com.jalmetia.db.server.MyMeServerRequestSerializer
import com.jalmetia.db.server.MyMeServerResponseParser
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class DocumentSyncer(
    private val clientId: String,
    internal val documentName: String,
    private val docVersion: String,
    private val serverCommunicator: ServerComunicator,
    private val asyncCallExecutor: Executor,
    internal val metaDataStoreForData: MetaDataStore
) {

    private val lock = ReentrantLock()

    private val _isReady = CompletableSubject.create()

    private val _finishedFirstSync = BehaviorSubject.createDefault(false)
    private val _finishedSync = PublishSubject.create<Unit>()
    private val _reset = PublishSubject.create<Unit>()

    /** Syncer doesn't take in requests while this is true */
    @Volatile
    private var syncInProgress = false

    /**
     * Setting true writes only this flag, and setting false saves the whole state. Wrapping a
     * multi-step change in true/false means a process death in between leaves "true" on disk, and
     * the next init then clears all data.
     */
    private var isInCorruptedState = false
        set(value) {
            if (field != value) {
                field = value
                log("corrupted --> $value")
                if (value) {
                    metaDataStoreForData["is_in_corrupted_state"] = value.toString()
                } else {
                    saveState(metaDataStoreForData)
                }
            }
        }

    /** Version of the latest local edit; compared with the version in the server response and used to drop sent edits */
    private var mainVersion: Int = 0
        set(value) {
            if (field != value) {
                field = value
                log("mainVersion --> $value")
            }
        }

    /** Version sent to the server with outgoing edits; advanced past the versions of incoming edits */
    private var shadowVersion: Int = 0
        set(value) {
            if (field != value) {
                field = value
                log("shadowVersion --> $value")
            }
        }

    @Volatile
    private var pendingSync = false

    protected abstract fun requestToDeleteAllData()

    /** Returns the diff between main and shadow data and copies main to shadow */
    protected abstract fun diffAndCopyMainToShadow(): List<Diff>

    /** response from server: we need to patch these changes */
    protected abstract fun handleIncomingEditsFromServer(edits: List<PartialPatch>): Boolean

    /** Creates objects that were declared with lateinit in subclasses */
    protected open fun initLateinits() {}

    init {
        log("will init syncer")
    }

    /**
     * Loads the state on the executor. Called once the subclass is constructed, since
     * initLateinits reads the subclass's own fields.
     */
    internal fun start() {
        asyncCallExecutor.execute {
            val loadSuccess = loadState(metaDataStoreForData)
            // init vars which were declared with lateinit
            initLateinits()

            // shouldReinitialize defaults to true and is overridden only by a stored value. A
            // store with no saved state therefore also takes the clearing path.
            if (!loadSuccess || isInCorruptedState) {
                log("loadSuccess did not work, will clear data. (this could happen if the app was killed and didn't have time to save all sync parameters to disk)")
                clearAllData()
            }
            // so if we loaded data successfully, delete on certain cases
            else if (shouldReinitialize) {
                log("shouldReinitialize, will clear data.")
                clearAllData()
            }

            // This must come after any clearAllData, which wipes the store, including this key.
            metaDataStoreForData["document_api_version"] = docVersion

            _isReady.onComplete()

            log("did init syncer")

            // The pendingSync check runs under the same lock that startDiffSyncFlow uses when
            // deciding to defer. A request deferred before _isReady completed is therefore
            // replayed here.
            lock.withLock {
                // if someone asked to sync while I was still within init block of syncer, I will sync now
                if(pendingSync) {
                    startDiffSyncFlow()
                }
            }
        }
    }

    /** If this is true, all data will be deleted, and syncer will start fresh */
    protected open var shouldReinitialize = true
        set(value) {
            if (field != value) {
                field = value
                metaDataStoreForData["should_reinit"] = value.toString()
                log("shouldReinitialize --> $value")
            }
        }

    private var totalEdits: List<DiffSyncEdit> = listOf()
        set(value) {
            if (field != value) {
                field = value
                // Edits whose diff is empty or "[]" are left out of the logged count.
                log("totalEdits.size --> ${value.filter { it.diff.isNotEmpty() && it.diff != "[]" }.size}")
            }
        }

    val isReadyRx: Completable
        get() = _isReady

    val isReadyNow: Boolean
        get() = _isReady.hasComplete()

    val finishedFirstSync: Observable<Boolean>
        get() {
            // The subject starts at false, so each subscriber gets false and then at most one
            // true.
            return _finishedFirstSync.distinct()
        }

    val finishedSync: Observable<Unit>
        get() = _finishedSync

    val reset: Observable<Unit>
        get() {
            return _reset
        }

    internal fun clearAllData() {
        lock.withLock {
            isInCorruptedState = true
            requestToDeleteAllData()
            mainVersion = 0
            shadowVersion = 0
            shouldReinitialize = true
            totalEdits = listOf()
            // The store is wiped after the setters above have written to it. Setting
            // isInCorruptedState to false on the next line then rewrites the full reset state
            // through saveState.
            metaDataStoreForData.clear()
            isInCorruptedState = false
            log("did clear all data")
            _reset.onNext(Unit)
        }
    }


    /** logTrigger: started by a trigger (timer, device, user); it is logged and always asks the server */
    internal fun startDiffSyncFlow(forceSync : Boolean = false, logTrigger: Boolean = false) {
        log(if (logTrigger) "will start sync (trigger)" else "will start sync")

        if (!JalmetiaDatabase.isOkToSync(documentName)) {
            log("not a good time to sync, returning")
            return
        }
        lock.withLock {
            if (syncInProgress) {
                log("syncInProgress, returning")
                pendingSync = true
                return
            }
            else if(!isReadyNow) {
                log("not yet ready, returning")
                pendingSync = true
                return
            }
            syncInProgress = true
        }
        // Copying main to shadow and appending the edit must persist together. The corruption
        // marker covers the gap between them.
        isInCorruptedState = true

        val syncStartTime = System.currentTimeMillis()
        val diffBetweenMainToDisk = diffAndCopyMainToShadow()

        // When there is no local change, no reinit, no force and no trigger, the sync ends without
        // contacting the server.
        if (diffBetweenMainToDisk.isEmpty() && !shouldReinitialize && !forceSync && !logTrigger) {
            isInCorruptedState = false
            endDiffSyncFlow(syncStartTime, didTalkWithServer = false, didHaveInternallError = false, didReinitialize = false)
            return
        }

        // A reinit starts the edit list over at version 0, with didReinitialize set; local changes
        // made since the reset go with it as its first edit, as they are already in the shadow.
        if (shouldReinitialize) {
            totalEdits = listOf()
            shadowVersion = 0
            mainVersion = 0
        }
        if (diffBetweenMainToDisk.isNotEmpty()) {
            // The edit is stamped with the current mainVersion before the increment.
            val newEdit = convertDiffToEdit(diffBetweenMainToDisk)
            totalEdits = totalEdits + newEdit
            mainVersion += 1
        }

        isInCorruptedState = false
        sync(syncStartTime)
    }

    private fun handleIncomingResponse(syncStartTime: Long, data: SyncSessionData?) {
        // A null response ends the sync without an error, as does the answer to a request sent
        // before the data was cleared for a reinit. It is retried only if another request is
        // pending.
        if (data?.incomingChanges == null || data.outgoingChanges.didReinitialize != shouldReinitialize) {
            log("server response missing. finishing sync")
            endDiffSyncFlow(syncStartTime, didTalkWithServer = false, didHaveInternallError = false, didReinitialize = false)
            return
        }

        val dataInternal = data.incomingChanges
        if (dataInternal.didReinitialize) {
            // if server deleted data from their side, then we will delete local data too, so server and local diff-syncer are on the same page
            // if we won't do this, there will be issues with our syncer versions

            clearAllData()
            shouldReinitialize = true
            endDiffSyncFlow(syncStartTime, didTalkWithServer = true, didHaveInternallError = false, didReinitialize = true)
        } else {
            // check if versions are the same, just in case we received a version that isn't the version that we expect, which means we missed a patch
            if (dataInternal.version != mainVersion) {
                log(
                    "version mismatch! mainVersion:$mainVersion, server-response-version:${dataInternal.version}",
                    true
                )
                endDiffSyncFlow(syncStartTime, didTalkWithServer = true, didHaveInternallError = true, didReinitialize = false)
                return
            }

            // patch data
            val partialPatches = convertIncomingSessionData(dataInternal)

            // If patching fails, the flag stays true until the error path's clearAllData resets
            // it.
            isInCorruptedState = true
            val patchSuccess = handleIncomingEditsFromServer(partialPatches)

            if (!patchSuccess) {
                log("error patching data, will reinitialize", true)
                endDiffSyncFlow(syncStartTime, didTalkWithServer = true, didHaveInternallError = true, didReinitialize = false)
                return
            }

            // update current version
            dataInternal.editList.map { it.version }.maxOrNull()?.let { shadowVersion = it + 1 }

            shouldReinitialize = false
            // Each edit carries the mainVersion from before its increment, so after a successful
            // exchange all sent edits are dropped. For example, with mainVersion 4, edits 2 and 3
            // are removed.
            totalEdits = totalEdits.filter { it.version >= mainVersion }

            isInCorruptedState = false
            endDiffSyncFlow(syncStartTime, didTalkWithServer = true, didHaveInternallError = false, didReinitialize = data.someoneReinitialized)
        }
    }

    private fun convertIncomingSessionData(changes: SyncSessionChanges): List<PartialPatch> {
        // Patches are applied in ascending edit version, flattened into one list.
        val allPatches = changes.editList
            .sortedBy { it.version }
            .map { edit -> MyMeServerResponseParser.getListOfPatchesFromJson(edit.diff) }
            .flatten()

        return allPatches
    }

    private fun convertDiffToEdit(diffs: List<Diff>): DiffSyncEdit {
        val jsonDiff = MyMeServerRequestSerializer.serialize(diffs)
        return DiffSyncEdit(jsonDiff, mainVersion)
    }

    private fun sync(syncStartTime: Long) {
        val data = SyncSessionData(
            clientId = clientId,
            documentName = documentName,
            outgoingChanges = SyncSessionChanges(
                editList = totalEdits,
                version = shadowVersion,
                didReinitialize = shouldReinitialize,
                clientId = clientId,
                docName = documentName
            )
        )

        // Every unacknowledged edit is resent in each request, not only the newest one.
        serverCommunicator.sendOutgoing(data) { serverResponse ->
            handleIncomingResponse(syncStartTime, serverResponse)
        }
    }

    /** this will handle other requests to sync that were saved in pool request (if pendingsync is true) */
    private fun endDiffSyncFlow(
        syncStartTime: Long,
        didTalkWithServer: Boolean = false,
        didHaveInternallError: Boolean = false,
        didReinitialize: Boolean = false
    ) {
        lock.withLock {
            syncInProgress = false
            val syncDuration = System.currentTimeMillis() - syncStartTime
            log(
                "did finish diff sync flow " +
                        "- (talkedWithServer: $didTalkWithServer, endedBadly: $didHaveInternallError, " +
                        "pendingSync: $pendingSync, duration: $syncDuration ms)",
                didHaveInternallError
            )

            //if pending syncs (that were requested but not handled) or we did have an error on our side
            if (pendingSync || didHaveInternallError || didReinitialize) {
                pendingSync = false
                if (didHaveInternallError) {
                    clearAllData()
                }
                // sync again, forced after an error or a reinitialization
                this.startDiffSyncFlow(didHaveInternallError || didReinitialize)
            }
        }

        // Subscribers are notified only after a successful server exchange. This happens after any
        // retry has already been started above.
        if (didTalkWithServer && !didHaveInternallError) {
            this._finishedFirstSync.onNext(true)
            this._finishedSync.onNext(Unit)
        }
    }

    private fun saveState(store: MetaDataStore) {
        store.updateAll(
            mapOf(
                "document_api_version" to docVersion,
                "is_in_corrupted_state" to isInCorruptedState.toString(),
                "should_reinit" to shouldReinitialize.toString(),
                "main_version" to mainVersion.toString(),
                "shadow_version" to shadowVersion.toString(),
                "total_edits" to gson.toJson(totalEdits)
            )
        )
        log("did save state")
    }

    private fun loadState(store: MetaDataStore): Boolean {
        val storedDocVersion = store["document_api_version"]
        val storedIsInCorruptedState = store["is_in_corrupted_state"]?.toBoolean()
        val storedShouldReinitialize = store["should_reinit"]?.toBoolean()
        val storedMainVersion = store["main_version"]?.toIntOrNull()
        val storedShadowVersion = store["shadow_version"]?.toIntOrNull()
        val storedTotalEdits: List<DiffSyncEdit>? = store["total_edits"]?.let {
            val type = object : TypeToken<List<DiffSyncEdit>>() {}.type
            gson.fromJson(it, type)
        }

        // A missing stored version is accepted. Only a different one rejects the stored state.
        if (storedDocVersion != null && storedDocVersion != docVersion) {
            log("invalid data! stored docVersion: $storedDocVersion, current docVersion: $docVersion")
            return false
        }

        if (storedIsInCorruptedState == true) {
            log("invalid data! saved file is in a corrupted state", true)
            return false
        }

        // Missing or unparsable values keep the current field values.
        if (storedShouldReinitialize != null) shouldReinitialize = storedShouldReinitialize
        if (storedMainVersion != null) this.mainVersion = storedMainVersion
        if (storedShadowVersion != null) shadowVersion = storedShadowVersion
        if (storedTotalEdits != null) totalEdits = storedTotalEdits

        log("did load state")

        return true
    }

    /**
     * Syncers are equal when they are of the same runtime class and have the same clientId and
     * documentName.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DocumentSyncer

        if (clientId != other.clientId) return false
        if (documentName != other.documentName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clientId.hashCode()
        result = 31 * result + documentName.hashCode()
        return result
    }

    protected fun log(msg: String, isError: Boolean = false) {
        log(documentName, msg, isError)
    }

    companion object {
        internal fun log(documentName: String, msg: String, isError: Boolean = false) {
            if (isError) {
                logger.error("DB: ($documentName) syncer: $msg")
            } else {
                logger.special("DB: ($documentName) syncer: $msg")
            }
        }
    }
}
