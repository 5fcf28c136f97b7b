/*
 * Unregisters a style from a map Style: it removes the style's image on the main thread when the
 * style has an icon, and it always drops the style's cached origin offset from the control.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.mapbox.mapboxsdk.maps.Style
import com.zaltavik.models.utils.executeOnMainThread

internal class UnregisterStyleAction(private val style: NewMapControlStyle,private val impl: MapboxMapControlImpl): Function1<Style, Unit> {
    override operator fun invoke(mapStyle: Style) {
        if (style.icon != null) {
            executeOnMainThread {
                // The image is checked first so that a style with no image is skipped.
                if (mapStyle.getImage(style.id) != null) {
                    mapStyle.removeImage(style.id)
                }
            }
        }
        // drop the cached origin offset of the style
        impl.originOffsetsByStyleId.remove(style.id)
    }

}
