/*
 * Builds cached queries over the database. applyFiltering runs a block against a Filterable, and
 * that block can store a predicate in this builder. The predicate's and comparator's ids form a
 * string key, and the builder asks QueryCacheManager for the list or map query stored under that
 * key. The observable variant lets a new query calculate in the background, while the list and map
 * variants calculate it at once and block for the first result.
 */
package com.jalmetia.db.query

import io.reactivex.Observable

class QueryBuilder<T>(private val queryManager: QueryCacheManager<T>) {

    object FinishWritingOrCompilerError

    private var predicate: DbQueryPredicate<T>? = null
    private var comparator: DbQueryComparator<T>? = null

    fun applyFiltering(block: DbQueryFilterable<T, FinishWritingOrCompilerError>.() -> Unit): QueryBuilder<T> {
        Filterable().apply(block)
        return this
    }

    fun returnAsObservableOfList(): Observable<List<T>> = buildList(false).results

    /**
     * Passing calcNow true makes a new query calculate on the calling thread before blockingFirst
     * waits for its first emitted list.
     */
    fun returnAsList() = buildList(true).results.blockingFirst()!!

    fun returnAsMap() = buildMap(true).results.blockingFirst()!!

    /**
     * This string is the cache key, so builders with equal predicate and comparator ids share one
     * query; with neither set it is "sort:{no comparator} - filter:{no predicate}".
     */
    internal val stringId: String
        get() = "sort:{${comparator?.stringId() ?: "no comparator"}} - filter:{${predicate?.stringId() ?: "no predicate"}}"

    private fun buildList(calcNow: Boolean): ListQuery<T> {
        val p = predicate
        val c = comparator?.createComparator()

        // Each branch passes the predicate's filter reference and the comparator only when
        // present, and passes null for a missing part.
        return if (p == null && c == null) {
            queryManager.listQuery(stringId, null, null, calcNow)
        } else if (p != null && c == null) {
            queryManager.listQuery(stringId, p::filter, null, calcNow)
        } else if (p == null && c != null) {
            queryManager.listQuery(stringId, null, c, calcNow)
        } else if (p != null && c != null) {
            queryManager.listQuery(stringId, p::filter, c, calcNow)
        } else
            throw RuntimeException("just to make the compiler happy")
    }

    private fun buildMap(calcNow: Boolean): MapQuery<T> {
        val p = predicate

        // Map queries take no comparator, although stringId still includes the comparator's id.
        return if (p != null) queryManager.mapQuery(stringId, p::filter, calcNow)
        else queryManager.mapQuery(stringId, null, calcNow)
    }

    inner class Filterable : DbQueryFilterable<T, FinishWritingOrCompilerError>() {
        override fun apply(predicate: DbQueryPredicate<T>): FinishWritingOrCompilerError {
            // Writes the outer builder's predicate, so a later apply replaces an earlier one.
            this@QueryBuilder.predicate = predicate
            return FinishWritingOrCompilerError
        }
    }
}
