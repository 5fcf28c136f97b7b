package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

/**
 * Small Horizontal Full Card is a widget item.
 * It has a title, image, summary and pictograms related to the underlying content.
 */
class SmallFullHorizontalWidgetItem constructor(
        id: String
) : WidgetItem(id) {

    override fun getWidgetItemType(): String {
        return "SmallFullHorizontalWidgetItem"
    }

    /**
     * Only MAIN is declared. The pictograms add content but no interactive element.
     */
    enum class InteractiveElement {
        MAIN
    }

    /**
     * The title is a **MultiValue** so the request response can be either an **array** or a **string**.
     *
     *
     * *Optional*
     */
    var title: MultiValue<String>? = null

    /**
     * The summary is a **MultiValue** so the request response can be either an **array** or a **string**.
     *
     *
     * *Optional*
     */
    var summary: MultiValue<String>? = null

    /**
     *
     * image represents an illustration matching the content. You can use this field to add a icon
     * to the widget item. You can also use an actual image.
     *
     *
     * *Optional*
     */
    var imageUrl: String? = null

    /**
     * This list is null when absent. Pictograms are what set this item apart from
     * FullHorizontalCardWidgetItem.
     */
    var pictogramsUrl: List<String>? = null
}
