/*
 * Clause builder for nullable key paths: isNotNull wraps the key path in a NilPolicyPredicate and
 * applies it to the filterable.
 */
package com.jalmetia.db.query

import com.jalmetia.db.query.predicates.NilPolicyPredicate

class OptionalWhereClause<DbModel, ApplyReturnedValue, OptionalValue>(
    private val filterable: DbQueryFilterable<DbModel, ApplyReturnedValue>,
    private val keyPath: (DbModel) -> OptionalValue,
) {

    fun isNotNull(): ApplyReturnedValue {
        return DbQueryFilterable.apply(filterable, NilPolicyPredicate(false, keyPath))
    }

}
