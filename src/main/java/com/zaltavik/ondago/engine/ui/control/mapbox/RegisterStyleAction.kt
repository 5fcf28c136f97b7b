/*
 * Asks mapControl for the map style and, once it is supplied, passes it to
 * RegisterStyleImageAction, which adds the resized bitmap under the style's id.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.graphics.Bitmap
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle

internal class RegisterStyleAction(private val mapControl: MapboxMapControlImpl, private val resizedBitmap: Bitmap?, private val style: NewMapControlStyle) {
    fun run() {
        mapControl.getMapStyle { RegisterStyleImageAction(resizedBitmap, style).invoke(it) }
    }
}
