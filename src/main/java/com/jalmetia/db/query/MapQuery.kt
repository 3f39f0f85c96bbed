/*
 * Keeps a query's matches as a map from entry key to value and publishes snapshots through a
 * BehaviorSubject. The first calculation builds the map under both locks, and later changes
 * overwrite or remove single keys.
 */
package com.jalmetia.db.query

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

internal open class MapQuery<T>(
    cls: Class<T>,
    predicate: ((Pair<String, T>) -> Boolean)?
) : Query<T>(cls, predicate) {

    private val rx = BehaviorSubject.create<Map<String, T>>()
    val results: Observable<Map<String, T>> get() = rx

    @Volatile
    private var resultData = mutableMapOf<String, T>()

    override fun getPriority(): Int {
        return if (rx.hasObservers()) 1 else 0
    }

    override fun calculateFirstData(
        data: Map<String, T>,
        readDataLock: Lock,
        copy: (T) -> T
    ) {
        calculatorLock.withLock {
            readDataLock.withLock {
                // With a predicate, every value is copied before filtering, so the predicate sees
                // the copies.
                resultData = predicate?.let { data.mapValues { copy(it.value) }.entries.map { e -> Pair(e.key, e.value) }.filter(it).toMap().toMutableMap() }
                    ?: data.mapValues { copy(it.value) }.toMutableMap()
            }
        }
        notifyChanges()
    }

    override fun addItem(key: String, o: T) {
        resultData[key] = o
    }

    override fun removeItem(key: String, o: T) {
        resultData.remove(key)
    }

    override fun notifyChanges() {
        // toMap emits a separate map, so later edits to resultData do not change what subscribers
        // received.
        rx.onNext(resultData.toMap())
    }

}
