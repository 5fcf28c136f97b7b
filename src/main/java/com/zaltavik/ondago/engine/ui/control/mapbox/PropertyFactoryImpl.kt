/*
 * Turns a map from filter expressions to style tailors into Mapbox PropertyValue arrays for fill,
 * line and symbol layers. For each style attribute it collects, in the map's iteration order, a
 * condition followed by a value for every entry that sets that attribute, then folds those pairs
 * into one switch-case expression with a fixed default. A feature therefore takes the value of the
 * first matching condition, or the default when nothing matches. The finished arrays are wrapped
 * in PropertyImpl so they can pass through the engine-neutral PropertyFactory.Properties type. The
 * companion unwraps them again into plain Mapbox property arrays for layer creation.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LayoutPropertyValue
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.zaltavik.mapengine.factory.ExpressionFactory
import com.zaltavik.mapengine.factory.PropertyFactory
import com.zaltavik.mapengine.style.FillMapStyleTailor
import com.zaltavik.mapengine.style.LineMapStyleTailor
import com.zaltavik.mapengine.style.SymbolMapStyleTailor
import com.zaltavik.models.map.OSMZoom
import com.zaltavik.ondago.engine.ui.control.mapbox.ExpressionFactoryImpl.Companion.toMapboxExpression
import com.zaltavik.ondago.utils.toExpression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory as MapboxPropertyFactory

class PropertyFactoryImpl : PropertyFactory {
    override fun convertFillLayerProperties(
        expressionToStyleCompilation: Map<ExpressionFactory.Expression, FillMapStyleTailor>
    ): PropertyFactory.Properties {
        // Each array holds a flat sequence of alternating condition and value expressions, the
        // argument layout that switchCase expects.
        var fillColor = arrayOf<Expression>()
        var fillOpacity = arrayOf<Expression>()
        var fillOutlineColor = arrayOf<Expression>()

        // Entries are appended in map iteration order, so where two conditions both match a
        // feature, the earlier entry's value wins.
        expressionToStyleCompilation.forEach { (expression, style) ->
            val expressionImpl = expression.toMapboxExpression()

            // A tailor that leaves an attribute null adds no pair for it, and the default fills in
            // for features it matches.
            style.fillColor?.let { fillColor += arrayOf(expressionImpl, it.toExpression()) }
            style.fillOpacity?.let { opacity -> fillOpacity += arrayOf(expressionImpl, opacity.toExpression()) }
            style.fillOutlineColor?.let { fillOutlineColor += arrayOf(expressionImpl, it.toExpression()) }
        }

        var ret = arrayOf<PropertyValue<*>>()

        // Example: two entries with colors A and B give [c1, A, c2, B], which becomes
        // switchCase(c1, A, c2, B, default); if no entry sets fillColor, the default expression is
        // used directly.
        val retColor = breakDownInSwitchCaseIfNeeded(fillColor, FillMapStyleTailor.DEFAULT_FILL_COLOR.toExpression())
        // Fill opacity falls back to 1, fully opaque, when no condition matches.
        val retOpacity = breakDownInSwitchCaseIfNeeded(fillOpacity, 1.toExpression())
        val retOutlineColor =
            breakDownInSwitchCaseIfNeeded(fillOutlineColor, FillMapStyleTailor.DEFAULT_FILL_OUTLINE_COLOR.toExpression())

        ret += MapboxPropertyFactory.fillColor(retColor)
        ret += MapboxPropertyFactory.fillOpacity(retOpacity)
        ret += MapboxPropertyFactory.fillOutlineColor(retOutlineColor)

        return ret.toProperties()
    }

    override fun convertLineLayerProperties(
        expressionToStyleCompilation: Map<ExpressionFactory.Expression, LineMapStyleTailor>
    ): PropertyFactory.Properties {
        var lineColor = arrayOf<Expression>()
        var lineWidth = arrayOf<Expression>()
        var lineOpacity = arrayOf<Expression>()
        // Dash array is not conditional: it holds a single expression rather than condition/value
        // pairs.
        var lineDasharray: Expression? = null

        expressionToStyleCompilation.forEach { (expression, style) ->
            val expressionImpl = expression.toMapboxExpression()

            style.lineColor?.let { color -> lineColor += arrayOf(expressionImpl, color.toExpression()) }
            style.lineWidth?.let { width -> lineWidth += arrayOf(expressionImpl, width.toExpression()) }
            style.lineOpacity?.let { opacity -> lineOpacity += arrayOf(expressionImpl, opacity.toExpression()) }
            // The first entry in iteration order that sets a dash array wins for the whole layer;
            // later entries' dash arrays are ignored.
            if (lineDasharray == null) {
                style.lineDasharray?.let { dasharray ->
                    lineDasharray = dasharray.toExpression()
                }
            }
        }

        var ret = arrayOf<PropertyValue<*>>()

        val retColor = breakDownInSwitchCaseIfNeeded(lineColor, LineMapStyleTailor.DEFAULT_LINE_COLOR.toExpression())
        // Line width and line opacity both fall back to 1 when no entry sets them or no condition
        // matches.
        val retWidth = breakDownInSwitchCaseIfNeeded(lineWidth, 1.toExpression())
        val retOpacity = breakDownInSwitchCaseIfNeeded(lineOpacity, 1.toExpression())

        ret += MapboxPropertyFactory.lineColor(retColor)
        ret += MapboxPropertyFactory.lineWidth(retWidth)
        ret += MapboxPropertyFactory.lineOpacity(retOpacity)

        // Unlike the other line attributes, the dash array is emitted only when some entry set it,
        // so layers with no dashes get no dash property at all.
        lineDasharray?.let { ret += MapboxPropertyFactory.lineDasharray(it) }

        return ret.toProperties()
    }

    override fun convertSymbolLayerProperties(
        expressionToStyleCompilation: Map<ExpressionFactory.Expression, SymbolMapStyleTailor>
    ): PropertyFactory.Properties {
        var iconOpacity = arrayOf<Expression>()
        var iconColor = arrayOf<Expression>()
        var iconImage = arrayOf<Expression>()
        var iconOffset = arrayOf<Expression>()
        var textOffset = arrayOf<Expression>()
        var textJustify = arrayOf<Expression>()
        var textColor = arrayOf<Expression>()
        var textSize = arrayOf<Expression>()

        expressionToStyleCompilation.forEach { (expression, style) ->
            val expressionImpl = expression.toMapboxExpression()

            style.iconOpacity?.let { iconOpacity += arrayOf(expressionImpl, it.toExpression()) }
            style.iconColor?.let { iconColor += arrayOf(expressionImpl, it.toExpression()) }
            style.iconImage?.let { iconImage += arrayOf(expressionImpl, it.toExpression()) }
            style.iconOffset?.let { iconOffset += arrayOf(expressionImpl, it.toExpression()) }
            style.textOffset?.let { textOffset += arrayOf(expressionImpl, it.toExpression()) }
            style.textJustify?.let { textJustify += arrayOf(expressionImpl, it.toExpression()) }
            style.textColor?.let { textColor += arrayOf(expressionImpl, it.toExpression()) }
            style.textSize?.let { textSize += arrayOf(expressionImpl, it.toExpression()) }
        }

        val retOpacity = breakDownInSwitchCaseIfNeeded(iconOpacity, 1.toExpression())
        val retColor = breakDownInSwitchCaseIfNeeded(iconColor, SymbolMapStyleTailor.DEFAULT_ICON_COLOR.toExpression())
        val retImage = breakDownInSwitchCaseIfNeeded(iconImage, SymbolMapStyleTailor.DEFAULT_ICON_IMAGE.toExpression())
        val retOffset = breakDownInSwitchCaseIfNeeded(iconOffset, SymbolMapStyleTailor.DEFAULT_ICON_OFFSET.toExpression())
        val retTextOffset = breakDownInSwitchCaseIfNeeded(textOffset, SymbolMapStyleTailor.DEFAULT_TEXT_OFFSET.toExpression())
        val retTJustify =
            breakDownInSwitchCaseIfNeeded(
                textJustify,
                SymbolMapStyleTailor.DEFAULT_TEXT_JUSTIFY.toExpression()
            )
        val retTColor = breakDownInSwitchCaseIfNeeded(textColor, SymbolMapStyleTailor.DEFAULT_TEXT_COLOR.toExpression())
        // Text size falls back to 16 when no condition matches; every other symbol default comes
        // from SymbolMapStyleTailor.
        val retTSize = breakDownInSwitchCaseIfNeeded(textSize, 16.toExpression())

        var ret = arrayOf<PropertyValue<*>>()

        ret += MapboxPropertyFactory.iconOpacity(retOpacity)
        ret += MapboxPropertyFactory.iconColor(retColor)
        ret += MapboxPropertyFactory.iconImage(retImage)
        ret += MapboxPropertyFactory.iconOffset(retOffset)
        ret += MapboxPropertyFactory.textOffset(retTextOffset)
        ret += MapboxPropertyFactory.textJustify(retTJustify)
        ret += MapboxPropertyFactory.textColor(retTColor)
        ret += MapboxPropertyFactory.textSize(retTSize)

        return ret.toProperties()
    }

    // properties holds condition/value pairs; the default becomes the switch-case fallback.
    private fun breakDownInSwitchCaseIfNeeded(properties: Array<Expression>, default: Expression): Expression {
        // An empty pair list must return the default itself, since a switch case needs at least
        // one condition/value pair before its fallback.
        return if (properties.isEmpty()) {
            default
        } else {
            Expression.switchCase(
                *properties,
                default
            )
        }
    }

    override fun getAdditionalLayoutProperties(osmZoom: OSMZoom): PropertyFactory.Properties {
        var ret = arrayOf<PropertyValue<*>>()
        // Each zoom limit is emitted only when the range is not attached to that bound, so a range
        // attached at both ends yields an empty Properties.
        if (!osmZoom.isAttachedToLowerBound()) {
            ret += LayoutPropertyValue("minzoom", osmZoom.min)
        }
        if (!osmZoom.isAttachedToUpperBound()) {
            ret += LayoutPropertyValue("maxzoom", osmZoom.max)
        }
        return ret.toProperties()
    }

    /**
     * Concrete holder behind PropertyFactory.Properties; the array is stored as given without
     * copying.
     */
    class PropertyImpl(
        val properties: Array<PropertyValue<*>>
    ) : PropertyFactory.Properties() {
        override fun toString(): String {
            return properties.toString()
        }
    }

    companion object {
        /**
         * Concatenates the unwrapped arrays in argument order, so one layer can combine paint
         * properties with additional layout properties.
         */
        fun retrieveMapboxProperties(vararg input: PropertyFactory.Properties): Array<PropertyValue<*>> {
            var ret = arrayOf<PropertyValue<*>>()
            input.forEach { ret += it.toMapboxProperties() }
            return ret
        }

        fun PropertyFactory.Properties.toMapboxProperties(): Array<PropertyValue<*>> {
            // Only accepts Properties built by toProperties; any other subclass fails this cast
            // with a ClassCastException.
            return (this as PropertyImpl).properties
        }

        fun Array<PropertyValue<*>>.toProperties(): PropertyFactory.Properties {
            return PropertyImpl(this)
        }
    }
}
