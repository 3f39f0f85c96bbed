/*
 * Builds a SimpleQuery over the shared map, passing on the read lock, copy function, sorter and
 * predicate. Each calculate call first checks the main thread, then builds a fresh query and runs
 * it.
 */
package com.jalmetia.db.simpleQuery

import com.jalmetia.db.JalmetiaDatabase
import java.util.concurrent.locks.Lock

class SimpleQueryBuilder<T> internal constructor(
    private val data: Map<String, T>,
    private val readLock: Lock,
    private val copy: (T) -> T) {

    private var predicate: ((T) -> Boolean)? = null
    private var sorter: Comparator<T>? = null

    fun calculateAsMap(): Map<String, T> = doQuery().map()
    fun calculateAsList(): List<T> = doQuery().list()

    private fun doQuery(): SimpleQuery<T> {
        JalmetiaDatabase.validateMainThread()

        return SimpleQuery<T>(data, readLock, copy, sorter, predicate)
    }
}
