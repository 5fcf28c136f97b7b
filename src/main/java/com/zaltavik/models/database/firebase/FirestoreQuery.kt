/*
 * Describes a query on the given path, built by chained calls: where appends filters, orderBy sets
 * one sort field, startAt or startAfter sets a cursor, and nbMaxResults sets a limit. Each builder
 * call mutates and returns the same instance, and getters read the collected state back.
 * createFrom copies a query so the copy can be extended separately, and equality covers the path
 * and all builder state.
 */
package com.zaltavik.models.database.firebase

class FirestoreQuery(val path: String) {
    enum class Operator {
        EQUALS,
        LESS,
        GREATER,
        LESS_OR_EQUALS,
        GREATER_OR_EQUALS,
        ARRAY_CONTAINS
    }

    /**
     * Value-based equality here lets FirestoreQuery compare filter lists element by element.
     */
    class QueryFilter(val field: String, val operator: Operator, val value: Any?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false

            other as QueryFilter

            if (field != other.field) return false
            if (operator != other.operator) return false
            if (value != other.value) return false

            return true
        }

        override fun hashCode(): Int {
            var result = field.hashCode()
            result = 31 * result + operator.hashCode()
            result = 31 * result + (value?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Kept in insertion order, so two queries with the same filters added in a different order are
     * unequal.
     */
    private val filters = mutableListOf<QueryFilter>()
    private var orderByFieldId: String? = null
    private var orderByAscending = false

    private var startFieldId: String? = null
    private var startAtValue: Any? = null
    private var startAfterValue: Any? = null

    /**
     * Stays -1 until nbMaxResults is called.
     */
    private var nbMaxResults = -1

    /**
     * Filters accumulate: calling where twice on one field keeps both conditions until clearWhere.
     */
    fun where(field: String, operator: Operator, value: Any?) = apply {
        filters.add(QueryFilter(field, operator, value))
    }

    fun clearWhere(): FirestoreQuery {
        filters.clear()
        return this
    }

    /**
     * Returns the internal list itself, so later where or clearWhere calls show through a result
     * obtained earlier.
     */
    fun getFilters(): List<QueryFilter> = filters
    fun getOrderByFieldId() = orderByFieldId
    /**
     * A second call replaces the earlier sort field instead of adding another.
     */
    fun orderBy(orderByFieldId: String, ascending: Boolean) = apply {
        this.orderByFieldId = orderByFieldId
        orderByAscending = ascending
    }
    fun isOrderbyAscending() = orderByAscending
    fun getStartFieldId() = startFieldId
    /**
     * startAt and startAfter share startFieldId but store separate values, so calling one after
     * the other leaves both values set.
     */
    fun startAt(fieldId: String, value: Any?) = apply {
        startFieldId = fieldId
        startAtValue = value
    }
    fun startAfter(fieldId: String, value: Any?) = apply {
        startFieldId = fieldId
        startAfterValue = value
    }
    /**
     * startAfterValue wins whenever it is non-null. After startAt("n", 1) then startAfter("n", 2),
     * getStartValue gives 2 and isStartAfter gives true. A startAfter with a null value reads back
     * as startAt.
     */
    fun isStartAfter() = startAfterValue != null
    fun getStartValue() = startAfterValue ?: startAtValue

    fun getNbMaxResults() = nbMaxResults
    fun nbMaxResults(nbMaxResults: Int) = apply { this.nbMaxResults = nbMaxResults }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as FirestoreQuery

        if (path != other.path) return false
        if (filters != other.filters) return false
        if (orderByFieldId != other.orderByFieldId) return false
        if (orderByAscending != other.orderByAscending) return false
        if (startFieldId != other.startFieldId) return false
        if (startAtValue != other.startAtValue) return false
        if (startAfterValue != other.startAfterValue) return false
        if (nbMaxResults != other.nbMaxResults) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + filters.hashCode()
        result = 31 * result + (orderByFieldId?.hashCode() ?: 0)
        result = 31 * result + orderByAscending.hashCode()
        result = 31 * result + (startFieldId?.hashCode() ?: 0)
        result = 31 * result + (startAtValue?.hashCode() ?: 0)
        result = 31 * result + (startAfterValue?.hashCode() ?: 0)
        result = 31 * result + nbMaxResults
        return result
    }

    companion object {
        fun create(path: String) = FirestoreQuery(path)

        /**
         * The copy gets its own filter list, so where on either query leaves the other unchanged.
         * The QueryFilter objects themselves are shared.
         */
        fun createFrom(query: FirestoreQuery) = FirestoreQuery(query.path).apply {
            filters.addAll(query.filters)
            orderByFieldId = query.orderByFieldId
            orderByAscending = query.orderByAscending
            startFieldId = query.startFieldId
            startAtValue = query.startAtValue
            startAfterValue = query.startAfterValue
            nbMaxResults = query.nbMaxResults
        }
    }
}
