/*
 * Wraps a caller's closure over the (key, object) pair as a query predicate; its id is the given
 * one or is built from the closure's class.
 */
package com.jalmetia.db.query.predicates

import com.jalmetia.db.query.DbQueryPredicate

class CustomClosurePredicate<DbModel>(private val givenStringId: String?, private val customClosure: (Pair<String, DbModel>) -> Boolean) : DbQueryPredicate<DbModel>() {
    override fun isOk(key: String, obj: DbModel) = customClosure(Pair(key, obj))

    override fun stringId(): String = givenStringId ?: (CustomClosurePredicate::class.java.simpleName + " " + customClosure::class.java.name)
    /**
     * Equal only to a predicate holding this very closure instance, so two separately made
     * closures never match.
     */
    override fun equals(other: DbQueryPredicate<*>) = other is CustomClosurePredicate<*> && customClosure === other.customClosure
}
