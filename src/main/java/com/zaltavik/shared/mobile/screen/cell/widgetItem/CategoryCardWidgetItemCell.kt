/*
 * Declares the category card cell contract: a click callback, optional sizing, the title label and
 * background image controls, and style selection from a WidgetItem style value.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.screen.item.WidgetItem

interface CategoryCardWidgetItemCell {
    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)
    fun init(viewSize: ViewSize?)
    fun label(): LabelControl
    fun backgroundImage(): ImageControl
    fun applyStyle(style: WidgetItem.Style)
}
