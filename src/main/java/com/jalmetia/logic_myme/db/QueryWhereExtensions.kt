/*
 * Where-clause helpers that build a predicate from the clause's keyPath and apply it to the
 * clause's filterable through DbQueryFilterable.apply. Collection fields match when they hold any
 * of the given values, and string fields match when they contain a substring.
 */
package com.jalmetia.logic_myme.db

import com.jalmetia.db.query.DbQueryFilterable
import com.jalmetia.db.query.WhereClause
import com.jalmetia.db.query.predicates.ContainsPredicate
import com.jalmetia.db.query.predicates.StringContainsPredicate

/**
 * The values go through toSet(), so duplicates collapse: containsAtLeastOneOf(a, a, b) sends the
 * set {a, b}.
 */
fun <DbModel : Any, ApplyReturnedValue, CollectionT, S> WhereClause<DbModel, ApplyReturnedValue, CollectionT>.containsAtLeastOneOf(vararg values: S) where CollectionT : Collection<S>, S : Any? =
        DbQueryFilterable.apply(filterable, ContainsPredicate(values.toSet(), keyPath))

/**
 * Wraps the single value as a one-element vararg, so it builds a one-element set.
 */
infix fun <DbModel : Any, ApplyReturnedValue, CollectionT, S> WhereClause<DbModel, ApplyReturnedValue, CollectionT>.contains(value: S) where CollectionT : Collection<S>, S : Any? =
        containsAtLeastOneOf(value)


fun <DbModel : Any, ApplyReturnedValue> WhereClause<DbModel, ApplyReturnedValue, String>.containsString(substring: String, ignoreCase: Boolean) =
        DbQueryFilterable.apply(filterable, StringContainsPredicate(substring, ignoreCase, keyPath))
