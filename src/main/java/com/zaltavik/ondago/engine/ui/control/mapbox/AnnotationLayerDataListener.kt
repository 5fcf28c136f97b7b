/*
 * Connects an annotation layer to a Mapbox source and to the map style. Feature lists are
 * unwrapped into a GeoJSON feature collection and pushed to the source on the main thread. Style
 * additions and removals go through the map control once the style is available. Visibility
 * changes toggle the style layers whose ids match the annotation layer.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.raldelio.ondagocommon.ui.control.newmap.AnnotationLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlHelper
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer.NewMapControlLayerDataListener
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer.StyleHandledCallback
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source
import com.zaltavik.models.utils.executeOnMainThread

/**
 * Holds the Mapbox source being filled, the map control that owns the style, and the annotation
 * layer whose id prefixes the style layers this listener toggles.
 */
internal class AnnotationLayerDataListener constructor(private val source: Source, private val mapControl: MapboxMapControlImpl, private val annotationLayer: AnnotationLayer) : NewMapControlLayerDataListener {
    override fun handleData(data: List<GeoJSONFeature?>?) {
        // Only GeoJSON sources take data here; for any other source type the call does nothing.
        if (source is GeoJsonSource) {
            if (data != null) {
                val features = ArrayList<Feature?>()
                for (feature in data) {
                    // Every element must be an AnnotationFeature wrapping a Mapbox Feature. Any
                    // other element type, or a null element, fails this cast.
                    features.add((feature as AnnotationFeature).feature)
                }
                // The list is built on the calling thread; only the setGeoJson call is passed to
                // executeOnMainThread.
                executeOnMainThread {
                    source.setGeoJson(
                            FeatureCollection.fromFeatures(features))
                }
            } else {
                // Null data clears the layer by setting an empty collection instead of keeping the
                // old features.
                executeOnMainThread {
                    source.setGeoJson(
                            FeatureCollection.fromFeatures(ArrayList<Feature?>()))
                }
            }
        }
    }

    override fun handleStyles(addedStyles: List<NewMapControlStyle>?, removedStyles: List<NewMapControlStyle>?, callback: StyleHandledCallback?) {
        // Style changes wait for getMapStyle's callback, so they run against a loaded style.
        mapControl.getMapStyle { style ->
            if (removedStyles != null) {
                // Removals run before additions, so a style listed in both ends up registered.
                for (style in removedStyles) {
                    mapControl.unregisterStyle(style)
                }
            }
            if (addedStyles != null && addedStyles.size > 0) {
                if (callback != null) {
                    // With a callback, all styles are registered through the helper, and
                    // handleDone fires from its completion.
                    NewMapControlHelper.registerAllStyles(mapControl, addedStyles) { callback.handleDone() }
                } else {
                    // Without a callback, styles are registered one at a time with no completion
                    // callback.
                    for (style in addedStyles) {
                        mapControl.registerStyle(style, null)
                    }
                }
            } else {
                // A null or empty added list still calls handleDone, so a waiting caller is
                // answered even when nothing is registered.
                if (callback != null) {
                    callback.handleDone()
                }
            }
        }
    }

    override fun handleStyleNeededLayers(fillLayerNeeded: Boolean, strokePatternStrings: List<String>?) {

    }

    override fun handleVisibility(visible: Boolean) {
        mapControl.getMapStyle { style ->
            for (layer in style.layers) {
                // A style layer matches when its id starts with the annotation layer's id and that
                // annotation id contains one of the two marker suffixes. For example, with
                // annotation id "a_labelMarkers", the layers "a_labelMarkers" and
                // "a_labelMarkers_text" are toggled. With an annotation id lacking both suffixes,
                // no layer changes.
                if (layer.id.startsWith(annotationLayer.id) && (annotationLayer.id.contains("_labelMarkers") || annotationLayer.id.contains("_distanceMarkers"))) {
                    if (visible) {
                        layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    } else {
                        layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    }
                }
            }
        }
    }

    override fun invalidate() {
        if (source is CustomGeometrySource) {
            // Only custom geometry sources are invalidated; the world bounds make the whole source
            // invalid, not just the visible area.
            source.invalidateRegion(LatLngBounds.world())
        }
    }
}
