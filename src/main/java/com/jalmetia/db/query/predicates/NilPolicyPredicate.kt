package com.jalmetia.db.query.predicates

import com.jalmetia.db.query.DbQueryPredicate

/**
* represents a query predicate whether the object that we are going through in the query should be nil or not for one of
* its properties [keyPath].
* for example if we write NilPolicyPredicate<A, Double>(true, { it.b }).execute(), were A is a class with a field
* of Double named b, then all A's with a nil field b will be returned.
 */
class NilPolicyPredicate<DbModel, T>(private val shouldBeNull: Boolean, private val keyPath: (DbModel) -> T) : DbQueryPredicate<DbModel>() {
    /**
     * Passes when the property's nullness equals shouldBeNull: true keeps null values, false keeps
     * non-null ones.
     */
    override fun isOk(key: String, obj: DbModel) = shouldBeNull == (keyPath(obj) == null)

    override fun stringId(): String {
        return NilPolicyPredicate::class.java.name + " (shouldBeNull:" + shouldBeNull + ")"
    }

    /**
     * Matches on shouldBeNull and on keyPath identity or runtime class.
     */
    override fun equals(other: DbQueryPredicate<*>): Boolean {
        return other is NilPolicyPredicate<*, *> &&
                shouldBeNull == other.shouldBeNull &&
                (keyPath == other.keyPath || keyPath::class.java == other.keyPath::class.java)
    }
}
