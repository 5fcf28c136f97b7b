/*
 * Abstract base of widgets: a fixed id and stream definition list, plus an optional Header
 * assigned after construction.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.definition.DataStreamDefinition

abstract class Widget(val id: String, val streamDefinition: List<DataStreamDefinition<*>>) {
    enum class ScrollType {
        VERTICAL,
        HORIZONTAL
    }

    var header: Header? = null
}
