/*
 * RelativeLayout placeholder that stretches across the scroll axis: vertical scrolling fills the
 * width, horizontal scrolling fills the height, and null wraps both.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.zaltavik.shared.screen.widget.Widget

class LoadingWidgetItemCellImpl : RelativeLayout, LoadingWidgetItemCell {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Assigns into the existing layoutParams, so the view must already have params. Example:
     * VERTICAL gives width MATCH_PARENT and height WRAP_CONTENT.
     */
    override fun fillSpaceOfParent(orientation: Widget.ScrollType?) {
        when (orientation) {
            null -> {
                layoutParams.height = LayoutParams.WRAP_CONTENT
                layoutParams.width = LayoutParams.WRAP_CONTENT
            }
            Widget.ScrollType.VERTICAL -> {
                layoutParams.height = LayoutParams.WRAP_CONTENT
                layoutParams.width = LayoutParams.MATCH_PARENT
            }
            Widget.ScrollType.HORIZONTAL -> {
                layoutParams.height = LayoutParams.MATCH_PARENT
                layoutParams.width = LayoutParams.WRAP_CONTENT
            }
        }
    }
}
