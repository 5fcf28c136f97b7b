/*
 * Renders a right-pointing arrow, a horizontal shaft whose right end meets two strokes forming a
 * tip, into a new bitmap, and separately fits one rectangle into another by a chosen resizing
 * mode. imageOfRightArrow allocates the bitmap and hands drawRightArrow a frame at the origin;
 * drawRightArrow refills one shared Paint and set of Path and RectF objects held in a nested
 * object instead of allocating its own.
 */
package com.zaltavik.shared.mobile.application.base

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.floor

object Ondago_UIStyleKit {
        var defautIOSButtonColor = Color.argb(255, 0, 122, 255)

        //// Resizing Behavior
        enum class ResizingBehavior {
            AspectFit,  // The content is proportionally resized to fit into the target rectangle.
            AspectFill,  // The content is proportionally resized to completely fill the target rectangle.
            Stretch,  // The content is stretched to match the entire target rectangle.
            Center  // The content is centered in the target rectangle, but it is NOT resized.
        }

        // Shared drawing objects reused by drawRightArrow
        private object CacheForRightArrow {
            val paint = Paint()

            val group = RectF()
            val bezierRect = RectF()
            val bezierPath = Path()
            val bezier2Rect = RectF()
            val bezier2Path = Path()
        }

        /// Draws a right-pointing arrow into the given frame
        private fun drawRightArrow(canvas: Canvas, targetFrame: RectF, arrowColor: Int, style_strokeWidth: Float) {
            // The arrow lives in an inset group, 4.45 in from the frame's left, 7.5 from its top,
            // 6.5 from its right and 9.5 from its bottom; a 30x30 frame gives (4.45, 7.5, 23.5,
            // 20.5), 19.05 wide and 13 high, used in the examples below.
            val cachePaint = CacheForRightArrow.paint

            //// Group
            CacheForRightArrow.group.set(4.45f + targetFrame.left,
                    7.5f + targetFrame.top,
                    -6.5f + targetFrame.right,
                    -9.5f + targetFrame.bottom)

            //// Bezier Drawing
            CacheForRightArrow.bezierRect.set(CacheForRightArrow.group.left,
                    CacheForRightArrow.group.top + floor(CacheForRightArrow.group.height() * 0.49996f + 0.0f) + 0.5f,
                    CacheForRightArrow.group.left + floor(0.45f + CacheForRightArrow.group.width()) + 0.05f,
                    CacheForRightArrow.group.top + floor(CacheForRightArrow.group.height() * 0.5f) + 0.5f)

            // Reset so segments from the previous call don't pile up on the shared Path.
            CacheForRightArrow.bezierPath.reset()

            // Shaft: the start, both control points and the end all sit at half the group height,
            // so the cubic is a straight horizontal line; in the example it runs from about (4.54,
            // 14) to (23.5, 14).
            var desiredX = 0.00455f * CacheForRightArrow.group.width()
            var desiredY = 0.5f * CacheForRightArrow.group.height()
            CacheForRightArrow.bezierPath.moveTo(desiredX + CacheForRightArrow.group.left, desiredY + CacheForRightArrow.group.top);

            var cX = -0.0784f * CacheForRightArrow.group.width()
            var cY = 0.5f * CacheForRightArrow.group.height()

            desiredX = 1.0f * CacheForRightArrow.group.width()
            desiredY = 0.5f * CacheForRightArrow.group.height()
            CacheForRightArrow.bezierPath.cubicTo(cX + CacheForRightArrow.group.left, cY + CacheForRightArrow.group.top,
                    desiredX + CacheForRightArrow.group.left, desiredY + CacheForRightArrow.group.top,
                    desiredX + CacheForRightArrow.group.left, desiredY + CacheForRightArrow.group.top)

            // Paint is reset and rebuilt before each stroke so no earlier settings leak in.
            cachePaint.reset()
            cachePaint.setFlags(Paint.ANTI_ALIAS_FLAG)
            cachePaint.setStrokeWidth(style_strokeWidth)
            cachePaint.strokeMiter = 10f

            canvas.save()
            cachePaint.style = Paint.Style.STROKE
            cachePaint.color = arrowColor
            canvas.drawPath(CacheForRightArrow.bezierPath, cachePaint)
            canvas.restore()

            //// Bezier 2 Drawing
            CacheForRightArrow.bezier2Rect.set(CacheForRightArrow.group.left + floor(0.63817f * CacheForRightArrow.group.width() - 0.04f) + 0.54f,
                    CacheForRightArrow.group.top,
                    CacheForRightArrow.group.left + floor(0.45f + CacheForRightArrow.group.width()) + 0.05f,
                    CacheForRightArrow.group.top + floor(CacheForRightArrow.group.height() + 0.5f))

            CacheForRightArrow.bezier2Path.reset()

            // Head: the first control point lies midway between the start (0.63817w, top) and the
            // tip (w, 0.5h), and the second equals the tip, so the upper arm is straight; lineTo
            // adds the mirrored lower arm. In the example the arms go (16.61, 7.5) to (23.5, 14)
            // to (16.61, 20.5).
            desiredX = 0.63817f * CacheForRightArrow.group.width()
            CacheForRightArrow.bezier2Path.moveTo(desiredX + CacheForRightArrow.group.left, CacheForRightArrow.group.top);

            cX = 0.81908f * CacheForRightArrow.group.width()
            cY = 0.25f * CacheForRightArrow.group.height()
            desiredX = 1.0f * CacheForRightArrow.group.width()
            desiredY = 0.5f * CacheForRightArrow.group.height()
            CacheForRightArrow.bezier2Path.cubicTo(cX + CacheForRightArrow.group.left, cY + CacheForRightArrow.group.top,
                    desiredX + CacheForRightArrow.group.left, desiredY + CacheForRightArrow.group.top,
                    desiredX + CacheForRightArrow.group.left, desiredY + CacheForRightArrow.group.top);

            desiredX = 0.63817f * CacheForRightArrow.group.width()
            desiredY = 1.0f * CacheForRightArrow.group.height()
            CacheForRightArrow.bezier2Path.lineTo(desiredX + CacheForRightArrow.group.left, desiredY + CacheForRightArrow.group.top);

            cachePaint.reset()
            cachePaint.setFlags(Paint.ANTI_ALIAS_FLAG)
            cachePaint.setStrokeWidth(style_strokeWidth)
            cachePaint.strokeMiter = 10f

            canvas.save()
            cachePaint.style = Paint.Style.STROKE
            cachePaint.color = arrowColor
            canvas.drawPath(CacheForRightArrow.bezier2Path, cachePaint)
            canvas.restore()
        }

        /// Draws the right arrow into a new bitmap of a given size
        ///
        /// <param name="imageSize">The size of the constructed image</param>
        /// <returns>
        /// A bitmap showing the right arrow
        /// </returns>
        fun imageOfRightArrow(imageSize: PointF, arrowColor: Int, style_strokeWidth: Float): Bitmap {
            // The bitmap size is truncated to Int while the frame keeps the float size, so 30.7
            // gives a 30-pixel bitmap laid out for 30.7; a size below 1 truncates to 0, which
            // Bitmap.createBitmap rejects with IllegalArgumentException.
            var bmp = Bitmap.createBitmap(imageSize.x.toInt(), imageSize.y.toInt(), Bitmap.Config.ARGB_8888);
            var canvas = Canvas(bmp);
            drawRightArrow(canvas, RectF(0.0f, 0.0f, imageSize.x, imageSize.y), arrowColor, style_strokeWidth);
            return bmp
        }

        /**
         * Writes into result. With rect 100x50 and target (0, 0, 200, 200) the ratios are 2 and 4:
         * AspectFit scales by 2 to (0, 50, 200, 150), AspectFill by 4 to (-100, 0, 300, 200), and
         * Center keeps 100x50 at (50, 75, 150, 125).
         */
        fun resizingBehaviorApply(behavior: ResizingBehavior, rect: RectF, target: RectF?, result: RectF) {
            // RectF equality compares the four coordinates, so an equal or missing target copies
            // rect unchanged.
            if (rect == target || null == target) {
                result.set(rect)
                return;
            }

            if (behavior == ResizingBehavior.Stretch) {
                result.set(target)
                return;
            }

            // abs keeps ratios positive for inverted rectangles; a zero-sized rect gives an
            // infinite or NaN ratio under float division.
            val widthRatio = abs(target.width() / rect.width());
            val heightRatio = abs(target.height() / rect.height());

            var scales = 0f
            when (behavior) {
                ResizingBehavior.AspectFit -> scales = Math.min(widthRatio, heightRatio)
                ResizingBehavior.AspectFill -> scales = Math.max(widthRatio, heightRatio)
                ResizingBehavior.Center -> scales = 1f
                else -> {
                    scales = 0f
                }
            }

            val newWidth = abs(rect.width() * scales)
            val newHeight = abs(rect.height() * scales)
            result.set(target.centerX() - newWidth / 2f,
                    target.centerY() - newHeight / 2f,
                    target.centerX() + newWidth / 2f,
                    target.centerY() + newHeight / 2f);
        }
}
