package com.jalmetia.db.simpleQuery

import java.util.concurrent.locks.Lock

/**
 * A class that represents a specific query (represented by a combination of filter, sort, etc..).
 * The values in the data-map are copied by the [copy] function before they are returned to the user.
 */
class SimpleQuery<T> internal constructor(
    private val data: Map<String, T>,
    private val readLock: Lock,
    private val copy: (T) -> T,
    private val comparator: Comparator<T>?,
    private val predicate: ((T) -> Boolean)?
) {

    fun list(): List<T> {
        readLock.lock()
        try {
            var list = data.values.toList()
            predicate?.let { list = list.filter(predicate) }
            list = comparator?.let { list.sortedWith(it) } ?: list

            // Filtering happens before sorting, and copies are made while the read lock is still
            // held.
            return list.map(copy)
        } finally {
            readLock.unlock()
        }
    }

    /**
     * The comparator is not applied here; entry order follows the stored map.
     */
    fun map(): Map<String, T> {
        readLock.lock()
        try {
            var map = data
            predicate?.let { map = map.filter { predicate.invoke(it.value) } }

            return map.mapValues { copy(it.value) }
        } finally {
            readLock.unlock()
        }
    }
}
