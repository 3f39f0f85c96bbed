/*
 * Matches only the entry stored under one exact key and ignores the object itself.
 */
package com.jalmetia.db.query.predicates

import com.jalmetia.db.query.DbQueryPredicate

class KeyMatchExactPredicate<DbModel>(private val key: String) : DbQueryPredicate<DbModel>() {
    /**
     * The key parameter shadows the field, so this.key is needed to reach the stored key.
     */
    override fun isOk(key: String, obj: DbModel) = key == this.key

    override fun stringId(): String {
        return KeyMatchExactPredicate::class.java.simpleName + " (key:" + key + ")"
    }

    override fun equals(other: DbQueryPredicate<*>): Boolean {
        return other is KeyMatchExactPredicate<*> &&
                key == other.key
    }
}
