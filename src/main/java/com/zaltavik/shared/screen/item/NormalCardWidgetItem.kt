package com.zaltavik.shared.screen.item

import com.zaltavik.models.MultiValue

/**
 * Cards are widget item.
 * They represent a summary of a content.
 */
class NormalCardWidgetItem constructor(
        id: String
) : WidgetItem(id) {

    enum class InteractiveElement {
        MAIN,
        LIKE
    }

    override fun getWidgetItemType(): String {
        return "NormalCardWidgetItem"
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
     * Extra is a MultiValue like the title and summary, so it can be an array or a string. It
     * stays null when absent.
     */
    var extra: MultiValue<String>? = null

    var imageUrl: String? = null

    var iconAttachedToImageUrl: String? = null

    /**
     * This list is null when no pictograms were given. It can also be empty, so check for both
     * cases before rendering.
     */
    var pictogramsUrl: List<String>? = null
}
