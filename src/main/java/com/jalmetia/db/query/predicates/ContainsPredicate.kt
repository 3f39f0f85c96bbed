/*
 * Matches an object when its mapped collection shares at least one element with the given values;
 * two such predicates are equal when they hold the same values and the same mapping lambda, or a
 * lambda of the same class.
 */
package com.jalmetia.db.query.predicates

import com.jalmetia.db.query.DbQueryPredicate

class ContainsPredicate<DbModel, T>(private val values: Collection<T>, private val map: (DbModel) -> Collection<T>) : DbQueryPredicate<DbModel>() {
    override fun isOk(key: String, obj: DbModel): Boolean {
        // An empty values collection matches nothing, e.g. values=[] gives false even when
        // map(obj) returns [1, 2].
        if (values.isNotEmpty()) {
            return values.any { map(obj).contains(it) }
        }
        return false
    }

    override fun stringId(): String {
        return ContainsPredicate::class.java.simpleName + " (values:" + values.size + ")"
    }

    override fun equals(other: DbQueryPredicate<*>): Boolean {
        return other is ContainsPredicate<*, *> &&
                values.size == other.values.size &&
                values.containsAll(other.values) &&
                (map == other.map || map::class.java == other.map::class.java)
    }
}
