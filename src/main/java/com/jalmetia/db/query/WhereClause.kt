/*
 * Pairs a filterable with a key extractor; isEqualTo wraps both in an EquatablePredicate and
 * returns whatever DbQueryFilterable.apply returns.
 */
package com.jalmetia.db.query

import com.jalmetia.db.query.predicates.EquatablePredicate

class WhereClause<DbModel, ApplyReturnedValue, T>(
        val filterable: DbQueryFilterable<DbModel, ApplyReturnedValue>,
        val keyPath: (DbModel) -> T
) {

    /**
     * Keeps only models whose extracted value equals value.
     */
    fun isEqualTo(value: T): ApplyReturnedValue {
        return DbQueryFilterable.apply(filterable, EquatablePredicate(keyPath, value))
    }
}
