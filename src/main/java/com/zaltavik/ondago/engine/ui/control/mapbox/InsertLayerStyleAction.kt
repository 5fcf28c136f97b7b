/*
 * Adds the layer held by a LayerEngine to the style, above or below the reference layer id when
 * one is given, otherwise through a plain addLayer.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import com.zaltavik.mapengine.MapControl

internal class InsertLayerStyleAction(private val newLayerEngine: MapControl.LayerEngine, private val referenceLayer: String?, private val above: Boolean) : (Style) -> Unit {
    override fun invoke(mapStyle: Style) {
        // Throws ClassCastException if the engine is not a LayerEngineImpl.
        val newLayer = (newLayerEngine as MapboxMapControlImpl.LayerEngineImpl<*>).layer
        if (referenceLayer != null) {
            if (above) {
                mapStyle.addLayerAbove(newLayer, referenceLayer)
            } else {
                mapStyle.addLayerBelow(newLayer, referenceLayer)
            }
        } else {
            mapStyle.addLayer(newLayer)
        }
    }
}
