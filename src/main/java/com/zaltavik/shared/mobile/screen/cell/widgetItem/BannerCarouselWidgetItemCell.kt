/*
 * Declares a cell contract that exposes one banner carousel control for a widget item.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.ui.control.BannerCarouselControl

interface BannerCarouselWidgetItemCell {
    fun bannerCarousel(): BannerCarouselControl
}
