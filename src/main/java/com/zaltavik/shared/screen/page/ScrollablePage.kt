/*
 * A page whose widgets are given at construction; it scrolls vertically and is not searchable
 * unless these defaults are changed.
 */
package com.zaltavik.shared.screen.page

import com.zaltavik.shared.screen.widget.Widget

class ScrollablePage(id: String, var widgets: List<Widget>) : Page(id) {
    var scrollType = ScrollType.VERTICAL
    var searchable = false

    enum class ScrollType {
        VERTICAL,
        HORIZONTAL
    }
}
