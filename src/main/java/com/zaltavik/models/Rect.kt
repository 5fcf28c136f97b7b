package com.zaltavik.models

import com.zaltavik.models.gis.BBox
import com.zaltavik.models.graphics.Size
import com.zaltavik.models.map.Point

/**
 * Fields are ordered top, right, bottom, left, and y grows downward: Rect(0.0, 10.0, 5.0, 2.0) has
 * width 8 and height 5.
 */
data class Rect(
    var top: Double,
    var right: Double,
    var bottom: Double,
    var left: Double
) : BBox {

    /**
     * Width of the rectangle
     */
    val width: Double
        get() = this.right - this.left

    /**
     * Height of the rectangle
     */
    val height: Double
        get() = this.bottom - this.top

    /**
     * Get the intersection between two rectangles
     *
     * @param r Rectangle to compare
     * @return intersection between this rectangle and r
     */
    fun intersection(r: Rect): Rect {
        // Works in left/top plus width/height form. For create(0,0,10,10) and create(5,5,10,10)
        // the result is (5,5) with width 5 and height 5.
        val x1 = this.left
        val y1 = this.top
        var x2 = r.left
        var y2 = r.top

        val otherPossibleX1 = x1 + width
        val otherPossibleY1 = y1 + height
        val otherPossibleX2 = x2 + r.width
        val otherPossibleY2 = y2 + r.height

        val newX1 = if (x1 < x2) x2 else x1
        val newY1 = if (y1 < y2) y2 else y1
        val newwidth = (if (otherPossibleX1 > otherPossibleX2) otherPossibleX2 else otherPossibleX1) - newX1
        val newheight = (if (otherPossibleY1 > otherPossibleY2) otherPossibleY2 else otherPossibleY1) - newY1

        val x = newX1
        val y = newY1
        // Disjoint rectangles give a negative width or height here rather than an empty result.
        // Values below Int.MIN_VALUE are raised to it.
        val width = if (newwidth < Int.MIN_VALUE) Int.MIN_VALUE.toDouble() else newwidth
        val height = if (newheight < Int.MIN_VALUE) Int.MIN_VALUE.toDouble() else newheight

        return Rect.create(x, y, width, height)
    }

    /**
     * Test if two rectangles intersects
     *
     * @param r Rectangle to compare
     * @return test if both rectangles intersect
     */
    fun intersects(r: Rect): Boolean {
        // The comparisons are strict, so rectangles that only share an edge count as intersecting.
        return !(this.left > r.right
                || r.left > this.right
                || this.top > r.bottom
                || r.top > this.bottom)
    }

    /**
     * Get the union of two rectangles
     *
     * @param rect Rectangle to compare
     * @return union between this rectangle and rect
     */
    fun union(rect: Rect): Rect {
        val unionLeft = Math.min(this.left, rect.left)
        val unionTop = Math.min(this.top, rect.top)
        val unionRight = Math.max(this.right, rect.right)
        val unionBottom = Math.max(this.bottom, rect.bottom)
        // The constructor takes top, right, bottom, left, so the top (unionTop) goes first.
        return Rect(unionTop, unionRight, unionBottom, unionLeft)
    }

    /**
     * Test if a rectangle contains another
     *
     * @param r Rectangle to compare
     * @return test if rectangle fits inside this rectangle
     */
    fun contains(r: Rect): Boolean {
        return this.left <= r.left && this.right >= r.right && this.top <= r.top && this.bottom >= r.bottom
    }

    /**
     * Test if a point is inside the rectangle
     *
     * @param point Point to compare
     * @return test if point is inside of the rectangle
     */
    operator fun contains(point: Point): Boolean {
        return this.left <= point.x && this.right >= point.x && this.top <= point.y && this.bottom >= point.y
    }

    fun scale(zoomScale: Float): Rect {
        return Rect.create(
            this.left * zoomScale,
            this.top * zoomScale,
            (this.right - this.left) * zoomScale,
            (this.bottom - this.top) * zoomScale
        )
    }

    fun expand(size: Double): Rect {
        return Rect.create(
            this.left - size,
            this.top - size,
            this.right - this.left + 2 * size,
            this.bottom - this.top + 2 * size
        )
    }

    /**
     * minY maps to top and maxY to bottom, because y grows downward.
     */
    override fun minX(): Double = left

    override fun minY(): Double = top

    override fun maxX(): Double = right

    override fun maxY(): Double = bottom

    override fun setMinX(minX: Double) {
        left = minX
    }

    override fun setMinY(minY: Double) {
        top = minY
    }

    override fun setMaxX(maxX: Double) {
        right = maxX
    }

    override fun setMaxY(maxY: Double) {
        bottom = maxY
    }

    companion object {
        fun create(topLeft: Point, bottomRight: Point) =
            Rect(topLeft.y, bottomRight.x, bottomRight.y, topLeft.x)

        fun create(origin: Point, size: Size) =
            Rect(origin.y, origin.x + size.width, origin.y + size.height, origin.x)

        /**
         * The argument order is left, top, width, height, not the constructor's top, right,
         * bottom, left.
         */
        fun create(left: Double, top: Double, width: Double, height: Double) =
            Rect(top, left + width, top + height, left)

        /**
         * Takes min/max in x, y order and reorders them for the constructor.
         */
        fun asBBox(
            minX: Double, minY: Double, maxX: Double, maxY: Double
        ) = Rect(minY, maxX, maxY, minX)
    }
}
