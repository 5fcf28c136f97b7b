package com.zaltavik.ondago.engine.ui.control

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.common.math.DoubleMath
import com.raldelio.ondagocommon.graphics.GenericBitmap
import com.raldelio.ondagocommon.ui.control.PictogramListControl
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl

import java.math.RoundingMode

class PictogramListControlImpl(private val linearLayout: LinearLayout) : BaseNativeControl(linearLayout), PictogramListControl {
    private var id: String? = null

    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun reset() {
        clearPictograms()
    }

    override fun hide(animated: Boolean) {
        linearLayout.visibility = View.GONE
    }

    override fun show(animated: Boolean) {
        linearLayout.visibility = View.VISIBLE
    }

    override fun addPictogram(pictogram: GenericBitmap?) {
        pictogram?.let {
            val imageView = ImageView(linearLayout.context)
            // Pictogram size is 35 scaled by the screen density
            val layoutParam = LinearLayout.LayoutParams(DoubleMath.roundToInt(linearLayout.context.resources.displayMetrics.density * 35.0, RoundingMode.HALF_EVEN), DoubleMath.roundToInt(linearLayout.context.resources.displayMetrics.density * 35.0, RoundingMode.HALF_EVEN))
            // Raw pixels, not scaled by density.
            layoutParam.leftMargin = 2
            layoutParam.rightMargin = 2
            imageView.layoutParams = layoutParam

            // Only GenericBitmapImpl is loaded, so other types add nothing. The view is added
            // before loading starts, so pictograms keep call order and a load that finishes after
            // clearPictograms only fills its removed view.
            if (it is GenericBitmapImpl) {
                linearLayout.addView(imageView)
                it.asyncLoadBitmap { bitmap ->
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun clearPictograms() {
        linearLayout.removeAllViews()
    }
}
