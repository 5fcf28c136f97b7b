/*
 * Numeric helpers shared by the utils: barycentric conversion for a triangle, rounding, secant, a
 * range test that accepts bounds in either order, and the degree/radian conversion used by
 * GPSUtils.
 */
package com.zaltavik.models.utils

import com.zaltavik.models.Rect
import com.zaltavik.models.map.Point
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round

fun cartesianToBarycentric(t1: Point, t2: Point, t3: Point, point: Point): DoubleArray {
    // Zero for a degenerate triangle with collinear corners, which makes the weights infinite or
    // NaN. Example: corners (0,0), (1,0), (0,1) give 1, and the point (0,0) maps to weights 1, 0,
    // 0.
    val l1Denominator = (t2.y - t3.y) * (t1.x - t3.x) + (t3.x - t2.x) * (t1.y - t3.y)

    val l1Numerator = (t2.y - t3.y) * (point.x - t3.x) + (t3.x - t2.x) * (point.y - t3.y)
    val l1 = l1Numerator / l1Denominator

    val l2Numerator = (t3.y - t1.y) * (point.x - t3.x) + (t1.x - t3.x) * (point.y - t3.y)
    val l2 = l2Numerator / l1Denominator

    // Weights sum to 1, so the third needs no separate formula.
    val l3 = 1.0 - l1 - l2
    return doubleArrayOf(l1, l2, l3)
}

fun barycentricToCartesian(
    barycentricCoordinate: DoubleArray,
    t1: Point,
    t2: Point,
    t3: Point
): Point {
    val l1 = barycentricCoordinate[0]
    val l2 = barycentricCoordinate[1]
    val l3 = barycentricCoordinate[2]

    // Inverse of cartesianToBarycentric when the weights sum to 1.
    val x = l1 * t1.x + l2 * t2.x + l3 * t3.x
    val y = l1 * t1.y + l2 * t2.y + l3 * t3.y
    return Point(x, y)
}

fun roundToDecimal(value: Double, decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    // kotlin.math.round rounds ties to even, so roundToDecimal(0.125, 2) gives 0.12.
    return round(value * factor) / factor
}

fun sec(number: Double): Double {
    return 1 / cos(number)
}

fun roundRect(rect: Rect): Rect {
    return Rect(
        top = round(rect.top),
        right = round(rect.right),
        bottom = round(rect.bottom),
        left = round(rect.left)
    )
}

fun contains(value: Double, min: Double, max: Double): Boolean {
    // Inclusive at both ends, so contains(5.0, 10.0, 0.0) is true.
    return min <= value && value <= max || max <= value && value <= min
}

fun toDegrees(rad: Double): Double {
    return rad * 180 / PI
}

fun toRadians(deg: Double): Double {
    return deg * PI / 180
}
