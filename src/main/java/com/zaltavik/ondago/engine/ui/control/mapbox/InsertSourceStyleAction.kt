/*
 * Adds the engine's source to the style, or throws if the style already holds a source with the
 * same id, so each source id can be added once per style.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import com.zaltavik.mapengine.MapControl

internal class InsertSourceStyleAction(private val newSourceEngine: MapControl.SourceEngine, private val mapControl: MapboxMapControlImpl) : (Style) -> Unit {
    override fun invoke(newStyle: Style) {
        val newSource = (newSourceEngine as MapboxMapControlImpl.SourceEngineImpl<*>).source
        if (newStyle.getSource(newSource.id) == null) {
            newStyle.addSource(newSource)
        } else {
            throw Exception("A source is trying to be added but one already exist.")
        }
    }
}
