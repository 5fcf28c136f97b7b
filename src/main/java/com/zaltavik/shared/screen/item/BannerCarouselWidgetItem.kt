/*
 * Widget item carrying an optional URL, reporting its type by class name.
 */
package com.zaltavik.shared.screen.item

class BannerCarouselWidgetItem constructor(
        id: String
) : WidgetItem(id) {
    override fun getWidgetItemType(): String {
        return "BannerCarouselWidgetItem"
    }

    var url: String? = null

}
