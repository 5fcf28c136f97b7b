/*
 * Declares the compact cell contract: a click callback, optional sizing, and controls for a title
 * label, a summary label and a background image.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl

interface CompactWidgetItemCell {
    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)
    fun init(viewSize: ViewSize?)
    fun titleLabel(): LabelControl
    fun summaryLabel(): LabelControl
    fun backgroundImage(): ImageControl
}
