/*
 * Widget item with an optional title, image URL and button label, whose interactive elements are
 * MAIN and BUTTON.
 */
package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

class WildCardWidgetItem constructor(
        id: String
) : WidgetItem(id) {

    override fun getWidgetItemType(): String {
        return "WildCardWidgetItem"
    }

    enum class InteractiveElement {
        MAIN,
        BUTTON
    }

    var title: MultiValue<String>? = null

    var imageUrl: String? = null

    var buttonLabel: MultiValue<String>? = null
}
