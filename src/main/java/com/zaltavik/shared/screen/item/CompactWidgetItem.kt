package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

/**
 * Compact Cards are widget item.
 * They represent a summary of a content.
 */
class CompactWidgetItem constructor(
        id: String
) : WidgetItem(id) {

    enum class InteractiveElement {
        MAIN,
        LIKE
    }

    override fun getWidgetItemType(): String {
        return "CompactWidgetItem"
    }

    var title: MultiValue<String>? = null

    var imageUrl: String? = null

    /**
     * The summary is a MultiValue like the title, so a response can give either an array or a
     * string.
     */
    var summary: MultiValue<String>? = null
}
