/*
 * Shows a row of small pictogram images inside an optional LinearLayout. Each pictogram gets its
 * own ImageView, which is added at once and filled when its bitmap finishes loading
 * asynchronously. When the layout is null, every method does nothing. reset and clearPictograms
 * both empty the row.
 */
package com.zaltavik.shared.mobile.ui.control

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.common.math.DoubleMath
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl
import com.zaltavik.models.graphics.GenericBitmap

import java.math.RoundingMode

class PictogramListControl(private val linearLayout: LinearLayout?) : NativeControl(linearLayout) {
    override fun reset() {
        clearPictograms()
    }

    fun addPictogram(pictogram: GenericBitmap) {
        // Nothing is added when the layout is null.
        linearLayout?.let {
            val view = ImageView(it.context)
            // The view is added before loading starts, so pictograms keep their call order even if
            // the loads finish in another order.
            it.addView(view)
            val scale = it.context.resources.displayMetrics.density
            val buttonSizeDp = 25.0
            val buttonSizePix = DoubleMath.roundToInt(buttonSizeDp * scale, RoundingMode.HALF_EVEN)
            val layoutParams = LinearLayout.LayoutParams(buttonSizePix, buttonSizePix)
            // The margins are a tenth of the size, using integer division. For example, at density
            // 3 the size is 75 pixels and each side margin is 7.
            layoutParams.leftMargin = buttonSizePix / 10
            layoutParams.rightMargin = buttonSizePix / 10
            view.layoutParams = layoutParams

            // Missing or placeholder (1x1) images fall back to the default image
            (pictogram as GenericBitmapImpl).asyncLoadBitmap(object : GenericBitmapImpl.LoadCompletedCallback {
                override fun handleCompleted(image: Bitmap?) {
                    image?.let {
                        if (it.width > 1 && it.height > 1) {
                            view.setImageBitmap(it)
                        }
                        else {
                            view.setImageDrawable(ApplicationEx.sharedInstance()?.getDrawable(R.drawable.ic_default_image))
                        }
                    } ?: view.setImageDrawable(ApplicationEx.sharedInstance()?.getDrawable(R.drawable.ic_default_image))
                }
            })
        }
    }

    fun clearPictograms() {
        linearLayout?.removeAllViews()
    }
}
