/*
 * Builds queries over (key, model) pairs through a fluent API and passes them to a
 * QueryCacheManager. Each where method creates an inner predicate object, runs the caller's
 * configuration block on it, and stores it in a list kept for that kind of predicate. Reading a
 * result property calls buildParams, which walks those lists in a fixed order. It joins every
 * filter into one closure that requires all of them to pass, and builds a text id from each
 * predicate's description plus the sort description. buildList or buildMap then hands the filter,
 * comparator and id to the manager and returns that query's results.
 */
package com.jalmetia.db.query

import com.jalmetia.db.query.predicates.CustomClosurePredicate

import io.reactivex.Observable

class NewApiQueryBuilder<DbModel>(
        private val queryManager: QueryCacheManager<DbModel>
) {
    /**
     * Every predicate operation returns this marker. A configuration block typed to return it only
     * compiles when its last expression is such an operation, as in { isEqualTo("a") }. An empty
     * block, or one ending in `not`, does not type-check.
     */
    class FinishWritingOrCompilerError

    /**
     * Across kinds, the order of the forEach calls in buildParams decides the order of filters and
     * id parts, not the order of the where calls. Within one list, call order is kept.
     */
    private val nullablePredicates = mutableListOf<NullableValuePredicate<*>>()
    private val genericPredicates = mutableListOf<GenericValuePredicate<*>>()
    private val keyPredicates = mutableListOf<StringValuePredicate>()
    private val stringPredicates = mutableListOf<StringValuePredicate>()
    private val collectionPredicates = mutableListOf<CollectionValuePredicate<*>>()
    private val mapPredicates = mutableListOf<MapValuePredicate<*, *>>()
    private val longPredicates = mutableListOf<LongValuePredicate>()
    private val intPredicates = mutableListOf<IntValuePredicate>()
    private val doublePredicates = mutableListOf<DoubleValuePredicate>()
    private val booleanPredicates = mutableListOf<BooleanValuePredicate>()

    /**
     * The last sortByKey or sortDescendingByKey call replaces any earlier comparator.
     * comparatorStringId is set with it, so differently sorted queries get different ids.
     */
    private var comparator: Comparator<Pair<String, DbModel>>? = null
    private var comparatorStringId: String? = null

    /**
     * Filters on the entry's String key rather than on a model property. getterName is left at its
     * default, the class name of the key-extracting lambda.
     */
    fun whereKey(
            configurePredicate: StringValuePredicate.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        // The `this.` qualifier constructs the inner class bound to this builder.
        val predicate = this.StringValuePredicate({ (key, _) -> key })
        predicate.configurePredicate()
        keyPredicates.add(predicate)
        return this
    }

    fun <NullableType> whereNullable(
            propertyGetter: (DbModel) -> NullableType,
            configurePredicate: NullableValuePredicate<NullableType>.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        val predicate = NullableValuePredicate({ (_, dbModel) -> propertyGetter(dbModel) })
        // The getter lambda's class name stands for the getter in the id. The id therefore depends
        // on which lambda class is passed, not on the values it returns.
        predicate.getterName = propertyGetter.javaClass.name
        predicate.configurePredicate()
        nullablePredicates.add(predicate)
        return this
    }

    fun <GenericType> where(
            propertyGetter: (DbModel) -> GenericType,
            configurePredicate: GenericValuePredicate<GenericType>.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        // Generic predicates carry the fixed type tag "user_generic_type" in their id, unlike the
        // typed builders below.
        val predicate = GenericValuePredicate("user_generic_type", { (_, dbModel) -> propertyGetter(dbModel) }).apply {
            getterName = propertyGetter.javaClass.name
            configurePredicate()
        }
        genericPredicates.add(predicate)
        return this
    }

    fun whereStr(
            propertyGetter: (DbModel) -> String,
            configurePredicate: StringValuePredicate.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        val predicate = StringValuePredicate({ (_, dbModel) -> propertyGetter(dbModel) })
        predicate.getterName = propertyGetter.javaClass.name
        predicate.configurePredicate()
        stringPredicates.add(predicate)
        return this
    }

    fun <ValueType> whereCollection(
            propertyGetter: (DbModel) -> Collection<ValueType>,
            configurePredicate: CollectionValuePredicate<ValueType>.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        val predicate = CollectionValuePredicate({ (_, dbModel) -> propertyGetter(dbModel) })
        predicate.getterName = propertyGetter.javaClass.name
        predicate.configurePredicate()
        collectionPredicates.add(predicate)
        return this
    }

    fun <KeyType, ValueType> whereMap(
            propertyGetter: (DbModel) -> Map<KeyType, ValueType>,
            configurePredicate: MapValuePredicate<KeyType, ValueType>.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        val predicate = MapValuePredicate({ (_, dbModel) -> propertyGetter(dbModel) })
        predicate.getterName = propertyGetter.javaClass.name
        predicate.configurePredicate()
        mapPredicates.add(predicate)
        return this
    }

    fun whereLong(
            propertyGetter: (DbModel) -> Long,
            configurePredicate: LongValuePredicate.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        val predicate = LongValuePredicate({ (_, dbModel) -> propertyGetter(dbModel) })
        predicate.getterName = propertyGetter.javaClass.name
        predicate.configurePredicate()
        longPredicates.add(predicate)
        return this
    }

    fun whereBool(
            propertyGetter: (DbModel) -> Boolean,
            configurePredicate: BooleanValuePredicate.() -> FinishWritingOrCompilerError
    ): NewApiQueryBuilder<DbModel> {
        val predicate = BooleanValuePredicate({ (_, dbModel) -> propertyGetter(dbModel) })
        predicate.getterName = propertyGetter.javaClass.name
        predicate.configurePredicate()
        booleanPredicates.add(predicate)
        return this
    }

    /**
     * A shortcut for the block form: true adds isTrue(), false adds isFalse(). Either branch
     * yields FinishWritingOrCompilerError, which satisfies the block's return type.
     */
    fun whereBool(
            propertyGetter: (DbModel) -> Boolean,
            expectedValue: Boolean
    ): NewApiQueryBuilder<DbModel> {
        whereBool(propertyGetter) {
            if (expectedValue) isTrue() else isFalse()
        }
        return this
    }

    fun <KeyType : Comparable<KeyType>> sortByKey(
            keyGetter: (DbModel) -> KeyType
    ): NewApiQueryBuilder<DbModel> {
        // Sorts ascending by the natural order of the key taken from the model; the String entry
        // key is ignored. Keys 3, 1, 2 come out as 1, 2, 3.
        comparator = compareBy { (_, dbModel) -> keyGetter(dbModel) }
        comparatorStringId = keyGetter.javaClass.name

        return this
    }

    fun <KeyType : Comparable<KeyType>> sortDescendingByKey(
            keyGetter: (DbModel) -> KeyType
    ): NewApiQueryBuilder<DbModel> {
        comparator = compareByDescending { (_, dbModel) -> keyGetter(dbModel) }
        // The "(Descending) " prefix keeps ascending and descending sorts by the same getter from
        // sharing an id.
        comparatorStringId = "(Descending) " + keyGetter.javaClass.name

        return this
    }

    /**
     * Each read rebuilds the params and asks the manager again. The observable form passes calcNow
     * = false. returnAsList and returnAsMap pass true and block until the first emission.
     */
    val returnAsObservableOfList: Observable<List<DbModel>> get() = buildList(false).results
    val returnAsList: List<DbModel> get() = buildList(true).results.blockingFirst()
    /**
     * The comparator is not used for map results, because buildMap drops it.
     */
    val returnAsMap: Map<String, DbModel> get() = buildMap(true).results.blockingFirst()

    /**
     * predicate is null when no filter was added. stringId always includes the sort description
     * when a sort is set.
     */
    private data class QueryParams<DbModel>(
            val predicate: DbQueryPredicate<DbModel>?,
            val comparator: Comparator<Pair<String, DbModel>>?,
            val stringId: String
    )

    private fun buildParams(): QueryParams<DbModel> {
        // stringId starts empty. Each predicate appends " \n $ " and its own id. For a whereStr
        // with getter class G and isEqualTo("a"), the id becomes " \n $ (type: String, getter: G)
        // == a".
        val allFilters = mutableListOf<(Pair<String, DbModel>) -> Boolean>()
        // Copying the mutable fields into locals lets the null check below smart-cast and keeps
        // one consistent snapshot.
        val comparator = comparator
        val comparatorStringId = comparatorStringId
        var stringId = ""

        fun addFilters(smallStringId: String, filters: List<(Pair<String, DbModel>) -> Boolean>) {
            stringId = "$stringId \n $ $smallStringId"
            allFilters.addAll(filters)
        }

        genericPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        nullablePredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        keyPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        stringPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        collectionPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        mapPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        longPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        intPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        doublePredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }
        booleanPredicates.forEach { predicate -> addFilters(predicate.stringId, predicate.filters) }

        // An entry matches only if every collected filter accepts it
        val predicate = if (allFilters.isEmpty()) null
        else CustomClosurePredicate<DbModel>(stringId) { pair -> allFilters.all { filter -> filter(pair) } }
        // The sort part is appended after the predicate is constructed. CustomClosurePredicate
        // therefore receives the filter-only id, while QueryParams carries the full id.
        if (comparatorStringId != null) stringId += " --- compare by {$comparatorStringId}"

        return QueryParams(predicate, comparator, stringId)
    }

    /**
     * The four branches cover every combination of filter and comparator, so the else branch
     * cannot be reached. The filter is passed as a method reference only when a predicate exists.
     */
    private fun buildList(calcNow: Boolean): ListQuery<DbModel> {
        val (predicate, comparator, stringId) = buildParams()
        return when {
            predicate == null && comparator == null -> {
                queryManager.listQuery(stringId, null, null, calcNow)
            }
            predicate != null && comparator == null -> {
                queryManager.listQuery(stringId, predicate::filter, null, calcNow)
            }
            predicate == null && comparator != null -> {
                queryManager.listQuery(stringId, null, comparator, calcNow)
            }
            predicate != null && comparator != null -> {
                queryManager.listQuery(stringId, predicate::filter, comparator, calcNow)
            }
            else -> throw RuntimeException("just to make the compiler happy")
        }
    }

    private fun buildMap(calcNow: Boolean): MapQuery<DbModel> {
        // The comparator is discarded because mapQuery takes none.
        val (predicate, _, stringId) = buildParams()
        return if (predicate != null) queryManager.mapQuery(stringId, predicate::filter, calcNow)
        else queryManager.mapQuery(stringId, null, calcNow)
    }

    /**
     * Inner, so it shares the builder's DbModel type. map pulls the compared value out of a (key,
     * model) pair. Several operations may be added in one block, and buildParams ANDs all of them.
     */
    open inner class GenericValuePredicate<PredicateType> constructor(private val clsType: String, internal val map: (Pair<String, DbModel>) -> PredicateType) {
        /**
         * The where builders overwrite this default with the getter's class name. stringId reads
         * it lazily, so it can be set before or after configuration.
         */
        internal var getterName: String = map.javaClass.name
        private val baseStringId get() = "(type: $clsType, getter: $getterName)"
        /**
         * Operation descriptions are concatenated with no separator. isEqualTo(1) followed by
         * isIn(setOf(2)) gives " == 1in set([2])".
         */
        private var suffixStringId = ""
        internal val filters: MutableList<(Pair<String, DbModel>) -> Boolean> = mutableListOf()

        internal val stringId: String
            get() = "$baseStringId $suffixStringId"

        /**
         * A one-shot flag: `not` sets it and the next addFilter clears it, so negation covers only
         * the following operation. Reading `not` twice still sets it once, and does not cancel
         * out.
         */
        internal var notForFilter = false
        open val not: GenericValuePredicate<PredicateType>
            get() {
                notForFilter = true
                return this
            }

        /**
         * Compares with ==, which means equals(), so null is matched only by null.
         */
        fun isEqualTo(value: PredicateType) = addFilter({ map(it) == value }, " == $value")
        fun isIn(set: Set<PredicateType>) = addFilter({ set.contains(map(it)) }, "in set($set)")
        /**
         * The vararg and collection forms convert to a Set and delegate to the Set overload.
         */
        fun isIn(vararg values: PredicateType) = isIn(values.toSet())
        fun isIn(values: Collection<PredicateType>) = isIn(values.toSet())

        /**
         * Sets the flag through `not`, so the id reads "not-in set(...)".
         */
        fun isNotIn(set: Set<PredicateType>) = not.isIn(set)

        /**
         * A negated filter is wrapped in a closure that inverts the result, and its description
         * gets a "not-" prefix. The flag is then reset.
         */
        internal open fun addFilter(newFilter: (Pair<String, DbModel>) -> Boolean, newStringId: String): FinishWritingOrCompilerError {
            if (notForFilter) {
                filters += { !newFilter(it) }
                suffixStringId += "not-$newStringId"
                notForFilter = false
            } else {
                suffixStringId += newStringId
                filters += newFilter
            }
            return FinishWritingOrCompilerError()
        }
    }

    /**
     * Each subclass overrides `not` with the same body, returning its own type so `not.` can reach
     * that subclass's operations, for example not.isEmpty().
     */
    inner class StringValuePredicate(map: (Pair<String, DbModel>) -> String) : GenericValuePredicate<String>("String", map) {
        override val not: StringValuePredicate
            get() {
                notForFilter = true
                return this
            }
    }

    inner class CollectionValuePredicate<ValueType>(map: (Pair<String, DbModel>) -> Collection<ValueType>) : GenericValuePredicate<Collection<ValueType>>("Collection", map) {
        override val not: CollectionValuePredicate<ValueType>
            get() {
                notForFilter = true
                return this
            }

        /**
         * Matches entries whose collection has no elements; not.isEmpty() keeps the non-empty
         * ones.
         */
        fun isEmpty() = addFilter({ map(it).isEmpty() }, "isEmpty()")
    }

    inner class MapValuePredicate<KeyType, ValueType>(map: (Pair<String, DbModel>) -> Map<KeyType, ValueType>) : GenericValuePredicate<Map<KeyType, ValueType>>("Map", map) {
        override val not: MapValuePredicate<KeyType, ValueType>
            get() {
                notForFilter = true
                return this
            }

        /**
         * Tests only for the key's presence. A key mapped to a null value still counts as
         * contained.
         */
        fun containsKey(key: KeyType) = addFilter({ map(it).containsKey(key) }, "containsKey($key)")
    }

    inner class NullableValuePredicate<NullableType>(map: (Pair<String, DbModel>) -> NullableType) : GenericValuePredicate<NullableType>("Nullable", map) {
        override val not: NullableValuePredicate<NullableType>
            get() {
                notForFilter = true
                return this
            }

        /**
         * Matches non-null values. not.isNotNull() keeps the entries whose value is null.
         */
        fun isNotNull() = addFilter({ map(it) != null }, "false")
    }

    inner class LongValuePredicate(map: (Pair<String, DbModel>) -> Long) : GenericValuePredicate<Long>("Long", map) {
        override val not: LongValuePredicate
            get() {
                notForFilter = true
                return this
            }

        /**
         * Both bounds here are inclusive, while isBiggerThen is strict. With l = 5, a value of 5
         * passes <= and >= but not >.
         */
        fun isSmallerThanOrEqualTo(l: Long) = addFilter({ map(it) <= l }, " <= $l")
        fun isEqualToOrBiggerThen(l: Long) = addFilter({ map(it) >= l }, " >= $l")
        fun isBiggerThen(l: Long) = addFilter({ map(it) > l }, " > $l")
    }

    inner class IntValuePredicate protected constructor() : GenericValuePredicate<Int>(null!!, null!!) {
        override val not: IntValuePredicate
            get() {
                notForFilter = true
                return this
            }
    }

    inner class DoubleValuePredicate protected constructor() : GenericValuePredicate<Double>(null!!, null!!) {
        override val not: DoubleValuePredicate
            get() {
                notForFilter = true
                return this
            }
    }

    inner class BooleanValuePredicate(map: (Pair<String, DbModel>) -> Boolean) : GenericValuePredicate<Boolean>("Boolean", map) {
        override val not: BooleanValuePredicate
            get() {
                notForFilter = true
                return this
            }

        /**
         * The Boolean extractor is itself a valid filter, so it is added directly.
         */
        fun isTrue() = addFilter(map, "== true")
        /**
         * Inverts the extracted value. not.isFalse() therefore matches the same entries as
         * isTrue(), but with a different id.
         */
        fun isFalse() = addFilter({ !map(it) }, "== false")
    }
}
