/*
 * Declares how predicates, and all/any combinations of expressions, become engine expressions,
 * each of which must supply its own string form.
 */
package com.zaltavik.mapengine.factory

import com.zaltavik.models.Predicate

interface ExpressionFactory {
    fun all(vararg input: Expression): Expression
    fun alwaysTrue(): Expression
    fun any(vararg input: Expression): Expression
    fun convertPredicateToExpression(predicate: Predicate?): Expression?

    abstract class Expression {
        abstract override fun toString(): String
    }
}
