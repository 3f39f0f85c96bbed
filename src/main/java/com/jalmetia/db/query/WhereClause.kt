package com.jalmetia.db.query

/**
 * keyPath extracts from each model the value the clause compares.
 */
class WhereClause<DbModel, ApplyReturnedValue, T>(
        val filterable: DbQueryFilterable<DbModel, ApplyReturnedValue>,
        val keyPath: (DbModel) -> T
)
