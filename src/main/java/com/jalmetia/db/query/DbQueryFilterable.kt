/*
 * Base for anything that accepts query predicates. where and wherePossibleNull start clause
 * builders over a value taken from each model, while keyIs applies an exact-key predicate
 * directly. Every path ends in the subclass's apply, which also decides the return type.
 */
package com.jalmetia.db.query

import com.jalmetia.db.query.predicates.KeyMatchExactPredicate

abstract class DbQueryFilterable<DbModel, ApplyReturnedValue> {

    fun <T> where(keyPath: (DbModel) -> T): WhereClause<DbModel, ApplyReturnedValue, T> {
        return WhereClause(this, keyPath)
    }

    fun <T> wherePossibleNull(keyPath: (DbModel) -> T?): OptionalWhereClause<DbModel, ApplyReturnedValue, T?> {
        return OptionalWhereClause(this, keyPath)
    }

    fun keyIs(value: String): ApplyReturnedValue {
        return apply(KeyMatchExactPredicate(value))
    }

    protected abstract fun apply(predicate: DbQueryPredicate<DbModel>): ApplyReturnedValue

    /**
     * Lets clause classes reach the protected apply of a filterable they hold.
     */
    companion object {
        fun <DbModel, ApplyReturnedValue> apply(
            filterable: DbQueryFilterable<DbModel, ApplyReturnedValue>,
            predicate: DbQueryPredicate<DbModel>,
        ): ApplyReturnedValue {
            return filterable.apply(predicate)
        }
    }

}
