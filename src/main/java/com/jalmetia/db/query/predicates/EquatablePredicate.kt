package com.jalmetia.db.query.predicates

import com.jalmetia.db.query.DbQueryPredicate

/**
* a predicate used to determine if a given [value] is equal to the value of a property [keyPath] of the object.
* for example, if we have a class A with field String b, and we want to receive all the objects that have b = "way",
* we should call
* query.using(EquatablePredicate<A, String>({ it.b }, "way")).execute()
* ("way" can be given as any parameter actually)
 */
class EquatablePredicate<DbModel, T>(private val keyPath: (DbModel) -> T, private val value: T) : DbQueryPredicate<DbModel>() {
    /**
     * Uses ==, so a null value matches objects whose property is null.
     */
    override fun isOk(key: String, obj: DbModel) = keyPath(obj) == value

    override fun stringId(): String {
        return EquatablePredicate::class.java.simpleName + " (value:" + value + ")"
    }

    /**
     * keyPaths count as equal when identical or of the same runtime class.
     */
    override fun equals(other: DbQueryPredicate<*>): Boolean {
        return other is EquatablePredicate<*, *> &&
                value == other.value &&
                (keyPath == other.keyPath || keyPath::class.java == other.keyPath::class.java)
    }
}
