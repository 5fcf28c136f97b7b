/*
 * Controls the loading-placeholder widget cell; the cell is prepared once in init.
 */
package com.zaltavik.shared.mobile.screen.cell.widget.controller

import com.zaltavik.shared.mobile.screen.cell.widget.LoadingWidgetCell
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.widget.WidgetPackage

class LoadingWidgetCellController : ListControl.ListControlCellController<WidgetPackage, LoadingWidgetCell> {
    override fun init(cell: LoadingWidgetCell?, data: WidgetPackage?) {
        cell?.setupCell()
    }

    override fun release(cell: LoadingWidgetCell?, data: WidgetPackage?) {

    }

    /**
     * Nothing is rebound on update, so a changed package leaves the cell as it is.
     */
    override fun update(cell: LoadingWidgetCell?, data: WidgetPackage?) {

    }

}
