/*
 * Adds the resized bitmap to the map style, using the NewMapControlStyle's id as the image name;
 * when the bitmap is null, the style is left unchanged.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.graphics.Bitmap
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.mapbox.mapboxsdk.maps.Style

internal class RegisterStyleImageAction(private val resizedBitmap: Bitmap?, private val style: NewMapControlStyle) : (Style) -> Unit {
    override fun invoke(mapStyle: Style) {
        resizedBitmap?.let {
            mapStyle.addImage(style.id, it)
        }
    }
}
