package com.zaltavik.shared.mobile.system

import android.content.res.Resources
import android.graphics.Point

/**
 * Size of the device screen in pixels (width in x, height in y).
 */
fun getScreenSize(): Point {
    val displayMetrics = Resources.getSystem().displayMetrics
    return Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
}

/**
 * Image resolution key matching the screen density: "1x", "2x" or "3x".
 */
fun getDeviceImageResolution(): String {
    val density = Resources.getSystem().displayMetrics.density
    return when {
        density < 1.5f -> "1x"
        density < 2.5f -> "2x"
        else -> "3x"
    }
}

/**
 * Converts a length in density-independent pixels to pixels, rounded to the nearest pixel.
 */
fun convertDPIToPixels(dpi: Int): Int {
    return Math.round(dpi * Resources.getSystem().displayMetrics.density)
}
