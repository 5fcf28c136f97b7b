package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

/**
 * Cards are widget item.
 * They represent a summary of a content.
 */
class CategoryCardWidgetItem constructor(
        id: String
) : WidgetItem(id) {

    /**
     * These are the interactive parts of the card. MAIN and LIKE match the sets declared by
     * CompactWidgetItem and NormalCardWidgetItem.
     */
    enum class InteractiveElement {
        MAIN,
        LIKE
    }

    override fun getWidgetItemType(): String {
        return "CategoryCardWidgetItem"
    }

    var title: MultiValue<String>? = null

    var imageUrl: String? = null
}
