/*
 * Keeps a query's matches as a list sorted by the comparator and publishes their values through a
 * BehaviorSubject. calculateFirstData builds the whole list under both locks. After that, addItem
 * and removeItem patch the list by binary search, which only works while resultData stays sorted
 * by the same comparator.
 */
package com.jalmetia.db.query

import com.syroza.logger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

internal open class ListQuery<T>(
    cls: Class<T>,
    predicate: ((Pair<String, T>) -> Boolean)? = null,
    private val comparator: Comparator<Pair<String, T>> = compareBy { it.first }
) : Query<T>(cls, predicate) {

    // BehaviorSubject replays the latest list to each new subscriber.
    private val rx = BehaviorSubject.create<List<T>>()

    val results: Observable<List<T>> get() = rx

    @Volatile
    private var resultData = mutableListOf<Pair<String, T>>()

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
                // Filters the entries, sorts the matches, then maps each value through copy;
                // without a predicate every entry is kept.
                val lock = data.entries
                    .asSequence()
                    .map { Pair(it.key, it.value) }
                    .let { predicate?.let { pred -> it.filter(pred) } ?: it }
                    .toList()
                    .sortedWith(comparator)
                    .asSequence()
                val sorted = lock
                    .map { Pair(it.first, copy(it.second)) }
                resultData = sorted.toMutableList()
            }
        }
        notifyChanges()
    }

    override fun addItem(key: String, o: T) {
        val item = Pair(key, o)
        calculatorLock.withLock {
            // With keys "a" and "c" present, adding "b" makes binarySearch return -2, so the item
            // is inserted at index 1.
            val index = resultData.binarySearch(item, comparator)
            if (index < 0) {
                // not found, (insert point = -(index+1))
                resultData.add(-(index + 1), item)
            } else {
                // A hit that is not the same pair only sorts equal, so the item goes in beside it;
                // an identical pair is logged, not added.
                if (resultData[index] == item) {
                    logger.warning("DB: element already in list: $item", RuntimeException("element already found in list!"))
                } else {
                    resultData.add(index, item)
                }
            }
        }
    }

    override fun removeItem(key: String, o: T) {
        val item = Pair(key, o)
        val index = resultData.binarySearch(item, comparator)
        // A hit may be a different key at the same sort position, so the fallback scans by key; if
        // that fails too, nothing is removed.
        if (index < 0 || resultData[index].first != key) {
            logger.special("DB: (query) key = [$key], value = [$o]")
            logger.warning("DB: (query) can't find element to delete, will fallback to find only key", RuntimeException("element not found in list!"))
            // fallback to finding by key only
            val fallbackIndex = resultData.indexOfFirst { it.first == key }
            if (fallbackIndex >= 0) {
                resultData.removeAt(fallbackIndex)
            }
        } else {
            resultData.removeAt(index)
        }
    }

    override fun notifyChanges() {
        rx.onNext(resultData.map { it.second })
    }

}
