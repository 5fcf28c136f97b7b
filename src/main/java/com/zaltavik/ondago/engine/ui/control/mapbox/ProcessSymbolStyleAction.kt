/*
 * Converts a korlibs bitmap to an Android bitmap and adds it as a style image under its
 * bitmapName; a null name throws.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.maps.Style
import korlibs.image.bitmap.Bitmap
import korlibs.image.format.toAndroidBitmap

internal class ProcessSymbolStyleAction(private val image: Bitmap) : (Style) -> Unit {
    override fun invoke(mapStyle: Style) {
        mapStyle.addImage(image.bitmapName!!, image.toAndroidBitmap())
    }
}
