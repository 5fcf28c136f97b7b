/*
 * Contract for a wide horizontal card cell with a click callback, sizing, style switching, a
 * native ad hook, and left and right variants of its extra labels and edge icons.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.screen.item.WidgetItem

interface WildFullHorizontalCardWidgetItemCell {
    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)
    fun init(viewSize: ViewSize?)

    /**
     * Takes the same WidgetItem style that selects between the default and the native ad layout.
     */
    fun applyStyle(style: WidgetItem.Style)

    fun setNativeAd(nativeAd: NativeAd)

    fun mainImage(): ImageControl
    fun titleLabel(): LabelControl
    fun summaryLabel(): LabelControl
    fun extraLabelRight(): LabelControl
    fun extraLabelLeft(): LabelControl
    fun edgeIconRight(): ImageControl
    fun edgeIconLeft(): ImageControl
}
