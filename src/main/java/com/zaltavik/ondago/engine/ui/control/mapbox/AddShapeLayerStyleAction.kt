/*
 * Builds the Mapbox layers that draw one shape layer on a loaded style, then connects the shape
 * layer's data listener so later events update them. On invoke it converts the shape layer's
 * stroke, fill and label expressions, gets or creates a source, and creates a trail symbol layer,
 * two line layers split by feature flags and an optional label layer, all reading that one source.
 * The listener keeps the source, the expressions and the scalable layer, so later data, style and
 * visibility events can run as further style actions through getMapStyle or on the main thread.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression.all
import com.mapbox.mapboxsdk.style.expressions.Expression.has
import com.mapbox.mapboxsdk.style.expressions.Expression.not
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.zaltavik.models.utils.executeOnMainThread

internal class AddShapeLayerStyleAction(private val shapeLayer: ShapeLayer, private val mapControl: MapboxMapControlImpl) : (Style) -> Unit {

    override fun invoke(style: Style) {
        // Each `!!` throws a NullPointerException if projectionProxy is null at this point. Stroke
        // width and colour are each built twice: false gives the values for the plain line layer,
        // true gives those for the scalable layer. The fill expressions at 28 and 29 are not used
        // by any layer created here; they are only passed on to StyleNeededLayersAction from
        // handleStyleNeededLayers.
        val strokeWidthExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.getStrokeWidthExpression(false, mapControl.projectionProxy!!))
        val scalableStrokeWidthExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.getStrokeWidthExpression(true, mapControl.projectionProxy!!))
        val strokeColorExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.getStrokeColorExpression(false, mapControl.projectionProxy!!))
        val scalableStrokeColorExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.getStrokeColorExpression(true, mapControl.projectionProxy!!))
        val fillColorExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.getFillColorExpression(mapControl.projectionProxy))
        val fillOpacityExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.getFillOpacityExpression(mapControl.projectionProxy))

        val labelExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.labelExpression)
        val labelColorExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.labelColorExpression)
        val labelTextSizeExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.labelTextSizeExpression)
        val labelTextOutlineColorExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.labelTextOutlineColor)
        val labelTextOutlineWidthExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.labelTextOutlineWidth)
        val textAnchorExpression = MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.textAnchor)

        // The same extra layout properties are spread into both line layers and the label layer,
        // but not into the trail symbol layer.
        val additionalPureLayoutProperties = mapControl.getAdditionalPureLayoutPropertiesFromMapControlLayer(shapeLayer)

        // Every layer below references source.id, and the listener keeps this same source object
        // for its invalidate and handleData calls.
        val source = mapControl.getOrCreateSource(shapeLayer.dataStream, style, shapeLayer)

        // Places the icon chosen by symbolStyleExpression repeatedly along each line geometry.
        // Visibility here comes from isVisible at creation time; later changes arrive through
        // handleVisibility.
        val trailStyledLayer = SymbolLayer(shapeLayer.id + "_trailSymbol", source.id)
                .withProperties(
                        PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                        PropertyFactory.iconImage(MapboxExpressionBuilder.toMapBoxExpression(shapeLayer.symbolStyleExpression)),
                        PropertyFactory.symbolSpacing(0.5f),
                        PropertyFactory.iconAllowOverlap(false),
                        PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                        PropertyFactory.iconSize(1.2f)
                )

        // Features flagged with a scalable stroke width or a stroke pattern are drawn by other layers
        val strokeWidthLayer = LineLayer(shapeLayer.id, source.id)
                .withProperties(
                        PropertyFactory.lineWidth(strokeWidthExpression),
                        PropertyFactory.lineColor(strokeColorExpression),
                        PropertyFactory.lineCap(Property.LINE_CAP_SQUARE),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                        PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                        *additionalPureLayoutProperties
                )
                .withFilter(all(not(has("hasScalableStrokeWidth")), not(has("hasStrokePattern"))))

        // The filter takes only features that have hasScalableStrokeWidth and lack
        // hasStrokePattern. Together with the base layer's filter, each feature without
        // hasStrokePattern is drawn by exactly one of the two line layers, and a feature with
        // hasStrokePattern is drawn by neither. This layer object is also handed to
        // StyleNeededLayersAction.
        val scalableStrokeWidthLayer = LineLayer(shapeLayer.id + "_scalableStrokeWidth", source.id)
                .withProperties(
                        PropertyFactory.lineWidth(scalableStrokeWidthExpression),
                        PropertyFactory.lineColor(scalableStrokeColorExpression),
                        PropertyFactory.lineCap(Property.LINE_CAP_SQUARE),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                        PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                        *additionalPureLayoutProperties
                )
                .withFilter(all(has("hasScalableStrokeWidth"), not(has("hasStrokePattern"))))

        // Built only if isLabelVisible is true when this runs. It has no filter, so it can label
        // any feature of the source. A null result makes both add branches below skip it.
        val labelLayer: SymbolLayer? = if (shapeLayer.isLabelVisible) {
            SymbolLayer(shapeLayer.id + "_label", source.id)
                    .withProperties(
                            PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
                            PropertyFactory.textField(labelExpression),
                            PropertyFactory.textColor(labelColorExpression),
                            PropertyFactory.textSize(labelTextSizeExpression),
                            PropertyFactory.textHaloColor(labelTextOutlineColorExpression),
                            PropertyFactory.textHaloWidth(labelTextOutlineWidthExpression),
                            PropertyFactory.textAnchor(textAnchorExpression),
                            PropertyFactory.visibility(if (shapeLayer.isVisible) Property.VISIBLE else Property.NONE),
                            *additionalPureLayoutProperties
                    )
        } else {
            null
        }

        // Both branches add the layers in the same order: trail symbols, scalable lines, base
        // lines, then labels when present. The reference layer id is read again on each call
        // rather than being kept in a local.
        if (mapControl.mapboxReferenceLayerId != null) {
            mapControl.addLayerBelow(trailStyledLayer, mapControl.mapboxReferenceLayerId!!, style)
            mapControl.addLayerBelow(scalableStrokeWidthLayer, mapControl.mapboxReferenceLayerId!!, style)
            mapControl.addLayerBelow(strokeWidthLayer, mapControl.mapboxReferenceLayerId!!, style)
            if (labelLayer != null) mapControl.addLayerBelow(labelLayer, mapControl.mapboxReferenceLayerId!!, style)
        } else {
            mapControl.addLayer(trailStyledLayer, style)
            mapControl.addLayer(scalableStrokeWidthLayer, style)
            mapControl.addLayer(strokeWidthLayer, style)
            if (labelLayer != null) mapControl.addLayer(labelLayer, style)
        }

        // From here on, the shape layer reports its changes through this listener, which reuses
        // the objects built above instead of creating new layers.
        shapeLayer.setDataListener(object : NewMapControlLayer.NewMapControlLayerDataListener {
            override fun invalidate() {
                // Only a CustomGeometrySource acts on invalidate. Invalidating
                // LatLngBounds.world() marks every region stale, so all of its geometry is
                // requested again. A GeoJsonSource ignores this call and receives its features
                // through handleData.
                if (source is CustomGeometrySource) {
                    source.invalidateRegion(LatLngBounds.world())
                }
            }

            // Runs StyleNeededLayersAction on the map style with the captured source, expressions,
            // layout properties and scalable layer, so the layers it adds match the ones built
            // here.
            override fun handleStyleNeededLayers(fillLayerNeeded: Boolean, strokePatternStrings: List<String>) {
                mapControl.getMapStyle { StyleNeededLayersAction(mapControl, fillLayerNeeded, shapeLayer, source, fillColorExpression, fillOpacityExpression, additionalPureLayoutProperties, scalableStrokeWidthLayer, strokePatternStrings, strokeWidthExpression, strokeColorExpression, scalableStrokeWidthExpression).invoke(it) }
            }

            override fun handleStyles(addedStyles: List<NewMapControlStyle>, removedStyles: List<NewMapControlStyle>, callback: NewMapControlLayer.StyleHandledCallback?) {
                mapControl.getMapStyle { ApplyStyles(addedStyles, callback, removedStyles, mapControl).invoke(it) }
            }

            // Acts only on a GeoJsonSource. Each element is cast to ShapeFeature, so any other
            // GeoJSONFeature type throws a ClassCastException. The mapping runs on the calling
            // thread, while the source is updated on the main thread. Null clears the source, and
            // an empty list sets zero features.
            override fun handleData(data: List<GeoJSONFeature>?) {
                if (source is GeoJsonSource) {
                    if (data != null) {
                        val features = data.map { (it as ShapeFeature).feature }
                        executeOnMainThread { SetGeoJsonFeatures(source, features).invoke(this) }
                    } else {
                        executeOnMainThread { ClearGeoJsonFeatures(source).invoke(this) }
                    }
                }
            }

            // Applies the change through ApplyShapeLayerVisibility on the map style, not by
            // changing the captured layer objects directly.
            override fun handleVisibility(visible: Boolean) {
                mapControl.getMapStyle { ApplyShapeLayerVisibility(shapeLayer, visible).invoke(it) }
            }
        })
    }
}
