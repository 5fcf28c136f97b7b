/*
 * Describes a card item with optional text values and two image URLs; every property starts null,
 * so any reader must handle absent values.
 */
package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

class WildFullHorizontalCardWidgetItem(id: String) : WidgetItem(id) {
    override fun getWidgetItemType(): String {
        return "WildFullHorizontalCardWidgetItem"
    }

    var title: MultiValue<String>? = null
    var extraLeft: MultiValue<String>? = null
    var summary: MultiValue<String>? = null
    var edgeIconUrlLeft: String? = null
    var imageUrl: String? = null

    enum class InteractiveElement {
        MAIN
    }
}
