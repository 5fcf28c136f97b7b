/*
 * Contract for a square card cell: a click callback, optional sizing, and controls for a title
 * container, a title, a summary and a background image.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.GroupControl
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl

interface SquareCardWidgetItemCell {
    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)

    fun init(viewSize: ViewSize?)

    fun titleContainer(): GroupControl
    fun titleLabel(): LabelControl
    fun summaryLabel(): LabelControl

    fun backgroundImage(): ImageControl
}
