package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style

/**
 * Runs after a style loads. It enables the location component, moves the marker layer above the
 * location layer, and marks loading done. Then it either applies a queued style that differs from
 * the current one, or reports the full load to the ready callback.
 */
internal class StyleLoadedHandler(private val mapControl: MapboxMapControlImpl) : (Style) -> Unit {
    override fun invoke(style: Style) {
        mapControl.enableLocationComponent(style)
        mapControl.putMarkerLayerOnTopOfLocationLayer()
        mapControl.didFinishLoadingStyle = true
        if (mapControl.pendingStyle != null) {
            if (mapControl.currentStyle != mapControl.pendingStyle) {
                val newStyle = mapControl.pendingStyle
                // The pending style is cleared before implementStyle, so the next load does not
                // apply it again.
                mapControl.pendingStyle = null
                mapControl.implementStyle(newStyle!!)
            } else {
                mapControl.pendingStyle = null
                mapControl.readyCallback?.onStyleFullyloaded()
            }
        } else {
            mapControl.readyCallback?.onStyleFullyloaded()
        }
    }
}
