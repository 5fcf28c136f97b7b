// Stand-in for korlibs.image.bitmap.Bitmap/Bitmap32 and Bitmap.resized (korim, not served here): bitmaps held
// as ARGB pixels (android.graphics.Color layout), resized with a scale mode and anchor.
package korlibs.image.bitmap

import korlibs.math.geom.Anchor
import korlibs.math.geom.ScaleMode
import kotlin.math.floor

abstract class Bitmap(val width: Int, val height: Int) {
    /** Name the image is registered under (e.g. the file name without its extension). */
    var bitmapName: String? = null

    abstract fun getArgb(x: Int, y: Int): Int

    open fun toBMP32(): Bitmap32 {
        val out = Bitmap32(width, height)
        for (y in 0 until height) for (x in 0 until width) out.setArgb(x, y, getArgb(x, y))
        return out
    }
}

class Bitmap32(width: Int, height: Int, val ints: IntArray = IntArray(width * height)) : Bitmap(width, height) {
    init {
        require(ints.size >= width * height) { "ints.size=${ints.size} < $width*$height" }
    }

    override fun getArgb(x: Int, y: Int): Int = ints[y * width + x]

    fun setArgb(x: Int, y: Int, argb: Int) {
        ints[y * width + x] = argb
    }

    override fun toBMP32(): Bitmap32 = this

    override fun toString(): String = "Bitmap32($width, $height)"
}

/**
 * Returns a new [width]x[height] bitmap holding this one scaled with [scale] and placed at [anchor]
 * (nearest-neighbour sampling). With [clear], the area the image does not cover is transparent.
 */
fun Bitmap.resized(width: Int, height: Int, scale: ScaleMode, anchor: Anchor, clear: Boolean = true): Bitmap {
    val src = this.toBMP32()
    val out = Bitmap32(width, height)
    if (!clear) {
        for (y in 0 until minOf(height, src.height)) for (x in 0 until minOf(width, src.width)) out.setArgb(x, y, src.getArgb(x, y))
    }
    if (width <= 0 || height <= 0 || src.width <= 0 || src.height <= 0) return out
    val (drawW, drawH) = scale(src.width.toDouble(), src.height.toDouble(), width.toDouble(), height.toDouble())
    if (drawW <= 0.0 || drawH <= 0.0) return out
    val left = (width - drawW) * anchor.sx
    val top = (height - drawH) * anchor.sy
    val ratioX = src.width / drawW
    val ratioY = src.height / drawH
    for (y in 0 until height) {
        val sy = floor((y + 0.5 - top) * ratioY).toInt()
        if (sy < 0 || sy >= src.height) continue
        for (x in 0 until width) {
            val sx = floor((x + 0.5 - left) * ratioX).toInt()
            if (sx < 0 || sx >= src.width) continue
            out.setArgb(x, y, src.getArgb(sx, sy))
        }
    }
    return out
}
