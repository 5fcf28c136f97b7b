package com.zaltavik.models

import com.zaltavik.models.token.TokenDataObject
import com.zaltavik.models.token.TokenResolver

/**
 * Define a boolean expression to run on fields in the context of an item
 * to know if it can be applied on this item.
 *
 * A predicate is composed, at a minimum, of a fieldName, an operator, and a value.
 * operators AND and OR, requires an array of predicates instead of needing a fieldName,
 * and an operator, and value.
 */
class Predicate {

    enum class Operator {
        EQUAL, NOT_EQUAL, LESS_THAN, GREATER_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL, OR, AND, IN, NOT, ALWAYS_TRUE, ALWAYS_FALSE, CONTAINS
    }

    var fieldName: String? = null
    var operator: Operator? = null
    /**
     * Kept private so reads go through getValue, where String values can have their tokens
     * resolved.
     */
    private var value: Any? = null
    var predicates: List<Predicate>? = null

    constructor (fieldName: String? = null, operator: Operator? = null, predicates: List<Predicate>? = null, value: Any? = null) {
        this.fieldName = fieldName
        this.operator = operator
        this.predicates = predicates
        setValue(value)
    }

    constructor() : this(null, null, null, null)

    /**
     * Get value. This interface allow to get eventually resolve value with Tokens Dictionary, if this
     * value is a String. Only, if this value is a String and have reference Token in it.
     *
     * @param tokenResolver: Token resolver, if not null use it to resolve tokens in the value.
     * @param contextData Ex: DataItem, to resolve token for the Predicated Items
     *                        contextData = Contain at minimal, an item, from Map.
     * @return value as object to avoid cast error on caller.
     */
    fun getValue(tokenResolver: TokenResolver?, contextData: TokenDataObject? = null): Any? {
        // Only String values are resolved, again on every call. Other types and nulls are returned
        // unchanged.
        return if (tokenResolver != null && value != null && value is String) {
            tokenResolver.resolveTextTokens(contextData, (value as String), false)
        } else {
            value
        }
    }

    fun setValue(value: Any?) {
        this.value = value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as Predicate

        if (fieldName != other.fieldName) return false
        if (operator != other.operator) return false
        // This compares the raw, unresolved value, so equal token text counts as equal even when
        // contexts would resolve it differently.
        if (value != other.value) return false
        // Nested predicates compare as lists, so order matters, and the comparison recurses
        // through their equals.
        if (predicates != other.predicates) return false

        return true
    }

    /**
     * All hashed fields are mutable, so changing one while the predicate is held in a hash-based
     * collection loses it.
     */
    override fun hashCode(): Int {
        var result = fieldName?.hashCode() ?: 0
        result = 31 * result + (operator?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (predicates?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Predicate(fieldName=$fieldName, operator=$operator, predicates=$predicates, value=$value)"
    }
}
