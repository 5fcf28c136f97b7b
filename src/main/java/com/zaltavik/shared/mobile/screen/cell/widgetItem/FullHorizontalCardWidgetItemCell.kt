/*
 * Contract for a full-width horizontal card cell: a click hook, optional sizing, and accessors for
 * its title, summary and background image controls.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl

interface FullHorizontalCardWidgetItemCell {

    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)
    fun init(viewSize: ViewSize?)

    fun titleLabel(): LabelControl
    fun summaryLabel(): LabelControl
    fun backgroundImage(): ImageControl
}
