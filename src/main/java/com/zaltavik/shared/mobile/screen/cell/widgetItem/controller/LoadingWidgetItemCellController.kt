/*
 * Controls a placeholder loading cell that only stretches to fill its parent along the given
 * scroll orientation; it shows no item data.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.screen.cell.widgetItem.LoadingWidgetItemCell
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.widget.Widget

class LoadingWidgetItemCellController(val orientation: Widget.ScrollType) :
        ListControl.ListControlCellController<WidgetItemPackage, LoadingWidgetItemCell> {
    override fun init(cell: LoadingWidgetItemCell?, data: WidgetItemPackage?) {
        // Runs once per cell; update and release do nothing, so the data is never read.
        cell?.fillSpaceOfParent(orientation)
    }

    override fun release(cell: LoadingWidgetItemCell?, data: WidgetItemPackage?) {
    }

    override fun update(cell: LoadingWidgetItemCell?, data: WidgetItemPackage?) {
    }
}
