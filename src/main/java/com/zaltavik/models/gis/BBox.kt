/*
 * Declares min and max X and Y bounds, each read and set separately.
 */
package com.zaltavik.models.gis

interface BBox {

    fun maxX(): Double

    fun maxY(): Double

    fun minX(): Double

    fun minY(): Double

    fun setMaxX(maxX: Double)

    fun setMaxY(maxY: Double)

    fun setMinX(minX: Double)

    fun setMinY(minY: Double)
}
