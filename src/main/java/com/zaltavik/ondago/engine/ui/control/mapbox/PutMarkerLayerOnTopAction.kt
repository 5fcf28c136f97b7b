package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Layer

internal object PutMarkerLayerOnTopAction : (Style) -> Unit {
    override fun invoke(newStyle: Style) {
        val mapLayers = newStyle.layers
        var markerLayer: Layer? = null
        // Scanning from the top down stops at the topmost matching layer.
        for (i in mapLayers.indices.reversed()) {
            val layer = mapLayers[i]
            if (layer.id == "com.mapbox.annotations.points") {
                markerLayer = layer

                if (i != mapLayers.size - 1) { // If not on top already, we want to put it on top
                    newStyle.removeLayer(markerLayer)
                } else {
                    // Already topmost, so the remove and re-add are skipped.
                    markerLayer = null // If on top, no need to do anything
                }
                break
            }
        }

        // Re-adding without a position places the layer above all others.
        markerLayer?.let {
            newStyle.addLayer(it)
        }
    }
}
