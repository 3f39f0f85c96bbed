/*
 * Holds a single object of docClass and only ever hands out copies made by the copy function.
 * Every write goes through insert, which stores a copy, emits a copy on dataRx, saves the value as
 * JSON under "value" when a store is set, and returns an UPDATE Change. applyDiff either patches a
 * nested field or, when fields is empty, replaces the whole object after a type check.
 */
package com.jalmetia.db.sync.objectBasedDoc

import com.jalmetia.db.Change
import com.jalmetia.db.Op
import com.jalmetia.db.PatchUtils.Diff
import com.jalmetia.db.containerStore.MetaDataStore
import com.jalmetia.db.gson
import com.jalmetia.db.patchInnerField
import com.jalmetia.db.throwError

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A doc that contains only one object inside
 */
class ObjectDocument<T>
(
    val docName: String,
    internal val docClass: Class<T>,
    internal val copy: (T) -> T,
    val apiVersion: String,
    val isReadOnly: Boolean = false
) {
    /**
     * Stays null until setStore is called, and until then insert saves nothing.
     */
    @Volatile private var store: MetaDataStore? = null

    /**
     * A BehaviorSubject replays its latest value to each new subscriber.
     */
    private val _dataRx = BehaviorSubject.create<T>()!!
    @Volatile private var _data : T = docClass.newInstance()
    /**
     * the rx for the data in the persisted container
     */
    val dataRx: Observable<T> get() = _dataRx

    /**
     * the val containing a copy of the data of the container.
     */
    val data: T get() = copy(_data)

    internal val lock: Lock = ReentrantLock()

    /**
     * Seeds dataRx so subscribers get a default object from construction on.
     */
    init {
        insert(_data, docClass.newInstance())
    }

    /**
     * sets the store of the container and loads the value persisted in it
     */
    internal fun setStore(store: MetaDataStore?) {
        this.store = store
        store?.let{
            // If the key is missing the default stays; if present, insert also writes the same
            // JSON back to the store.
            it.get("value")?.let { s ->
                insert(
                        oldValue = copy(this.data),
                        newValue = gson.fromJson(s, docClass))
            }
        }
    }

    /**
     * apply diffs locally
     */
    internal fun applyDiffs(diffs: List<Diff>, ignoreErrors: Boolean = false) {
        diffs.forEach { diff ->
            try {
                applyDiff(diff)
            } catch (e: RuntimeException) {
                // With ignoreErrors, a failing diff is skipped and the later ones are still
                // applied.
                if (!ignoreErrors)
                    throw e
            }
        }
    }

    /**
     * apply a specific diff
     */
    internal fun applyDiff(diff: Diff): Change = lock.withLock {
        if(diff.fields.isNotEmpty()) {
            // Only a copy is patched, so if patching throws, _data is unchanged.
            val oldValue = copy(_data)

            val newValue = copy(oldValue)
            if (newValue != null) {
                newValue.patchInnerField(diff.fields, diff.value, diff.op)
            }

            insert(oldValue, newValue)
        } else {
            val oldValue = copy(_data)
            val newValue = diff.value
            if (newValue != null) {
                // A value of the wrong type or a null value goes to throwError instead of being
                // stored.
                if (docClass.isInstance(newValue)) {
                    insert(oldValue, newValue as T)
                } else {
                    diff.throwError("new value must be of type ${docClass.simpleName}")
                }
            } else {
                diff.throwError("new value must nut be null")
            }
        }
    }

    private fun insert(oldValue: T, newValue: T): Change {
        // Storing a copy keeps a caller's later changes to newValue out of _data.
        _data = copy(newValue)
        _dataRx.onNext(copy(newValue))

        store?.let {
            val s = gson.toJson(newValue)
            it.set("value", s)
        }

        return Change("", Op.UPDATE, oldValue, copy(newValue))
    }

    /**
     * The copy is never read-only and has no store until setStore is called.
     */
    internal fun copyInstance(): ObjectDocument<T> = ObjectDocument(docName, docClass, copy, apiVersion, false)
}
