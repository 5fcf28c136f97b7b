/*
 * Contract for a wild card cell: a click callback, optional sizing, and controls for a title, a
 * background image and a button.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ButtonControl
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl

interface WildCardWidgetItemCell {
    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)

    fun init(viewSize: ViewSize?)

    fun titleLabel(): LabelControl

    fun backgroundImage(): ImageControl

    fun button(): ButtonControl
}
