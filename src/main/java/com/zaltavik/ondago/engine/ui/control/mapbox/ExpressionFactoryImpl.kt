/*
 * Turns engine Predicate trees into Mapbox style expressions and combines expressions with
 * any/all. Each Mapbox Expression is wrapped in ExpressionImpl, so callers only see
 * ExpressionFactory.Expression. Comparisons test a feature property, named by fieldName, against
 * the predicate value resolved through EngineMobile.tokenResolverImpl. OR and AND recurse over
 * child predicates. Unwrapping casts to ExpressionImpl, so an expression built elsewhere throws
 * ClassCastException.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.zaltavik.mapengine.factory.ExpressionFactory
import com.zaltavik.models.Predicate
import com.zaltavik.shared.mobile.engine.EngineMobile

class ExpressionFactoryImpl : ExpressionFactory {
    companion object {
        /**
         * A single shared instance, returned both for ALWAYS_TRUE predicates and by alwaysTrue().
         */
        val DEFAULT_EXPRESSION_ALWAYS_TRUE: Expression = Expression.literal(true)!!

        /**
         * Null stays null, so "no expression" reaches callers unchanged.
         */
        fun convertToExpression(expression: Expression?): ExpressionFactory.Expression? =
            expression?.let { ExpressionImpl(it) }

        /**
         * Folds the inputs into a new array, appending each unwrapped expression in input order;
         * no inputs give an empty array.
         */
        fun retrieveMapboxExpressions(vararg inputs: ExpressionFactory.Expression): Array<Expression> {
            val mapboxExpressions = arrayOf<Expression>()
            return inputs.fold(mapboxExpressions) { mapboxExpressions, expression ->
                mapboxExpressions + expression.toMapboxExpression()
            }
        }

        fun ExpressionFactory.Expression.toMapboxExpression(): Expression {
            return (this as ExpressionImpl).expression
        }
    }

    class ExpressionImpl(val expression: Expression) : ExpressionFactory.Expression() {
        override fun toString(): String {
            return expression.toString()
        }
    }

    override fun convertPredicateToExpression(predicate: Predicate?): ExpressionFactory.Expression? {
        var expression: Expression? = null

        // A null predicate leaves expression null, so the method returns null.
        predicate?.apply {
            expression = when(operator) {
                Predicate.Operator.EQUAL -> {
                    fieldName?.let {
                        // Dispatches on the resolved value's runtime type to the matching eq
                        // overload; a null fieldName, or a value of any other type or null, gives
                        // null. For example, fieldName "floor" with value 3 gives eq(get("floor"),
                        // 3).
                        when(val value = getValue(EngineMobile.tokenResolverImpl)) {
                            is String -> Expression.eq(Expression.get(it), value)
                            is Boolean -> Expression.eq(Expression.get(it), value)
                            is Number -> Expression.eq(Expression.get(it), value)
                            else -> null
                        }
                    }
                }
                Predicate.Operator.NOT_EQUAL -> {
                    fieldName?.let {
                        when(val value = getValue(EngineMobile.tokenResolverImpl)) {
                            is String -> Expression.neq(Expression.get(it), value)
                            is Boolean -> Expression.neq(Expression.get(it), value)
                            is Number -> Expression.neq(Expression.get(it), value)
                            else -> null
                        }
                    }
                }
                // Ordering comparisons accept only String and Number values, so a Boolean value
                // gives null.
                Predicate.Operator.LESS_THAN -> {
                    fieldName?.let {
                        when(val value = getValue(EngineMobile.tokenResolverImpl)) {
                            is String -> Expression.lt(Expression.get(it), value)
                            is Number -> Expression.lt(Expression.get(it), value)
                            else -> null
                        }
                    }
                }
                Predicate.Operator.GREATER_THAN -> {
                    fieldName?.let {
                        when(val value = getValue(EngineMobile.tokenResolverImpl)) {
                            is String -> Expression.gt(Expression.get(it), value)
                            is Number -> Expression.gt(Expression.get(it), value)
                            else -> null
                        }
                    }
                }
                Predicate.Operator.LESS_THAN_OR_EQUAL -> {
                    fieldName?.let {
                        when(val value = getValue(EngineMobile.tokenResolverImpl)) {
                            is String -> Expression.lte(Expression.get(it), value)
                            is Number -> Expression.lte(Expression.get(it), value)
                            else -> null
                        }
                    }
                }
                Predicate.Operator.GREATER_THAN_OR_EQUAL -> {
                    fieldName?.let {
                        when(val value = getValue(EngineMobile.tokenResolverImpl)) {
                            is String -> Expression.gte(Expression.get(it), value)
                            is Number -> Expression.gte(Expression.get(it), value)
                            else -> null
                        }
                    }
                }
                Predicate.Operator.IN -> throw NotImplementedError()
                Predicate.Operator.NOT -> throw NotImplementedError()
                Predicate.Operator.OR -> {
                    // Children are converted recursively, and any child that yields null is
                    // dropped. For example, three children where one lacks a fieldName give any
                    // over the other two.
                    predicates?.let { predicates ->
                        val resultsExps = predicates
                            .fold(arrayOf<Expression>()) { resultsExps, iteratedPredicate ->
                                convertPredicateToExpression(iteratedPredicate)?.let {
                                    resultsExps + it.toMapboxExpression()
                                } ?: resultsExps
                            }
                        // When no child survives, the result is null rather than an any with no
                        // operands.
                        if(resultsExps.isNotEmpty()) {
                            Expression.any(*resultsExps)
                        } else {
                            null
                        }
                    }
                }
                Predicate.Operator.AND -> {
                    // Same steps as OR but joined with all, so dropped children are simply absent
                    // from the conjunction.
                    predicates?.let { predicates ->
                        val resultsExps = predicates
                            .fold(arrayOf<Expression>()) { resultsExps, iteratedPredicate ->
                                convertPredicateToExpression(iteratedPredicate)?.let {
                                    resultsExps + it.toMapboxExpression()
                                } ?: resultsExps
                            }
                        if(resultsExps.isNotEmpty()) {
                            Expression.all(*resultsExps)
                        } else {
                            null
                        }
                    }
                }
                Predicate.Operator.CONTAINS -> throw NotImplementedError()
                // ALWAYS_TRUE reuses the shared constant, while ALWAYS_FALSE builds a new literal
                // on each call.
                Predicate.Operator.ALWAYS_TRUE -> DEFAULT_EXPRESSION_ALWAYS_TRUE
                Predicate.Operator.ALWAYS_FALSE -> Expression.literal(false)
                // A predicate with no operator converts to null.
                null -> null
            }
        }

        return convertToExpression(expression)
    }

    /**
     * No inputs are filtered here; all given expressions, even zero, go straight to
     * Expression.any, and the same holds for all below.
     */
    override fun any(vararg input: ExpressionFactory.Expression): ExpressionFactory.Expression {
        val expressions = retrieveMapboxExpressions(*input)
        val expression = Expression.any(*expressions)
        return ExpressionImpl(expression)
    }

    override fun all(vararg input: ExpressionFactory.Expression): ExpressionFactory.Expression {
        val expressions = retrieveMapboxExpressions(*input)
        val expression = Expression.all(*expressions)
        return ExpressionImpl(expression)
    }

    override fun alwaysTrue(): ExpressionFactory.Expression {
        return ExpressionImpl(DEFAULT_EXPRESSION_ALWAYS_TRUE)
    }
}
