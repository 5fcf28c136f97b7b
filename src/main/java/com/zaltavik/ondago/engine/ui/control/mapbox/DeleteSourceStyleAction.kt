/*
 * Removes a source engine's Mapbox source by id, but only once the style is fully loaded;
 * otherwise it does nothing.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import com.zaltavik.mapengine.MapControl

internal class DeleteSourceStyleAction(private val sourceEngine: MapControl.SourceEngine) : (Style) -> Unit {
    override fun invoke(style: Style) {
        if (style.isFullyLoaded) {
            // Throws a ClassCastException unless the engine is a SourceEngineImpl.
            style.removeSource((sourceEngine as MapboxMapControlImpl.SourceEngineImpl<*>).source.id)
        }
    }
}
