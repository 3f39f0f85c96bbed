/*
 * Keeps one MapQuery or ListQuery per string key over a shared data map. A query is created and
 * calculated on its first request and reused after that. On data changes, the manager copies the
 * registered queries under the registry lock, then updates them from the changes or recalculates
 * them in full. changingQueriesLock guards the two registries, and readDataLock guards the data.
 */
package com.jalmetia.db.query

import com.jalmetia.db.Change
import com.jalmetia.db.JalmetiaDatabase
import java.util.concurrent.Executor
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

open class QueryCacheManager<T>(
        private val data: Map<String, T>,
        private val readDataLock: Lock,
        private val copy: (T) -> T,
        private val cls: Class<T>,
        private val executor: Executor = JalmetiaDatabase.dbExecutor
) {

    private val mapQueries = mutableMapOf<String, MapQuery<T>>()
    private val listQueries = mutableMapOf<String, ListQuery<T>>()
    private val changingQueriesLock = ReentrantReadWriteLock()

    internal fun mapQuery(key: String, function: ((Pair<String, T>) -> Boolean)? = null, calcNow: Boolean = false): MapQuery<T> {
        // Only the lookup/registration is guarded; the calculation runs after releasing the lock
        val (q, isNew) = changingQueriesLock.write {
            // An existing entry yields (query, false); otherwise a new query is stored and paired
            // with true, so only the first request for a key triggers calculation.
            mapQueries[key]?.let { it to false }
                    ?: MapQuery(cls, function).apply { mapQueries[key] = this }.to(true)
        }

        return handleQueryData(q, isNew, calcNow)
    }

    internal fun listQuery(key: String, function: ((Pair<String, T>) -> Boolean)? = null, comparator: Comparator<Pair<String, T>>? = null, calcNow: Boolean = false): ListQuery<T> {
        val (q, isNew) = changingQueriesLock.write {
            listQueries[key]?.let { it to false }
                    ?: (if (comparator != null) ListQuery(cls, function, comparator) else ListQuery(cls, function)).apply { listQueries[key] = this }.to(true)
        }

        return handleQueryData(q, isNew, calcNow)
    }

    private fun <QuerySubclass : Query<T>> handleQueryData(query: QuerySubclass, isNew: Boolean, calcNow: Boolean): QuerySubclass {
        if (isNew) {
            // Immediate calculation requires the main thread; otherwise the work goes to the
            // executor, so the returned query may not have results yet.
            if (calcNow) {
                JalmetiaDatabase.validateMainThread()
                query.calculate(data, readDataLock, copy)
            } else
                executor.execute {
                    query.calculate(data, readDataLock, copy)
                }
        }

        return query
    }


    fun updateQueriesByChanges(changes: List<Change>) {
        val existingQueries = mutableListOf<Query<T>>()

        // Copying under the read lock lets queries still register while the slower recalculation
        // runs.
        changingQueriesLock.read {
            existingQueries.addAll(mapQueries.values)
            existingQueries.addAll(listQueries.values)
        }

        // The whole incremental pass holds readDataLock, and queries with a higher getPriority are
        // updated first.
        readDataLock.withLock {
            existingQueries.sortedByDescending { it.getPriority() }.forEach { it.recalculateUsingChanges(copy, changes) }
        }
    }

    fun recalculateEverything() {
        val existingQueries = mutableListOf<Query<T>>()

        changingQueriesLock.read {
            existingQueries.addAll(mapQueries.values)
            existingQueries.addAll(listQueries.values)
        }

        // Each calculate call takes readDataLock itself, so the lock isn't held across all queries
        // at once.
        existingQueries.forEach { it.calculate(data, readDataLock, copy) }
    }
}
