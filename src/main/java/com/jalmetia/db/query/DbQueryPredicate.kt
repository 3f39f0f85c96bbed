/*
 * Base for query filters that test a key and a model. Equality goes to a typed overload, and
 * hashing uses stringId.
 */
package com.jalmetia.db.query

import kotlin.Pair

abstract class DbQueryPredicate<DbModel> {

    abstract fun stringId(): String

    abstract fun isOk(key: String, value: DbModel): Boolean

    fun filter(pair: Pair<String, DbModel>): Boolean {
        return isOk(pair.first, pair.second)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is DbQueryPredicate<*>) {
            this.equals(other)
        } else {
            false
        }
    }

    internal abstract fun equals(other: DbQueryPredicate<*>): Boolean

    /**
     * Predicates that compare equal should share a stringId, or hash-based collections will not
     * find them.
     */
    override fun hashCode(): Int {
        return stringId().hashCode()
    }
}
