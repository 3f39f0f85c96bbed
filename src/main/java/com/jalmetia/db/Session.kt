/*
 * Queues changes to containers and object documents as deferred patch builders, grouped per
 * container or document, and runs them all on the executor when commit is called. Each builder is
 * a closure that is evaluated only at commit time, so its existence checks and copies see the data
 * as it is then, not as it was when queued. Container patches are built and applied under the
 * container's write lock and stamped with timestamps by reflection, and the collected changes are
 * then published. After every worker has run, the optional completion fires, and then each syncer
 * whose trigger config asks for it starts a diff sync. The builder methods and commit are
 * synchronized on the session, and commit empties the queues, so calls made after a commit belong
 * to the next one.
 */
package com.jalmetia.db

import com.google.gson.annotations.SerializedName
import com.interfaces.UUIDShort
import com.syroza.logger
import com.jalmetia.db.sync.DocumentSyncer
import com.jalmetia.db.sync.objectBasedDoc.ObjectDocument
import java.util.concurrent.Executor
import kotlin.concurrent.withLock

/**
 * Collects container and object-document changes and applies them together on the executor once committed.
 * Changes that are never committed are not written.
 */
class Session(
    private val executor: Executor,
    description: String?,
) {
    /**
     * Short id repeated in every log line so that entries from one session can be grouped.
     */
    private val sessionId: String = UUIDShort().string

    /**
     * Keyed by container instance, so repeated calls on the same container append to one queue;
     * mutableMapOf keeps insertion order, so containers run in order of first use.
     */
    private val containerSessions: MutableMap<Container<*>, ContainerSession<*>> = mutableMapOf()
    private val objectSessions: MutableMap<ObjectDocument<*>, ObjectSession<*>> = mutableMapOf()

    init {
        // A null description gives "id: <id>", and "sync" gives "id: <id>, description: sync".
        val desc = description?.let { "id: $sessionId, description: $description" } ?: "id: $sessionId"
        logger.special("DB: (session) did create session ($desc)")
    }

    // COLLECTION DOCUMENTS

    private data class ContainerSession<T>(
        private val sessionId: String,
        val container: Container<T>,
        private val docName: String = JalmetiaDatabase.syncerByContainer[container]?.let { it.documentName } ?: ""
    ) {
        // Each entry builds one patch at commit time or returns null to skip it; docName falls
        // back to an empty string when the container has no registered syncer.
        private val patchCreators = mutableListOf<() -> ContainerPatch?>()
        // Counts queued builders, including any that later return null, so it can exceed the
        // number of applied patches.
        val patchersAmount get() = patchCreators.size

        fun addInsert(pk: String, value: T) {
            patchCreators.add {
                // Evaluated in runAll after earlier queued patches for this container have been
                // passed to applyPatches, not at the time insert is called.
                if (container.data[pk] != null) {
                    logWarning("can't insert - pk already has value! (pk: $pk)")
                    return@add null
                }
                logNormal("will insert pk $pk")
                ContainerPatch(Op.CREATE, container.copy(value), container.containerName, pk)
            }
        }

        fun addUpdate(pk: String, update: (T) -> Unit) {
            patchCreators.add {
                val oldValue = container.data[pk]
                if (oldValue == null) {
                    logWarning("can't update - no value for pk! (pk: $pk)")
                    return@add null
                }

                // The update closure receives the result of container.copy rather than the stored
                // oldValue object; if copy returns null, the patch is dropped.
                val value = container.copy(oldValue) ?: run {
                    logWarning("copy fun didn't work for value $oldValue")
                    return@add null
                }
                update(value)

                // The patch value comes from a second copy call, and a null result drops the patch
                // in the same way.
                val newValue = container.copy(value) ?: run {
                    logWarning("copy fun didn't work for value $value")
                    return@add null
                }

                logNormal("will update pk $pk")
                ContainerPatch(op = Op.UPDATE, value = newValue, container = container.containerName, pk = pk)
            }
        }

        fun addDelete(pk: String) {
            patchCreators.add {
                if (container.data[pk] == null) {
                    logWarning("can't delete - no value for pk! (pk: $pk)")
                    return@add null
                }
                logNormal("will delete pk $pk")
                ContainerPatch(Op.DELETE, null, container.containerName, pk)
            }
        }

        // Picks the op from the current state: absent pk with a value gives CREATE, a present pk
        // with a value gives UPDATE, a present pk with null gives DELETE, and an absent pk with
        // null writes nothing.
        fun addOverride(pk: String, value: T) {
            patchCreators.add {
                val exists = container.data[pk] != null
                val hasValue = value != null

                val correctPatch = ContainerPatch(Op.UPDATE, value, container.containerName, pk)
                    .let {
                        when {
                            !exists && hasValue -> it.copy(op = Op.CREATE)
                            exists && hasValue -> it.copy(op = Op.UPDATE)
                            exists && !hasValue -> it.copy(op = Op.DELETE)
                            !exists && !hasValue -> null // nothing to write
                            else -> null
                        }
                    }

                // Logs "null" as the op when nothing is written.
                logNormal("will override ${correctPatch?.op} into pk $pk")
                correctPatch
            }
        }

        fun runAll() {
            val changes = mutableListOf<Change>()
            var appliedPatches = 0

            // Building and applying both happen under writeLock, so each existence check and the
            // patch based on it are not interleaved with other holders of the lock.
            container.writeLock.withLock {
                for (patch in patchCreators) {
                    val p = patch()
                    if (p != null) {
                        appliedPatches += 1

                        when (p.op) {
                            // Stamps the patch value before applying it; DELETE patches carry a
                            // null value and are left as they are.
                            Op.CREATE -> updateTimestampForField(p.value, "created_at")
                            Op.UPDATE -> updateTimestampForField(p.value, "updated_at")
                            else -> {}
                        }

                        // Patches are applied one at a time, so the next builder's lookup in
                        // container.data comes after the previous patch has been applied.
                        changes.addAll(container.applyPatches(listOf(p)))
                    }
                }
            }

            // Called once per runAll outside the lock, with every change gathered, even when the
            // list is empty.
            container.updateChanges(changes)

            logNormal("did apply $appliedPatches patches, resulted in ${changes.size} changes")
        }

        // LOGGING

        private fun logWarning(msg: String) {
            logger.warning(
                "DB: (" + docName + ") session problem! " +
                        "(sessionId: $sessionId, container: ${container.containerName}) - " + msg
            )
        }

        private fun logNormal(msg: String) {
            logger.special("DB: (" + docName + ") session info: (sessionId: $sessionId, container: ${container.containerName}) - $msg")
        }
    }

    @Synchronized
    fun <T> insert(container: Container<T>, pk: String, value: T): Session {
        // The unchecked cast holds because each Container<T> key only ever maps to a
        // ContainerSession<T> created for that same container.
        val session = containerSessions[container] as ContainerSession<T>? ?: ContainerSession(sessionId, container)
        session.addInsert(pk, value)
        containerSessions[container] = session
        return this
    }

    @Synchronized
    fun <T> update(container: Container<T>, pk: String, update: (T) -> Unit): Session {
        val session = containerSessions[container] as ContainerSession<T>? ?: ContainerSession(sessionId, container)
        session.addUpdate(pk, update)
        containerSessions[container] = session
        return this
    }

    @Synchronized
    fun <T> delete(container: Container<T>, pk: String): Session {
        val session = containerSessions[container] as ContainerSession<T>? ?: ContainerSession(sessionId, container)
        session.addDelete(pk)
        containerSessions[container] = session
        return this
    }

    @Synchronized
    fun <T> override(container: Container<T>, pk: String, value: T): Session {
        val session = containerSessions[container] as ContainerSession<T>? ?: ContainerSession(sessionId, container)
        session.addOverride(pk, value)
        containerSessions[container] = session
        return this
    }

    // DOCUMENT OBJECTS

    private class ObjectSession<T>(
        private val sessionId: String,
        val document: ObjectDocument<T>
    ) {
        private val patchCreators = mutableListOf<() -> PatchUtils.Diff?>()
        val patchersAmount get() = patchCreators.size

        /**
         * ObjectSession is created inside update(), so a read-only document throws at that call
         * and nothing is queued for it.
         */
        init {
            if (document.isReadOnly) {
                throw java.lang.IllegalArgumentException("can't modify document '${document.docName}' - is read-only!")
            }
        }

        fun addUpdate(update: (T) -> Unit) {
            patchCreators.add {
                // The update closure runs against document.data itself, and the diff carries
                // document.copy of the result with an empty path list.
                val oldValue = document.data
                update(oldValue)

                PatchUtils.Diff(
                    emptyList(),
                    Op.UPDATE,
                    value = document.copy(oldValue)
                )
            }
        }

        /**
         * Unlike the container path, no lock is taken here and only updated_at is stamped.
         */
        fun runAll() {
            val changes = mutableListOf<Any?>()
            var appliedPatches = 0

            patchCreators.forEach { patch ->
                val p = patch()
                if (p != null) {
                    appliedPatches += 1
                    updateTimestampForField(p.value, "updated_at")
                    changes.add(document.applyDiff(p))
                }
            }

            verbose("did apply $appliedPatches patches into document")
        }

        private fun verbose(msg: String) {
            logger.warning("DB: (" + document.docName + ") session info (sessionId: $sessionId) - $msg")
        }
    }

    @Synchronized
    fun <T> update(document: ObjectDocument<T>, update: (T) -> Unit): Session {
        val session = objectSessions[document] as ObjectSession<T>? ?: ObjectSession(sessionId, document)
        session.addUpdate(update)
        objectSessions[document] = session
        return this
    }

    // COMMIT

    @Synchronized
    fun commit(completion: (() -> Unit)? = null) {
        // Snapshots and clears the queues under the session lock, so the executor task works on
        // its own lists while new calls start fresh queues.
        val containerWorkers = containerSessions.values.toList()
        containerSessions.clear()

        val objectWorkers = objectSessions.values.toList()
        objectSessions.clear()

        // For example, two container inserts plus one document update give 3 tasks.
        val amount = containerWorkers.map { it.patchersAmount }.sum() + objectWorkers.map { it.patchersAmount }.sum()
        logger.special("DB: (session) will commit session (id: $sessionId). session has $amount tasks")

        executor.execute {
            JalmetiaDatabase.validateMainThread()

            // A set, so a syncer shared by several containers or documents is started only once.
            val syncers = mutableSetOf<DocumentSyncer>()

            // All container workers run before any object-document worker.
            containerWorkers.forEach {
                it.runAll()

                val syncer = JalmetiaDatabase.syncerByContainer[it.container]
                if (syncer != null) syncers.add(syncer)
            }

            objectWorkers.forEach {
                it.runAll()

                val syncer = JalmetiaDatabase.syncerByObjectDoc[it.document]
                if (syncer != null) syncers.add(syncer)
            }
            logger.special("DB: (session) did commit session (id: $sessionId), will fire completion and sync if needed")

            // syncing starts only after the completion has run
            completion?.invoke()

            // Runs only after the completion has returned; a syncer with no trigger config, or
            // with sessionCommitFinished false, is skipped.
            syncers.forEach { syncer ->
                val config = JalmetiaDatabase.syncTriggersBySyncer[syncer] ?: return@forEach

                if (config.sessionCommitFinished) syncer.startDiffSyncFlow(false)
            }
        }
    }

    companion object {
        // sets the field whose serialized name (or declared name) matches [field] to the current time in seconds
        private fun updateTimestampForField(obj: Any?, field: String) {
            // Null values, such as those of DELETE patches, are skipped.
            if (obj == null) return
            // Compares the SerializedName value when the field has one and the Kotlin name only
            // otherwise, and looks only at fields declared on the object's own class.
            val fieldCopy = obj.javaClass.declaredFields.firstOrNull {
                val annotation = it.getAnnotation(SerializedName::class.java)
                (annotation?.value ?: it.name) == field
            }

            fieldCopy?.isAccessible = true
            // Writes whole seconds, for example 12_345 ms becomes 12; when no field matches,
            // nothing is written.
            fieldCopy?.set(obj, System.currentTimeMillis() / 1000)
        }
    }
}
