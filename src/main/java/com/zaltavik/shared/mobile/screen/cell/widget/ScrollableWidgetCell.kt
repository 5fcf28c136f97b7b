/*
 * Contract for a cell that shows widget items in one scroll direction, with a setup step, access
 * to its item list control and typed data passing.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.widget.ScrollableWidget
import com.zaltavik.shared.screen.widget.Widget

interface ScrollableWidgetCell {
    fun initCell()
    fun listWidgetItems() : ListControl<WidgetItemPackage>?
    fun setupScrollDirection(type: Widget.ScrollType)
    fun <DATA>setData(scrollableWidget: ScrollableWidget, data: List<DATA>?)
    fun <DATA>getData(): List<DATA>?
}
