/*
 * Binds a banner carousel widget item to its cell. update passes the model's url to the cell's
 * carousel control, and init and release do nothing.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.screen.cell.widgetItem.BannerCarouselWidgetItemCell
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.item.BannerCarouselWidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage

class BannerCarouselWidgetItemCellController
    : ListControl.ListControlCellController<WidgetItemPackage, BannerCarouselWidgetItemCell> {

    override fun init(cell: BannerCarouselWidgetItemCell?, data: WidgetItemPackage?) {}

    override fun update(cell: BannerCarouselWidgetItemCell?, data: WidgetItemPackage?) {
        // A null package ends the update, and a model of any other type throws a
        // ClassCastException. A null url leaves the carousel unchanged.
        val dataObject = (data ?: return).model as BannerCarouselWidgetItem

        dataObject.url?.let {
            val carousel = cell?.bannerCarousel()
            carousel?.setBannerCarousel(it)
        }
    }

    override fun release(cell: BannerCarouselWidgetItemCell?, data: WidgetItemPackage?) {}

}
