package com.zaltavik.shared.mobile.application.base.utils

import android.content.Context
import android.graphics.PointF

object DensityUtils {
    /**
     * This method converts a size in dp unit to pixel and puts it in a PointF.
     * @param widthInDP The size in dp for the width of the point
     * @param heightInDP The size in dp for the height of the point
     * @param context The context of the activity calling the method
     * @return PointF object containing the x and y coordinates
     */
    fun toSizeInPixel(widthInDP: Int, heightInDP: Int, context: Context): PointF {
        // xdpi and ydpi are the screen's physical pixels per inch on each axis, so width and
        // height can scale differently.
        val displayMetrics = context.resources.displayMetrics
        // 160 dpi is one pixel per dp. For example, xdpi 320 turns 10 dp into 20 px.
        val width = Math.round(widthInDP * (displayMetrics.xdpi / 160))
        val height = Math.round(heightInDP * (displayMetrics.ydpi / 160))
        return PointF(width.toFloat(), height.toFloat())
    }

    /**
     * This method converts a value in dp unit to pixel.
     * @param dp The value in dp to be converted
     * @param context The context of the activity calling the method
     * @return The value in pixel unit
     */
    fun toPixel(dp: Int, context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // Uses the densityDpi bucket rather than physical dpi, so it can differ slightly from
        // toSizeInPixel. For example, 480 turns 10 dp into 30 px.
        return Math.round(dp * (displayMetrics.densityDpi / 160f))
    }
}
