/*
 * Filters lists of items against a tree of predicates and returns the items that pass, in their
 * input order. The generic process dispatches on the operator. AND, OR and NOT recurse into
 * sub-predicates and combine the result lists they get back. Comparison, IN and CONTAINS instead
 * read a field from each item by a dotted path and test it against the predicate's value, which
 * the token resolver produces from the optional context data. A String predicate value is
 * converted to the type of the field it meets, and the JSONList overloads unwrap map entries, run
 * the same filter and wrap the survivors again.
 */
package com.zaltavik.shared.predicate

import com.zaltavik.models.MultiValue
import com.zaltavik.models.Predicate
import com.zaltavik.models.controller.form.FormModelObject
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.token.TokenDataObject
import com.zaltavik.models.utils.areValuesEqual
import com.zaltavik.models.utils.newList
import com.zaltavik.shared.token.TokenResolverImpl
import kotlinx.datetime.LocalDateTime

/**
 * The processor holds only the resolver. Each call works solely on its arguments and the
 * predicate's resolved value, so one instance can be reused across calls.
 */
class PredicateProcessor(private val tokenResolverImpl: TokenResolverImpl) {
    /**
     * Copies each entry that getMap returns as a map into a plain list, filters that list with the
     * generic process, and copies the survivors into a new SimpleJSONList. Entries for which
     * getMap gives null are dropped and can never appear in the result.
     */
    fun process(
        predicate: Predicate,
        values: JSONList,
        contextData: TokenDataObject? = null
    ): JSONList {
        val list = mutableListOf<JSONMap>().apply {
            for (i in 0 until values.size()) {
                values.getMap(i)?.let { add(it) }
            }
        }
        val result = process(predicate, list, contextData)
        return SimpleJSONList().apply {
            result.forEach { map -> add(map) }
        }
    }

    /**
     * True when at least one map entry of the list passes the predicate.
     */
    fun isTrueForValue(
        predicate: Predicate,
        values: JSONList,
        contextData: TokenDataObject? = null
    ) = process(predicate, values, contextData).size() > 0

    /**
     * Every recursive call from AND, OR and NOT comes back through this dispatch. A null or empty
     * input returns an empty list before the operator is examined, so even ALWAYS_TRUE yields
     * nothing for it.
     */
    fun <VALUE_TYPE> process(
        predicate: Predicate,
        values: List<VALUE_TYPE>?,
        contextData: TokenDataObject? = null
    ): List<VALUE_TYPE> {
        if (values.isNullOrEmpty()) return emptyList()
        return when (predicate.operator) {
            Predicate.Operator.AND -> processAndOperator(predicate, values, contextData)
            Predicate.Operator.EQUAL -> processComparison(predicate, values, contextData)
            Predicate.Operator.GREATER_THAN -> processComparison(predicate, values, contextData)
            Predicate.Operator.GREATER_THAN_OR_EQUAL -> processComparison(
                predicate,
                values,
                contextData
            )

            Predicate.Operator.IN -> processInOperator(predicate, values, contextData)
            Predicate.Operator.LESS_THAN -> processComparison(predicate, values, contextData)
            Predicate.Operator.LESS_THAN_OR_EQUAL -> processComparison(
                predicate,
                values,
                contextData
            )

            Predicate.Operator.OR -> processOrOperator(predicate, values, contextData)
            Predicate.Operator.NOT -> processNotOperator(predicate, values, contextData)
            // ALWAYS_TRUE passes every value through a new list made by newList, while
            // ALWAYS_FALSE and a missing operator keep nothing.
            Predicate.Operator.ALWAYS_TRUE -> values.newList()
            Predicate.Operator.ALWAYS_FALSE -> listOf()
            Predicate.Operator.NOT_EQUAL -> processComparison(predicate, values, contextData)
            Predicate.Operator.CONTAINS -> processContains(predicate, values, contextData)
            null -> listOf()
        }
    }

    /**
     * Wraps the single value in a one-element list, so the result is true exactly when that value
     * survives the predicate.
     */
    fun <VALUE_TYPE> isTrueForValue(
        predicate: Predicate,
        value: VALUE_TYPE,
        contextData: TokenDataObject? = null
    ) = process(predicate, listOf(value), contextData).isNotEmpty()

    /**
     * Intersects the results of the sub-predicates, keeping the order of the first sub-predicate's
     * result and testing membership with equals. With no sub-predicates, every value passes.
     */
    private fun <VALUE_TYPE> processAndOperator(
        predicate: Predicate,
        values: List<VALUE_TYPE>,
        contextData: TokenDataObject?
    ) = mutableListOf<VALUE_TYPE>().apply {
        predicate.predicates.let { predicates ->
            if (predicates.isNullOrEmpty()) {
                addAll(values)
            } else {
                var trueForValue = process(predicates[0], values, contextData)
                for (currentPredicate in predicates) {
                    val currentTrueForValue = process(currentPredicate, values, contextData)
                    trueForValue = trueForValue.filter { currentTrueForValue.contains(it) }
                    // Once the intersection is empty, no later sub-predicate can add values back,
                    // so the remaining ones are not evaluated.
                    if (trueForValue.isEmpty()) break
                }
                addAll(trueForValue)
            }
        }
    }

    /**
     * Unites the results of the sub-predicates in the order they are first produced. With no
     * sub-predicates, every value passes.
     */
    private fun <VALUE_TYPE> processOrOperator(
        predicate: Predicate,
        values: List<VALUE_TYPE>,
        contextData: TokenDataObject?
    ) = mutableListOf<VALUE_TYPE>().apply {
        predicate.predicates.let { predicates ->
            if (predicates.isNullOrEmpty()) {
                addAll(values)
            } else {
                predicates.forEach { currentPredicate ->
                    val currentTrueForValue = process(currentPredicate, values, contextData)
                    // The contains check keeps each value once. Items that are equal by equals
                    // therefore appear a single time, even when several sub-predicates match them
                    // or the input repeats them.
                    currentTrueForValue.forEach { if (!contains(it)) add(it) }
                }
            }
        }
    }

    // Keeps the values that match none of the sub-predicates
    private fun <VALUE_TYPE> processNotOperator(
        predicate: Predicate,
        values: List<VALUE_TYPE>,
        contextData: TokenDataObject?
    ) =
        mutableListOf<VALUE_TYPE>().apply {
            // Unlike AND and OR, an empty or null sub-predicate list adds nothing here, so the
            // result is empty.
            predicate.predicates.let { predicates ->
                if (!predicates.isNullOrEmpty()) {
                    // Wrapping the sub-predicates in an OR excludes a value as soon as any one of
                    // them matches. The copied field name and value are not read by the OR
                    // handler, which looks only at the sub-predicates.
                    val orPredicate = Predicate().apply {
                        this.fieldName = predicate.fieldName
                        this.setValue(predicate.getValue(tokenResolverImpl,contextData))
                        this.operator = Predicate.Operator.OR
                        this.predicates = predicates
                    }
                    val trueForValues = process(orPredicate, values, contextData)
                    values.forEach { if (!trueForValues.contains(it)) add(it) }
                }
            }
        }

    /**
     * Handles EQUAL, NOT_EQUAL and the four ordering operators, resolving the predicate value once
     * per call. For example, with field "age" and value "25" under GREATER_THAN, "25" becomes the
     * Int 25. An item with age 30 is kept, one with age 20 is dropped, and one without age gives
     * null, which fails the ordering test.
     */
    private fun <VALUE_TYPE> processComparison(
        predicate: Predicate,
        values: List<VALUE_TYPE>,
        contextData: TokenDataObject?
    ) = mutableListOf<VALUE_TYPE>().apply {
        val fieldName = predicate.fieldName
        val operator = predicate.operator
        var predicateValue = predicate.getValue(tokenResolverImpl, contextData)

        values.forEach { value ->
            val valueToCompare = this@PredicateProcessor.getValueToCompare(value, fieldName)
            if (predicateValue != null && valueToCompare != null) {
                // predicateValue is reassigned here and kept for later values, so it takes the
                // type of the first non-null field it meets. For example, "5" against an Int field
                // becomes 5 and stays an Int. Only String input is converted, so later values
                // never convert it again unless it failed to parse and stayed a String.
                predicateValue =
                    stringToObject(predicateValue, valueToCompare, value)
            }

            // A MultiValue field matches if any one of its elements compares true. Because
            // stringToObject receives the MultiValue itself, it takes its else branch, and the
            // elements are compared with the predicate value unconverted.
            val trueForValue = if (valueToCompare is MultiValue<*>) {
                var trueForValue = false
                for (curValue in valueToCompare.values()) {
                    trueForValue = if (isComparisonTrue(curValue, predicateValue, operator)) {
                        true
                    } else {
                        false
                    }
                    if (trueForValue) break
                }
                trueForValue
            } else {
                isComparisonTrue(valueToCompare, predicateValue, operator)
            }
            if (trueForValue) {
                add(value)
            }
        }

    }

    /**
     * Keeps items whose field is a String containing the predicate value, compared with case. For
     * example, "ab" matches "cab" but not "CAB", and an empty predicate value matches every String
     * field. A non-String predicate value keeps nothing, and non-String fields never match.
     */
    private fun <VALUE_TYPE> processContains(
        predicate: Predicate,
        values: List<VALUE_TYPE>,
        contextData: TokenDataObject?
    ) = mutableListOf<VALUE_TYPE>().apply {
        val fieldName = predicate.fieldName
        val predicateValue =
            predicate.getValue(tokenResolverImpl,contextData).let { it as? String }

        if (predicateValue != null) {
            values.forEach { value ->
                val valueToCompare = this@PredicateProcessor.getValueToCompare(value, fieldName)
                        as? String
                if(valueToCompare?.contains(predicateValue) == true){
                    add(value)
                }
            }
        }
    }

    /**
     * Converts a non-empty String to the class of the field it is compared with. The String comes
     * back unchanged when parsing fails or the class is not listed, and non-String or empty input
     * is returned as it is.
     */
    private fun <VALUE_TYPE> stringToObject(
        predicateValue: Any?,
        valueToCompareWithCorrectType: Any?,
        originalValueToCompare: VALUE_TYPE
    ) = if (predicateValue is String && predicateValue != "") {
        // Boolean is the one target without a fallback. toBoolean gives true only for "true" in
        // any letter case, so "yes" becomes false instead of staying a String.
        when (valueToCompareWithCorrectType) {
            is LocalDateTime -> {
                // A parse failure is caught and the text is kept, so a malformed date-time makes
                // the later class check fail instead of throwing.
                try {
                    LocalDateTime.parse(predicateValue)
                } catch (e: Exception) {
                    predicateValue
                }
            }
            is Int -> predicateValue.toIntOrNull() ?: predicateValue
            is Double -> predicateValue.toDoubleOrNull() ?: predicateValue
            is Float -> predicateValue.toFloatOrNull() ?: predicateValue
            is Long -> predicateValue.toLongOrNull() ?: predicateValue
            is Boolean -> predicateValue.toBoolean()
            else -> predicateValue
        }
    } else predicateValue

    /**
     * The predicate value may be a comma-separated String, a Collection or a JSONList. An item
     * passes when its field, or any element of a MultiValue field, is contained in that value. Any
     * other value, null included, keeps nothing.
     */
    private fun <VALUE_TYPE> processInOperator(
        predicate: Predicate,
        values: List<VALUE_TYPE>,
        contextData: TokenDataObject?
    ) =
        mutableListOf<VALUE_TYPE>().apply {
            var list: Any? = predicate.getValue(tokenResolverImpl,contextData)
            val fieldName = predicate.fieldName

            values.forEach { value ->
                val valueToCompare = getValueToCompare(value, fieldName)

                // A comma-separated value is split once, typed like the first compared field
                if (list is String) {
                    // The split happens once, because list is no longer a String afterwards. Every
                    // element is typed from the first value's field, and elements are not trimmed.
                    // For example, "1,2,3" against an Int field gives [1, 2, 3], while "1, 2"
                    // leaves " 2" as an unparsed String.
                    list = (list as String).split(",").map { element ->
                        stringToObject(element, valueToCompare, value)
                    }
                }
                // Membership uses equals, so the types must match: after the split, an Int field
                // of 2 is found in [1, 2, 3], but a Long field of 2 would not be.
                if (list is Collection<*>) {
                    val itemsList = list as Collection<*>
                    val trueForValue = if (valueToCompare is MultiValue<*>) {
                        var trueForValue = false
                        for (value in valueToCompare.values()) {
                            trueForValue = itemsList.contains(value)
                            if (trueForValue) break
                        }
                        trueForValue
                    } else {
                        itemsList.contains(valueToCompare)
                    }
                    if (trueForValue) add(value)
                } else {
                    (list as? JSONList)?.let {
                        if (it.contains(valueToCompare)) add(value)
                    }
                }
            }
        }

    /**
     * Resolves a dotted path one segment at a time. For "address.city" it reads "address" from the
     * item, then recurses with "city" on the result. A null field name returns the item itself, so
     * predicates can test plain values in the list. A segment that reaches anything other than
     * JSONMap, FormModelObject or Map gives null, and that null is passed through the remaining
     * recursion.
     */
    private fun <VALUE_TYPE> getValueToCompare(value: VALUE_TYPE, fieldName: String?): Any? {
        return if (fieldName == null || value == null) {
            value
        } else {
            val currentFieldName = extractCurrentFieldName(fieldName)
            var valueToCompare: Any? = when (value) {
                is JSONMap ->
                    value.get(currentFieldName)

                is FormModelObject ->
                    value.get(currentFieldName)

                is Map<*, *> ->
                    value.get(currentFieldName)

                else -> null
            }
            extractNextFieldName(fieldName)?.let {
                valueToCompare = getValueToCompare(valueToCompare, it)
            }
            valueToCompare
        }
    }

    /**
     * Returns the text before the first dot: "a.b.c" gives "a", and a name without a dot is
     * returned whole.
     */
    private fun extractCurrentFieldName(fieldName: String) =
        fieldName.indexOf(".").let {
            if (it >= 0) fieldName.substring(0, it)
            else fieldName
        }


    /**
     * Returns the text after the first dot: "a.b.c" gives "b.c". A name without a dot gives null,
     * which ends the path walk.
     */
    private fun extractNextFieldName(fieldName: String) = fieldName.indexOf(".").let {
        if (it >= 0) {
            fieldName.substring(it + 1)
        } else null
    }

    /**
     * Both sides must have the same runtime class unless either is null, so an Int field of 5
     * never equals a Long predicate value of 5. With a null side, the ordering operators return
     * false because null is not Comparable, while EQUAL and NOT_EQUAL defer to areValuesEqual.
     */
    private fun <VALUE_TYPE> isComparisonTrue(
        valueToCompare: VALUE_TYPE,
        predicateValue: Any?,
        operator: Predicate.Operator?
    ) = if (valueToCompare == null || predicateValue == null || valueToCompare!!::class == predicateValue!!::class) {
        when (operator) {
            Predicate.Operator.EQUAL -> {
                valueToCompare.areValuesEqual(predicateValue)
            }

            Predicate.Operator.GREATER_THAN -> {
                // compareValues gives a negative, zero or positive Int. For a field of 30 against
                // 25 the result is positive, so GREATER_THAN holds.
                if (valueToCompare is Comparable<*> && predicateValue is Comparable<*>) {
                    (compareValues(valueToCompare, predicateValue) as? Int) ?: 0 > 0
                } else false
            }

            Predicate.Operator.GREATER_THAN_OR_EQUAL -> {
                if (valueToCompare is Comparable<*> && predicateValue is Comparable<*>) {
                    (compareValues(valueToCompare, predicateValue) as? Int) ?: 0 >= 0
                } else false
            }

            Predicate.Operator.LESS_THAN -> {
                if (valueToCompare is Comparable<*> && predicateValue is Comparable<*>) {
                    (compareValues(valueToCompare, predicateValue) as? Int) ?: 0 < 0
                } else false
            }

            Predicate.Operator.LESS_THAN_OR_EQUAL -> {
                if (valueToCompare is Comparable<*> && predicateValue is Comparable<*>) {
                    (compareValues(valueToCompare, predicateValue) as? Int) ?: 0 <= 0
                } else false
            }

            Predicate.Operator.NOT_EQUAL -> {
                !valueToCompare.areValuesEqual(predicateValue)
            }

            else -> false
        }
    } else {
        // Values of different types never match, except for NOT_EQUAL
        operator == Predicate.Operator.NOT_EQUAL
    }
}
