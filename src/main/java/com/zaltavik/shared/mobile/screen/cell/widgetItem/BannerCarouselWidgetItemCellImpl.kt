/*
 * Backs the banner carousel cell with a LinearLayout that holds a FrameLayout container from its
 * inflated layout. The container is looked up on the first bannerCarousel() call and registered
 * with the cell's own control manager under the container id. Every call then returns the control
 * the manager holds for that id.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.ui.control.BannerCarouselControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

class BannerCarouselWidgetItemCellImpl: LinearLayout, BannerCarouselWidgetItemCell {
    val controlManager = NativeControlImplManager()
    var bannerContainer: FrameLayout? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun bannerCarousel(): BannerCarouselControl {
        // If findViewById finds no container, the field stays null, so the lookup and registration
        // run again on the next call.
        if (bannerContainer == null) {
            bannerContainer = findViewById(R.id.banner_carousel_container_widget_item)
            controlManager.addBannerCarouselControl(R.id.banner_carousel_container_widget_item, bannerContainer)
        }

        return controlManager.bannerCarouselControl(R.id.banner_carousel_container_widget_item)
    }
}
