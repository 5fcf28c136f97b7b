/*
 * Removes a layer engine's layer by id, but only once the style is fully loaded; otherwise it does
 * nothing.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import com.zaltavik.mapengine.MapControl

internal class DeleteLayerStyleAction(private val layerEngine: MapControl.LayerEngine) : (Style) -> Unit {
    override fun invoke(style: Style) {
        if (style.isFullyLoaded) {
            // Throws a ClassCastException unless the engine is a LayerEngineImpl.
            style.removeLayer((layerEngine as MapboxMapControlImpl.LayerEngineImpl<*>).id)
        }
    }
}
