/*
 * Bitmap helpers on korlibs. Resizing first adapts the requested Size to the bitmap's own
 * proportions via getNewSizeToProportionIfNeeded, then divides by scaleFactor and keeps the bitmap
 * name on the copy.
 */
package com.zaltavik.models.utils

import com.zaltavik.models.graphics.Size

import korlibs.image.bitmap.Bitmap
import korlibs.image.bitmap.resized
import korlibs.math.geom.Anchor
import korlibs.math.geom.ScaleMode

fun Bitmap.getSize(): Size = Size(width.toDouble(), height.toDouble())

fun Bitmap.resized(size: Size, scaleFactor: Float, scale: ScaleMode = ScaleMode.COVER, anchor: Anchor = Anchor.CENTER, clear: Boolean = true): Bitmap {
    val newSizeToPreserveProportion = getSize().getNewSizeToProportionIfNeeded(size)
    // A scaleFactor of 2 halves both sides; toInt below truncates fractions.
    val maybeResized = newSizeToPreserveProportion / scaleFactor
    return this.resized(maybeResized.width.toInt(), maybeResized.height.toInt(), scale, anchor, clear).also { copy ->
        copy.bitmapName = this.bitmapName
    }
}
