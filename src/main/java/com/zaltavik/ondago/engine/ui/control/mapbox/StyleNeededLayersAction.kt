/*
 * Adds, on demand, the extra layers a shape layer needs for fills and dashed strokes, all reading
 * the same source. Invoking it schedules work through executeOnMainThread, which fetches the
 * current style from the map control and adds only layers whose ids are not yet present, so
 * repeated calls do not duplicate them. Each new layer's id starts with the shape layer's id and
 * starts visible or hidden to match shapeLayer.isVisible, so ApplyShapeLayerVisibility can later
 * toggle them all by prefix.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.style.sources.Source
import com.zaltavik.models.utils.executeOnMainThread

internal class StyleNeededLayersAction(
    private val mapControl: MapboxMapControlImpl,
    private val fillLayerNeeded: Boolean,
    private val shapeLayer: ShapeLayer,
    private val source: Source,
    private val fillColorExpression: Expression,
    private val fillOpacityExpression: Expression,
    private val additionalPureLayoutProperties: Array<PropertyValue<*>>,
    private val scalableStrokeWidthLayer: LineLayer,
    private val strokePatternStrings: List<String>?,
    private val strokeWidthExpression: Expression,
    private val strokeColorExpression: Expression,
    private val scalableStrokeWidthExpression: Expression

) : (Style) -> Unit {
    override fun invoke(style: Style) {
        executeOnMainThread {
            mapControl.getMapStyle { mapStyle: Style ->
                if (fillLayerNeeded) {
                    // For shape id "roads" this gives "roads_fillColor"; looking up that id is
                    // what stops a second fill layer being added.
                    val fillLayerId = shapeLayer.id + "_fillColor"
                    val baseFillLayer = mapStyle.getLayer(fillLayerId) as? FillLayer
                    if (baseFillLayer == null) {
                        // Only features carrying a hasFillColor property are filled; color and
                        // opacity come from the supplied expressions, and the extra layout
                        // properties are spread in last.
                        val fillLayer = FillLayer(fillLayerId, source.id).withProperties(
                            PropertyFactory.fillColor(fillColorExpression),
                            PropertyFactory.fillOpacity(fillOpacityExpression),
                            PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                            *additionalPureLayoutProperties
                        ).withFilter(Expression.has("hasFillColor"))
                        // Positioned by reference to the scalable stroke layer's id rather than
                        // the shape layer's.
                        mapControl.addLayerBelow(fillLayer, scalableStrokeWidthLayer.id, mapStyle)
                    }
                }

                // One pair of line layers per distinct pattern string; a null list means no dashed
                // layers are created.
                strokePatternStrings?.forEach {
                    // Pattern "4_2" on shape "roads" gives "roads_4_2"; only this id is checked,
                    // and when it is missing both the plain and the scalable layer are added.
                    val strokeLayerId = shapeLayer.id + "_$it"
                    if (mapStyle.getLayer(strokeLayerId) == null) {
                        // The pattern string holds underscore-separated dash lengths
                        val strokePattern = it.split("_")
                            .map { component -> component.toFloat() }.toTypedArray()
                        // Drawn for features with this exact strokePattern value that lack
                        // hasScalableStrokeWidth, using the fixed stroke width expression, square
                        // caps and round joins.
                        val strokePatternLayer = LineLayer(strokeLayerId, source.id).withProperties(
                            PropertyFactory.lineWidth(
                                strokeWidthExpression
                            ),
                            PropertyFactory.lineColor(
                                strokeColorExpression
                            ),
                            PropertyFactory.lineCap(
                                Property.LINE_CAP_SQUARE
                            ),
                            PropertyFactory.lineDasharray(strokePattern),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                            *additionalPureLayoutProperties
                        ).withFilter(
                            Expression.all(
                                Expression.not(Expression.has("hasScalableStrokeWidth")),
                                Expression.has("hasStrokePattern"),
                                Expression.eq(Expression.get("strokePattern"), it)
                            )
                        )
                        // Both pattern layers are positioned by reference to the shape layer's own
                        // id.
                        mapControl.addLayerAbove(strokePatternLayer, shapeLayer.id, mapStyle)
                        // Twin of the layer above with the scalable width expression; its filter
                        // requires hasScalableStrokeWidth, so each feature with this pattern falls
                        // into exactly one of the two layers.
                        val scalableStrokePatternLayer = LineLayer(
                            strokeLayerId + "_scalableStrokeWidth",
                            source.id
                        ).withProperties(
                            PropertyFactory.lineWidth(
                                scalableStrokeWidthExpression
                            ),
                            PropertyFactory.lineColor(
                                strokeColorExpression
                            ),
                            PropertyFactory.lineCap(
                                Property.LINE_CAP_SQUARE
                            ),
                            PropertyFactory.lineDasharray(strokePattern),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                            *additionalPureLayoutProperties
                        ).withFilter(
                            Expression.all(
                                Expression.has("hasScalableStrokeWidth"),
                                Expression.has("hasStrokePattern"),
                                Expression.eq(Expression.get("strokePattern"), it)
                            )
                        )
                        mapControl.addLayerAbove(
                            scalableStrokePatternLayer,
                            shapeLayer.id,
                            mapStyle
                        )
                    }
                }
            }
        }
    }
}
