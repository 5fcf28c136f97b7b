/*
 * Wraps an optional TextView and applies text, colours, line count, font style, size and a click
 * listener to it through the nullable view reference.
 */
package com.zaltavik.shared.mobile.ui.control

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.zaltavik.models.utils.getBrightness
import com.zaltavik.shared.mobile.R

open class LabelControl(control: TextView?) : NativeControl(control) {

    private var listener: OnClickListener? = null

    var control: TextView? = control

    fun setText(text: String?) {
        control?.text = text
    }

    /**
     * A null colour leaves the text colour as it is. Color.parseColor accepts "#RRGGBB" or
     * "#AARRGGBB" and throws on any other string.
     */
    fun setTextColor(hexColor: String?) {
        hexColor?.let { control?.setTextColor(Color.parseColor(it)) }
    }

    fun setBackgroundColor(hexColor: String?) {
        hexColor?.let {
            // The drawable is mutated before it is recoloured, so the new colour does not spread
            // to other views that share its state. The cast assumes the resource inflates to a
            // GradientDrawable.
            control?.setBackgroundResource(R.drawable.rounded_corner)
            (control?.background?.mutate() as GradientDrawable).setColor(Color.parseColor(hexColor))
            // The text colour follows the background: brightness above 150 gives black text, and
            // 150 or below gives white, overriding any earlier setTextColor.
            getBrightness(com.zaltavik.models.graphics.Color(hexColor)).let { brightness ->
                if (brightness > 150) {
                    control?.setTextColor(Color.BLACK)
                } else {
                    control?.setTextColor(Color.WHITE)
                }
            }

        } ?: run {
            // Resource id 0 removes the background but keeps the text colour chosen earlier.
            control?.setBackgroundResource(0)
        }
    }

    fun setNbLines(nbLines: Int) {
        control?.let {
            it.setLines(nbLines)
        }
    }

    fun setStyle(style: String?) {
        // Any other value, null included, resets the style to normal; passing a null typeface lets
        // Android pick the default family.
        if ("bold" == style) {
            control?.let {
                it.setTypeface(null, Typeface.BOLD)
            }
        } else if ("italic" == style) {
            control?.let {
                it.setTypeface(null, Typeface.ITALIC)
            }
        } else {
            control?.let {
                it.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    fun setTextSize(size: Int) {
        control?.let {
            // The TextView textSize setter reads the value as scaled pixels.
            it.textSize = size.toFloat()
        }
    }

    fun setOnClickListener(listener: LabelControl.OnClickListener?) {
        this.listener = listener
        // A null listener removes any earlier click handler from the view.
        listener?.let {
            control?.setOnClickListener {
                listener.onClick(this)
            }
        } ?: control?.setOnClickListener(null)
    }

    interface OnClickListener {
        fun onClick(button: LabelControl)
    }
}
