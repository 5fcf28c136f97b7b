package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

/**
 * Horizontal Full Card is a widget item.
 * It limits it self to having a title, image, and summary related to the underlying content.
 */
class FullHorizontalCardWidgetItem constructor(
        id: String
) : WidgetItem(id) {

    override fun getWidgetItemType(): String {
        // The UI element is matched on this exact string. Renaming the class leaves it unchanged,
        // and editing it breaks that match.
        return "FullHorizontalCardWidgetItem"
    }

    /**
     * Only MAIN is declared. Unlike the card item types, there is no separate LIKE element here.
     */
    enum class InteractiveElement {
        MAIN
    }

    /**
     * The title is a **MultiValue** so the request response can be either an **array** or a **string**.
     *
     * <br></br>
     * *Optional*
     */
    var title: MultiValue<String>? = null

    /**
     * The summary is a **MultiValue** so the request response can be either an **array** or a **string**.
     *
     * <br></br>
     * *Optional*
     */
    var summary: MultiValue<String>? = null

    /**
     *
     * image represents an illustration matching the content. You can use this field to add a icon
     * to the widget item. You can also use an actual image.
     *
     * <br></br>
     * *Optional*
     */
    var imageUrl: String? = null
}
