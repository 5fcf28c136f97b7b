/*
 * Declares conversions that turn a map of expression-to-tailor entries into Properties, with one
 * method each for fill, line and symbol layers, plus a method for extra layout properties chosen
 * by zoom. Every Properties result must define its own string form.
 */
package com.zaltavik.mapengine.factory

import com.zaltavik.mapengine.style.FillMapStyleTailor
import com.zaltavik.mapengine.style.LineMapStyleTailor
import com.zaltavik.mapengine.style.SymbolMapStyleTailor
import com.zaltavik.models.map.OSMZoom

interface PropertyFactory {
    fun convertFillLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, FillMapStyleTailor>): Properties
    fun convertLineLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, LineMapStyleTailor>): Properties
    fun convertSymbolLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, SymbolMapStyleTailor>): Properties
    fun getAdditionalLayoutProperties(osmZoom: OSMZoom): Properties

    abstract class Properties {
        abstract override fun toString(): String
    }
}
