/*
 * Removes the layer with the given id from the map style.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style

internal class RemoveLayerAction(private val id: String) : (Style) -> Unit {
    override fun invoke(style: Style) {
        style.removeLayer(id)
    }
}
