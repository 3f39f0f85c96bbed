/*
 * Keeps one ObjectDocument in step with a server by pairing the live document with a shadow copy,
 * each persisted under its own store path. initLateinits attaches both stores, and each copy loads
 * any value saved there. diffAndCopyMainToShadow reports the local edits made since the shadow was
 * last set and then resets the shadow to match main. Incoming server patches are applied to both
 * copies while both locks are held, and read-only mode pins the reinitialize flag on.
 */
package com.jalmetia.db.sync.objectBasedDoc

import com.syroza.getLogger
import com.jalmetia.db.Op
import com.jalmetia.db.PatchUtils
import com.jalmetia.db.PatchUtils.Diff
import com.jalmetia.db.containerStore.MetaDataStore
import com.jalmetia.db.sync.DocumentSyncer
import com.jalmetia.db.sync.PartialPatch
import com.jalmetia.db.sync.ServerComunicator

import java.util.concurrent.Executor
import kotlin.concurrent.withLock

open class ObjectBasedDocumentSyncer(
        document: ObjectDocument<*>,
        clientId: String,
        serverCommunicator: ServerComunicator,
        executor: Executor,
        store: MetaDataStore,
        private val isReadOnly: Boolean
) : DocumentSyncer(
        clientId = clientId,
        documentName = document.docName,
        docVersion = document.apiVersion,
        serverCommunicator = serverCommunicator,
        asyncCallExecutor = executor,
        metaDataStoreForData = store
) {

    /**
     * In read-only mode the getter always reports true and the setter ignores writes, so the base
     * flag is left alone.
     */
    override var shouldReinitialize: Boolean
        get() = if(isReadOnly) true else super.shouldReinitialize
        set(value) { if(!isReadOnly) super.shouldReinitialize = value}

    private val main: ObjectDocument<*> = document
    /**
     * The shadow starts as a separate document built from the same class and copy function, so
     * diffing main against it isolates edits made after the shadow was last updated.
     */
    private val shadow: ObjectDocument<*> = document.copyInstance()

    override fun initLateinits() {
        // Each path embeds documentName, for example "db_document_notes_main_data" and
        // "..._shadow_data", so the two copies never share one "value" key.
        val mainStore = metaDataStoreForData.createInstanceForDifferentPath("db_document_${documentName}_main_data")
        val shadowStore = metaDataStoreForData.createInstanceForDifferentPath("db_document_${documentName}_shadow_data")

        main.setStore(mainStore)
        shadow.setStore(shadowStore)
    }

    override fun diffAndCopyMainToShadow(): List<Diff> {
        val mainCopy = main.data
        val shadowCopy = shadow.data

        // The diff runs from shadow to main, so the result describes how to turn the last shadow
        // state into the current main.
        val diffs = PatchUtils.calculateDiff(shadowCopy, mainCopy)

        // An empty fields list makes applyDiff replace the whole object instead of patching one
        // field.
        val replaceWithMain = Diff(fields = emptyList(),
                value = mainCopy,
                op = Op.UPDATE)

        shadow.applyDiff(replaceWithMain)
        return diffs
    }

    override fun handleIncomingEditsFromServer(edits: List<PartialPatch>): Boolean {
        // Locks are taken main first, then shadow, so neither copy changes while a batch lands.
        return main.lock.withLock {
            shadow.lock.withLock {
                try {
                    // the first field is dropped from each incoming patch path
                    val list = edits.map {
                        Diff(
                                fields = it.fields.drop(1),
                                op = it.op,
                                value = PatchUtils.convertPatchValueToClass(
                                        main.docClass,
                                        it.fields.drop(1),
                                        it.serializedValue
                                ))
                    }
                    // The shadow applies strictly, so a bad patch throws, main stays untouched and
                    // false is returned; main then uses ignoreErrors and skips diffs that fail.
                    shadow.applyDiffs(list)

                    main.applyDiffs(list, true)

                    return@withLock true
                } catch (e: RuntimeException) {
                    getLogger().error("exception during handleIncomingEdits - doc Name: $documentName", e)
                    return@withLock false
                }
            }
        }
    }

    override fun requestToDeleteAllData() {
        // A fresh default object replaces both copies and is written through each store;
        // newInstance needs a no-argument constructor.
        main.applyDiff(Diff(emptyList(), Op.UPDATE, main.docClass.newInstance()))
        shadow.applyDiff(Diff(emptyList(), Op.UPDATE, shadow.docClass.newInstance()))
    }
}
