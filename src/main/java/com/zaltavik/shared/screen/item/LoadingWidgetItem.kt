/*
 * Content-free widget item, known only by its id and type string.
 */
package com.zaltavik.shared.screen.item

class LoadingWidgetItem constructor(
        id: String
) : WidgetItem(id) {
    override fun getWidgetItemType(): String {
        return "LoadingWidgetItem"
    }
}
