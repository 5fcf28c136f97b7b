/*
 * Contract for a standard card cell: the same click hook and sizing as the full horizontal card,
 * plus title, summary and extra labels, background and edge images, a pictogram list, style
 * switching and native ad binding.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.PictogramListControl
import com.zaltavik.shared.screen.item.WidgetItem

interface NormalCardWidgetItemCell {

    interface OnClickListener {
        fun onClick()
    }

    fun setOnClickListener(listener: OnClickListener?)
    fun init(viewSize: ViewSize?)

    fun titleLabel(): LabelControl
    fun summaryLabel(): LabelControl
    fun extraLabel(): LabelControl
    fun backgroundImage(): ImageControl
    fun edgeIcon(): ImageControl
    fun pictograms() : PictogramListControl

    fun applyStyle(style: WidgetItem.Style)
    fun setNativeAd(nativeAd: NativeAd)
}
