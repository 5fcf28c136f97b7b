package com.zaltavik.shared.mobile.application.base.button

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A button drawn with a transparent background and a colored outline.
 */
class BorderedButton : AppCompatButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Replaces the background with an outline of the given color, borderSize pixels wide.
     */
    fun setBorder(color: Int, borderSize: Int) {
        val drawable = GradientDrawable()
        drawable.setColor(Color.TRANSPARENT)
        drawable.setStroke(borderSize, color)
        background = drawable
    }
}
