/*
 * Contract for a loading placeholder cell that sizes itself for a scroll direction.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.screen.widget.Widget

interface LoadingWidgetItemCell {
    fun fillSpaceOfParent(orientation: Widget.ScrollType?)
}
