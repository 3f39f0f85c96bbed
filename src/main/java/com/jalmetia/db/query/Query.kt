/*
 * Base for live queries over a keyed data set. calculate runs the first full computation from a
 * snapshot and marks the query as calculated. After that, recalculateUsingChanges applies batches
 * of CREATE, UPDATE and DELETE changes under calculatorLock: it tests old and new values against
 * the predicate and calls the subclass's addItem and removeItem. Subscribers are notified once per
 * batch, and only if something changed.
 */
package com.jalmetia.db.query

import com.jalmetia.db.Change
import com.jalmetia.db.Op
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal abstract class Query<T>(
    private val cls: Class<T>,
    protected val predicate: ((Pair<String, T>) -> Boolean)?
) {

    /**
     * Until calculate runs, change batches are ignored because there is no base result to patch.
     */
    @Volatile
    private var isCalculated = false

    protected val calculatorLock = ReentrantLock()

    abstract fun getPriority(): Int

    protected abstract fun calculateFirstData(data: Map<String, T>, readDataLock: Lock, copy: (T) -> T)

    fun calculate(data: Map<String, T>, readDataLock: Lock, copy: (T) -> T) {
        isCalculated = true
        calculateFirstData(data, readDataLock, copy)
    }

    fun recalculateUsingChanges(copy: (T) -> T, changesList: List<Change>) {
        if (!isCalculated) return
        calculatorLock.withLock {
            var animate = false
            changesList.forEach { change ->
                val newValue = change.newValue.castOrNull()
                val prevValue = change.prevValue.castOrNull()
                val pk = change.pk

                // A value holds when it is non-null and passes the predicate; with no predicate,
                // any non-null value holds.
                val newHolds = newValue?.let { predicate?.invoke(Pair(pk, it)) ?: true } ?: false
                val prevHolds = prevValue?.let { predicate?.invoke(Pair(pk, it)) ?: true } ?: false

                when (change.op) {
                    Op.CREATE -> {
                        if (newValue == null) throw RuntimeException("CREATE change must have a non null new value")
                        if (newHolds) {
                            addItem(pk, copy(newValue))
                            animate = true
                        }
                    }

                    // Removing the old value and then adding the new one handles items entering or
                    // leaving the filter. It also moves a list item when its sort position
                    // changes.
                    Op.UPDATE -> {
                        if (prevHolds) {
                            if (prevValue == null) throw RuntimeException("UPDATE change must have a non null prev value")
                            removeItem(pk, copy(prevValue))
                            animate = true
                        }
                        if (newHolds) {
                            if (newValue == null) throw RuntimeException("UPDATE change must have a non null new value")
                            addItem(pk, copy(newValue))
                            animate = true
                        }
                    }

                    Op.DELETE -> {
                        if (prevValue == null) throw RuntimeException("DELETE change must have a non null prev value")
                        if (prevHolds) {
                            removeItem(pk, copy(prevValue))
                            animate = true
                        }
                    }
                }
            }
            // notifyChanges runs once after the whole batch and is skipped when no change touched
            // this query's results.
            if (animate) {
                notifyChanges()
            }
        }
    }

    /**
     * For a primitive class such as Int's, isInstance is false for boxed values, so the primitive
     * types are matched explicitly; any other mismatch throws ClassCastException.
     */
    private fun Any?.castOrNull(): T? {
        return if (this == null) {
            null

        } else if (cls.isInstance(this)) {
            this as T

        } else if (cls == Int::class.javaPrimitiveType && this is Int) {
            this as T

        } else if (cls == Float::class.javaPrimitiveType && this is Float) {
            this as T

        } else if (cls == Long::class.javaPrimitiveType && this is Long) {
            this as T

        } else if (cls == Boolean::class.javaPrimitiveType && this is Boolean) {
            this as T

        } else if (cls == Double::class.javaPrimitiveType && this is Double) {
            this as T

        } else {
            throw ClassCastException("expected ${cls.simpleName}, got ${this::class.java.simpleName}")
        }
    }

    protected abstract fun addItem(key: String, o: T)

    protected abstract fun removeItem(key: String, o: T)

    protected abstract fun notifyChanges()

}
