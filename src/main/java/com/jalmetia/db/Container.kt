/*
 * Keeps an in-memory map from primary key to objects of type T, guarded by a read-write lock, and
 * mirrors it into an optional MetaDataStore as serialized strings. Reads return objects produced
 * by the supplied copy function, never the map's own instances. Patches go through applyPatches,
 * which takes the write lock, dispatches each one by effect level and then writes the new values
 * to the store. The caller then passes the returned changes to updateChanges, which refreshes
 * cached queries and publishes them. Bulk operations such as setStore, deleteAllData and
 * copyFromOther rebuild the whole map under the write lock.
 */
package com.jalmetia.db

import com.interfaces.generic.Optional
import com.jalmetia.db.containerStore.MetaDataStore
import com.jalmetia.db.query.NewApiQueryBuilder
import com.jalmetia.db.query.QueryBuilder
import com.jalmetia.db.query.QueryCacheManager
import com.jalmetia.db.simpleQuery.SimpleQueryBuilder
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Type
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

@Suppress("UNCHECKED_CAST")
open class Container<T>(
        internal val containerName: String,
        internal val tClass: Class<T>,
        internal val copy: (T) -> T,
        internal val typeForDeserialWholeMap: Type
) {
    /**
     * Null until setStore is called with a store; while null, every mutation lives only in memory.
     */
    private var store: MetaDataStore? = null
    private val _data = mutableMapOf<String, T>()
    internal val data: Map<String, T> get() = _data

    /**
     * One lock covers the map; readLock is also handed to the query builders, so their reads
     * exclude concurrent patching.
     */
    private val lock = ReentrantReadWriteLock()
    private val readLock: Lock = lock.readLock()
    internal val writeLock: Lock = lock.writeLock()

    /**
     * Works on the live data view; bulk operations call recalculateEverything, while updateChanges
     * calls updateQueriesByChanges.
     */
    private val queryCacheManager = QueryCacheManager(data, readLock, copy, tClass)

    /**
     * Receives every list passed to updateChanges, including empty ones, which changesFromSessions
     * filters out.
     */
    private val _changes: PublishSubject<List<Change>> = PublishSubject.create()

    /**
     * Emits once per deleteAllData call, after the query caches have been recalculated.
     */
    private val _reset: PublishSubject<Unit> = PublishSubject.create()

    /**
     * A new builder on each call that reads data directly under readLock, without the query cache
     * manager.
     */
    fun simpleQueryBuilder(): SimpleQueryBuilder<T> {
        return SimpleQueryBuilder(data, readLock, copy)
    }

    fun queryBuilder(): QueryBuilder<T> {
        return QueryBuilder(queryCacheManager)
    }

    /**
     * Each access creates a new builder, all sharing the same cache manager.
     */
    val query: NewApiQueryBuilder<T>
        get() = NewApiQueryBuilder(queryCacheManager)

    /**
     * Returns null when pk is absent; otherwise returns a copy made under the read lock.
     */
    open operator fun get(pk: String): T? {
        return lock.read { data[pk]?.let { copy(it) } }
    }

    /**
     * Missing keys are dropped, and each key takes the read lock separately. Because the result is
     * a Set, equal objects collapse, so two pks holding equal values return one element.
     */
    operator fun get(pks: Set<String>): Set<T> {
        return pks.map { get(it) }.filterNotNull().map { it }.toSet()
    }

    /**
     * Emits an Optional wrapping the first matching object, or wrapping null once the key has no
     * object.
     */
    fun getAsObservable(pk: String): Observable<Optional<T>> {
        return queryBuilder().apply {
            applyFiltering {
                keyIs(pk)
            }
        }.returnAsObservableOfList().map { Optional(it.firstOrNull()) }
    }

    val changesFromSessions: Observable<List<Change>>
        get() = _changes.filter { it.isNotEmpty() }

    /**
     * A non-null store replaces the map with its deserialized entries, while passing null only
     * detaches the store and keeps the current data. Query recalculation runs after the write lock
     * is released.
     */
    internal fun setStore(newStore: MetaDataStore?) {
        lock.write {
            store = newStore
            if (newStore != null) {
                _data.clear()
                newStore.iterate { key, value ->
                    _data.put(key, deserialize(value))
                }
            }
        }
        queryCacheManager.recalculateEverything()
    }

    /**
     * Clears both memory and store, then recalculates queries before emitting the reset event.
     */
    internal fun deleteAllData() {
        lock.write {
            _data.clear()
            store?.clear()
        }
        queryCacheManager.recalculateEverything()
        _reset.onNext(Unit)
    }

    /**
     * The returned container starts empty and has no store until setStore is called.
     */
    internal fun createCopy(containerNamePrefix: String): Container<T> {
        val ret = Container(containerName, tClass, copy, typeForDeserialWholeMap)
        val name = "$containerNamePrefix${ret.containerName}"
        return ret
    }

    /**
     * Takes its own write lock, then the other container's read lock. The returned diff is
     * computed before the overwrite, and the store is cleared and rewritten with the new contents.
     */
    internal fun copyFromOther(other: Container<*>): List<PatchUtils.Diff> {
        if (other.tClass != tClass) {
            throw IllegalArgumentException("container class not matching: can't diff between ${tClass.simpleName} and ${other.tClass.simpleName}")
        }
        lock.write {
            val diff = other.lock.read {
                val diff = PatchUtils.calculateDiff(data, other.data)
                _data.clear()
                _data.putAll((other.data as Map<String, T>).mapValues { copy(it.value) })
                store?.clear()
                store?.updateAll(_data.mapValues { serialize(it.value) })
                diff
            }
            return diff
        }
    }

    /**
     * All patches run in order inside one write lock, which applySinglePatch re-enters. If
     * ignoreErrors is set, a patch throwing RuntimeException is skipped. Otherwise the exception
     * propagates, and the map keeps the earlier patches' effects while the store update is
     * skipped.
     */
    internal fun applyPatches(patches: List<ContainerPatch>, ignoreErrors: Boolean = false): List<Change> {
        val changes = lock.write {
            val changes = mutableListOf<Change>()
            patches.forEach {
                try {
                    changes.addAll(applySinglePatch(it))
                } catch (t: RuntimeException) {
                    if (!ignoreErrors) {
                        throw t
                    }
                }
            }
            // Deletions map to null. Because toMap keeps the last pair per key, a CREATE then an
            // UPDATE of the same pk stores only the updated value.
            store?.updateAll(changes.map {
                Pair(it.pk, it.newValue?.let { serialize(it as T) })
            }.toMap())
            changes
        }
        return changes
    }

    /**
     * Caches are updated before emitting, so subscribers that query on notification see the new
     * state.
     */
    internal fun updateChanges(changes: List<Change>) {
        queryCacheManager.updateQueriesByChanges(changes)
        _changes.onNext(changes)
    }

    /**
     * apply patch and returns changes
     */
    internal fun applySinglePatch(containerPatch: ContainerPatch): List<Change> {
        // Patches addressed to another container name are rejected through throwError.
        if (containerPatch.container != containerName) {
            containerPatch.throwError("irrelevant patch - my container-name is ${containerName}")
        }

        return lock.write {
            when (containerPatch.effectLevel) {
                ContainerPatch.EffectLevel.AFFECTING_CONTAINER -> {
                    withLockApplyPatchToContainer(containerPatch)
                }

                ContainerPatch.EffectLevel.AFFECTING_OBJECT -> {
                    listOf(withLockApplyPatchToPk(containerPatch))
                }

                ContainerPatch.EffectLevel.AFFECTING_FIELD_IN_OBJECT -> {
                    listOf(withLockApplyPatchOnInnerObject(containerPatch))
                }
            }
        }
    }

    //must be called with lock
    private fun withLockApplyPatchToContainer(patch: ContainerPatch): List<Change> {
        // Deleting a whole container raises SecurityException rather than a patch error.
        if (patch.op == Op.DELETE) {
            throw SecurityException("not allowed to delete a full container '$containerName' (patch: ${patch})")
        }
        // UPDATE is accepted only on an empty container and then behaves like CREATE. Entries
        // whose pks already exist are overwritten and still recorded as CREATE with a null old
        // value.
        if (patch.op == Op.UPDATE && data.isNotEmpty()) {
            patch.throwError("can't patch UPDATE to a container")
        }
        // patch value should be a map of pk->obj
        val patchValue = patch.value as? Map<*, *> ?: patch.throwError("expected map of values")
        val changes = mutableListOf<Change>()
        // Each entry value may be a T instance or a field map, which serializeToClass turns into a
        // T; any other value type raises an error.
        patchValue.entries.forEach {
            val pk = it.key as? String ?: patch.throwError("no key for entry")
            if (tClass.isInstance(it.value)) {
                _data.put(pk, copy(it.value as T))
                changes.add(Change(pk, Op.CREATE, null, it.value, containerName))
            } else {
                if (it.value !is Map<*, *>) {
                    patch.throwError("can't understand patch value: expected actual value of the class ${tClass.simpleName} or a map")
                }

                // validate parsed object is actually a single object of the specified class
                val deserializedEntry = serializeToClass(it.value as Map<String, Any>, tClass)
                        ?: patch.throwError("can't deserialize patch value - excepted values of type ${tClass.simpleName}")

                // put entry
                _data.put(pk, copy(deserializedEntry as T))
                // The Change holds the deserialized object, while the map holds a separate copy.
                changes.add(Change(pk, Op.CREATE, null, deserializedEntry, containerName))
            }
        }
        return changes
    }

    //must be called with lock
    private fun withLockApplyPatchToPk(patch: ContainerPatch): Change {
        val op = patch.op
        val value = patch.value
        val pk = patch.pk ?: patch.throwError("patch has no pk")
        // Copied before any mutation, so the returned Change keeps the pre-patch state even after
        // _data is replaced.
        val originalValue = data[pk]?.let { copy(it) }
        var newValue: T? = null

        when (op) {

            // Requires a value of type T and an absent key; one copy goes into the map and another
            // into the Change, so neither shares the patch's object.
            Op.CREATE -> {
                if (value == null) patch.throwError("op==CREATE and no value")
                if (originalValue != null) patch.throwError("op==CREATE and data already exists")
                if (!tClass.isInstance(value)) patch.throwError("expected objects of type ${tClass.simpleName}")
                newValue = copy(value as T)
                _data.put(pk, copy(value))
            }

            Op.UPDATE -> {
                if (originalValue == null) patch.throwError("op==UPDATE and no data exists")
                if (value == null) patch.throwError("op==UPDATE and no value")
                if (!tClass.isInstance(value)) patch.throwError("expected object of type ${tClass.simpleName}")
                newValue = copy(value as T)
                _data.put(pk, copy(value))
            }

            // newValue stays null, so applyPatches writes null to the store for this pk.
            Op.DELETE -> {
                if (data[pk] == null) patch.throwError("op==DELETE and no value exists")
                _data.remove(pk)
            }
        }

        return Change(pk, op, originalValue, newValue, containerName)
    }

    //must be called with lock
    private fun withLockApplyPatchOnInnerObject(patch: ContainerPatch): Change {
        // Mutates the stored object in place through patchInnerField, using copies from before and
        // after as the Change values. The Change is always recorded as UPDATE, whatever the patch
        // op.
        val pk = patch.pk ?: patch.throwError("inner object patch but pk not defined")
        val obj = data[pk] ?: patch.throwError("inner object patch but no object in container")
        val origValue = copy(obj)
        if (obj !is Any) patch.throwError("can't patch object - is not a class!")
        obj.patchInnerField(patch.pathAfterPk, patch.value, patch.op)

        val newValue = copy(obj)
        return Change(pk, Op.UPDATE, origValue, newValue, containerName)
    }

    /**
     * Strings are stored as-is and everything else as JSON; deserialize reverses this for tClass
     * String.
     */
    private fun serialize(obj: T): String {
        return when (obj) {
            is String -> obj
            else -> gson.toJson(obj)
        }
    }

    private fun deserialize(obj: String): T {
        return when (tClass) {
            String::class.java -> obj as T
            else -> gson.fromJson(obj, tClass)
        }
    }

    /**
     * Only instances of exactly Container compare equal, and only when both name and element class
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (Container::class.java != other?.javaClass) return false

        other as Container<*>

        if (containerName != other.containerName) return false
        if (tClass != other.tClass) return false

        return true
    }

    /**
     * Hashes only the name, which equal containers always share.
     */
    override fun hashCode(): Int {
        return containerName.hashCode()
    }

    companion object
}
