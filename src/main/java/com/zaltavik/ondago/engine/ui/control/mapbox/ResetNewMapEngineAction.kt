/*
 * Removes from the style every image whose name is listed in mapControl.imagesFromStyles.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style

internal class ResetNewMapEngineAction(private val mapControl: MapboxMapControlImpl) : (Style) -> Unit {
    override fun invoke(mapStyle: Style) {
        mapControl.imagesFromStyles.forEach {
            mapStyle.removeImage(it)
        }
    }
}
