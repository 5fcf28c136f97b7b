/*
 * Converts the app's MapExpression tree into Mapbox style Expressions by recursive descent.
 * Constants become literals, key paths become property lookups, and zoom becomes the zoom
 * expression. Step and interpolate nodes convert their input, default and stops recursively, with
 * each stop going through convertStop. Any other node type falls back to a literal 0.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.expression.MapExpression
import com.mapbox.mapboxsdk.style.expressions.Expression

class MapboxExpressionBuilder {

    companion object {

        fun toMapBoxExpression(expression: MapExpression): Expression {
            return when(expression) {
                is MapExpression.ForConstantValueExpression -> Expression.literal(expression.value)
                is MapExpression.ForKeyPathExpression -> Expression.get(expression.keyPath)
                is MapExpression.Step -> {
                    val input = toMapBoxExpression(expression.input)
                    val default = toMapBoxExpression(expression.defaultValue)
                    val stops = expression.stops.map { convertStop(it) }
                    // Stops are spread as varargs in list order; the converted default is used for
                    // inputs below the first stop.
                    Expression.step(input, default, *stops.toTypedArray())
                }
                is MapExpression.Zoom -> Expression.zoom()
                is MapExpression.Interpolate -> {
                    val input = toMapBoxExpression(expression.input)
                    val stops = expression.stops.map { convertStop(it) }
                    // Interpolation is always linear, whatever the source node; no default value
                    // is passed.
                    Expression.interpolate(
                        Expression.linear(),
                        input,
                        *(stops.toTypedArray())
                    )
                }
                else -> Expression.literal(0)
            }
        }

        /**
         * The stop key is passed through unchanged; only its value is converted, so stop outputs
         * can themselves be nested expressions.
         */
        private fun convertStop(stop: MapExpression.Stop): Expression.Stop {
            val stopExpression = toMapBoxExpression(stop.value)
            return Expression.stop(stop.stop, stopExpression)
        }

    }
}
