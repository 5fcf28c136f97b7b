package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

class TextWidgetItem constructor(
        id: String
) : WidgetItem(id) {
    /**
     * The UI element is matched on this exact string. Keep it unique among widget item types.
     */
    override fun getWidgetItemType(): String {
        return "TextWidgetItem"
    }

    /**
     * The text is a **MultiValue** so the request response can be either an **array** or a **string**.
     *
     * <br></br>
     * *Optional*
     */
    var text: MultiValue<String>? = null
}
