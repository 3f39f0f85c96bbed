package com.jalmetia.db.query.predicates

import com.jalmetia.db.query.DbQueryPredicate

/**
*represents a query predicate that determine that a query object's string property with name [map] contains the given
* [substring] (optionally with [ignoreCase]).
* for example, if we write StringContainsPredicate<A>("ab", true, { it.b }).execute() then all A objects that have a field b
* that has the string "ab" as a lower case or upper case (case insensitive) sequence in a will be returned
 */
class StringContainsPredicate<DbModel>(private val substring: String, private val ignoreCase: Boolean, private val map: (DbModel) -> String) : DbQueryPredicate<DbModel>() {
    /**
     * Case-insensitive when ignoreCase is set; an empty substring matches every object, as
     * String.contains does.
     */
    override fun isOk(key: String, obj: DbModel) = map(obj).contains(substring, ignoreCase)

    override fun stringId(): String {
        // Both substring and ignoreCase go into the id, so predicates differing in either get
        // distinct ids.
        return StringContainsPredicate::class.java.simpleName + " (substring:" + substring + ", ignoreCase:" + ignoreCase + ")"
    }

    override fun equals(other: DbQueryPredicate<*>): Boolean {
        return other is StringContainsPredicate<*> &&
                substring == other.substring &&
                ignoreCase == other.ignoreCase &&
                (map == other.map || map::class.java == other.map::class.java)
    }
}
