/*
 * Square card widget item holding an optional MultiValue title and summary plus an image URL, with
 * MAIN as its only interactive element.
 */
package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

class SquareCardWidgetItem constructor(
        id: String
) : WidgetItem(id) {
    override fun getWidgetItemType(): String {
        return "SquareCardWidgetItem"
    }

    enum class InteractiveElement {
        MAIN
    }

    var title: MultiValue<String>? = null

    var summary: MultiValue<String>? = null

    var imageUrl: String? = null
}
