/*
 * Supplies an ordering over key-value pairs plus an identifying string.
 */
package com.jalmetia.db.query

import kotlin.Pair

abstract class DbQueryComparator<DbModel> {

    internal abstract fun createComparator(): Comparator<Pair<String, DbModel>>

    internal abstract fun stringId(): String
}
