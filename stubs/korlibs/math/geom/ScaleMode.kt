// Stand-in for korlibs.math.geom.ScaleMode (korma, not served here): how a content size is scaled into a
// container size.
package korlibs.math.geom

import kotlin.math.max

class ScaleMode(val name: String, private val transform: (itemWidth: Double, itemHeight: Double, containerWidth: Double, containerHeight: Double) -> Pair<Double, Double>) {
    /** Returns the size (width, height) the item takes once scaled into the container. */
    operator fun invoke(itemWidth: Double, itemHeight: Double, containerWidth: Double, containerHeight: Double): Pair<Double, Double> =
        transform(itemWidth, itemHeight, containerWidth, containerHeight)

    override fun toString(): String = "ScaleMode($name)"

    companion object {
        /** Keeps the aspect ratio and fills the whole container; the overflow is cut. */
        val COVER: ScaleMode = ScaleMode("COVER") { iw, ih, cw, ch ->
            val scale = max(cw / iw, ch / ih)
            Pair(iw * scale, ih * scale)
        }
    }
}
