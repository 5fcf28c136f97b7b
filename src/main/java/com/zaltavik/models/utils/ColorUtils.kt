package com.zaltavik.models.utils

import com.zaltavik.models.graphics.Color
import kotlin.math.sqrt

/**
 * Perceived brightness of a color, from 0 (black) to 255 (white), weighting red, green and blue
 * as the eye does.
 */
fun getBrightness(color: Color): Int {
    return sqrt(
        color.red * color.red * 0.241 +
                color.green * color.green * 0.691 +
                color.blue * color.blue * 0.068
    ).toInt()
}
