package com.jalmetia.db.sync.containerBasedDoc

import com.jalmetia.db.Change
import com.jalmetia.db.Container
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.gson
import com.jalmetia.db.sync.DocumentSyncer

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * A doc made of containers
 */
abstract class ContainersDocument(val docName: String, val apiVersion: String) {
    /**
     * the containers of the doc
     */
    abstract fun containers(): List<Container<*>>

    /**
     * the key names of the containers to ignore
     */
    open fun ignoredContainers(): List<String> = emptyList()

    /**
     * Looked up by docName on every access. When no syncer is registered, the properties below
     * report the doc as ready, with no first sync and no sync or reset events.
     */
    private val syncer: DocumentSyncer?
        get() = JalmetiaDatabase.registeredSyncers.find { it.documentName == docName }

    /**
     * an rx that returns when the doc is ready
     */
    val isReadyRx: Completable
        get() = syncer?.isReadyRx ?: Completable.complete()

    /**
     * true if the doc is ready
     */
    val isReadyNow: Boolean
        get() = syncer?.isReadyNow ?: true

    /**
     * is the event that tells whether the first sync has finished or not
     */
    val finishedFirstSync: Observable<Boolean>
        get() = syncer?.finishedFirstSync ?: Observable.just(false)

    /**
     * the rx that notifies when the doc has finished syncing with the server
     */
    val finishedSync: Observable<Unit>
        get() = syncer?.finishedSync ?: Observable.empty()

    /**
     * the rx that notifies when the doc has cleared itself
     */
    val resetEvents: Observable<Unit>
        get() = syncer?.reset ?: Observable.empty()

    /**
     * the data of all containers as a JSON string, keyed by container name
     */
    val dataAsString: String get() {
        // Container data is read only on the main thread; this throws otherwise.
        JalmetiaDatabase.validateMainThread()
        // If two containers share a name, toMap keeps the last one.
        return gson.toJson(containers().map { it.containerName to it.data }.toMap())
    }

    /**
     * the merged changes from the sessions of all containers
     */
    val changesFromSessions: Observable<List<Change>>
        get() = Observable.merge(containers().map { it.changesFromSessions })
}
