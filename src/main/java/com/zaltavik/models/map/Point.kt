package com.zaltavik.models.map

/**
 * Struct storing an x and a y coordinate.
 */
data class Point(
    var x: Double,
    var y: Double
) {
    /**
     * The coordinates as [x, y].
     */
    fun toArray(): Array<Number> = arrayOf(x, y)
}
