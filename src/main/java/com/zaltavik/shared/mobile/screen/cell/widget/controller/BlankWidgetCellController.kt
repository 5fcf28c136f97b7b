/*
 * Sets a blank widget cell's height once, when the cell is initialized; update and release do
 * nothing.
 */
package com.zaltavik.shared.mobile.screen.cell.widget.controller

import com.zaltavik.shared.mobile.screen.cell.widget.BlankWidgetCell
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.widget.BlankWidget
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.widget.WidgetPackage

/**
 * Sizes a blank widget cell, either to fill the search space or to the widget's height.
 */
class BlankWidgetCellController :
    ListControl.ListControlCellController<WidgetPackage, BlankWidgetCell> {
    /**
     * Acts only when the package's model is a BlankWidget. The search-space flag takes precedence;
     * otherwise the widget's own height is applied. A null cell or null data is ignored.
     */
    override fun init(cell: BlankWidgetCell?, data: WidgetPackage?) {
        val blankWidget: BlankWidget? = data?.model as? BlankWidget
        blankWidget?.let {
            if (blankWidget.usedToFillSearchSpace) {
                cell?.setupHeightToFillSearchSpace()
            } else {
                cell?.setupHeight(blankWidget.height)
            }
        }
    }

    override fun update(cell: BlankWidgetCell?, data: WidgetPackage?) {
    }

    override fun release(cell: BlankWidgetCell?, data: WidgetPackage?) {
    }
}
