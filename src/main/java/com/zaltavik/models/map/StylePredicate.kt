package com.zaltavik.models.map

import com.zaltavik.models.Predicate

/**
 * StylePredicate class.
 *
 * You can use this class to apply Mapbox style filters.
 *
 * [styleId] must match the id of a style element in the style of the Mapbox Map object concerned.
 *
 * [filterPredicate] should be a Predicate object representing a valid filter expression.
 *
 *  Example:
 *  ```
 *  val stylePredicate = StylePredicate("my-style-layer-id", "type", Predicate.Operator.EQUAL, null, "Rainy")
 *  ```
 *
 *  ```
 *  val stylePredicate = StylePredicate(
 *      "my-style-layer-id",
 *      null,
 *      Predicate.Operator.ANY,
 *      listOf(Predicate("age", Predicate.Operator.LESS_THAN_OR_EQUAL, null, 8), Predicate("genre", Predicate.Operator.EQUAL, null, "fantasy"))
 *  )
 *  ```
 */
data class StylePredicate(
    var styleId: String,
    var filterPredicate: Predicate
) {
    /**
     * Every argument defaults to null, so StylePredicate(id) builds a Predicate with no field,
     * operator, sub-predicates or value. Passing a ready Predicate as the second argument selects
     * the primary constructor instead.
     */
    constructor(
        styleId: String,
        fieldName: String? = null,
        operator: Predicate.Operator? = null,
        predicates: List<Predicate>? = null,
        value: Any? = null
    ) :
            this(styleId, Predicate(fieldName, operator, predicates, value))

    /**
     * Unlike the generated data class text, styleId appears in single quotes.
     */
    override fun toString(): String {
        return "StylePredicate(styleId='$styleId', filterPredicate=$filterPredicate)"
    }
}
