/*
 * Contract for a small full-width horizontal widget item cell: callers size it with init, fetch
 * its optional controls, choose a style and may bind a native ad.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.PictogramListControl
import com.zaltavik.shared.screen.item.WidgetItem

interface SmallFullHorizontalWidgetItemCell {

    fun setOnClickListener(listener: OnClickListener?)

    /**
     * A click callback with no arguments, so each implementation adapts its own click events to
     * it.
     */
    interface OnClickListener {
        fun onClick()
    }

    fun init(viewSize: ViewSize?)


    fun mainIcon(): ImageControl?

    fun titleLabel(): LabelControl?

    fun summaryLabel(): LabelControl?

    fun extraLabel(): LabelControl?

    fun edgeIcon(): ImageControl?

    fun pictograms(): PictogramListControl?

    fun applyStyle(style: WidgetItem.Style)

    fun setNativeAd(nativeAd: NativeAd)
}
