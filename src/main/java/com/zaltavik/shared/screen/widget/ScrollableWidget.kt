/*
 * A widget fed by WidgetItem streams that scrolls horizontally by default and keeps nbLines, which
 * starts at DEFAULT_NB_OF_LINES.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.definition.DataStreamDefinition
import com.zaltavik.shared.screen.item.WidgetItem

class ScrollableWidget(id: String, streamDefinition: List<DataStreamDefinition<WidgetItem>>) : Widget(id, streamDefinition) {
    enum class WidgetStyle {
        DEFAULT
    }

    var style = WidgetStyle.DEFAULT
    /**
     * HORIZONTAL here is the opposite of the VERTICAL default used by BundleWidget and
     * ScrollablePage.
     */
    var scrollType: ScrollType = ScrollType.HORIZONTAL
    var nbLines = DEFAULT_NB_OF_LINES

    companion object {
        const val DEFAULT_NB_OF_LINES = 1
    }
}
