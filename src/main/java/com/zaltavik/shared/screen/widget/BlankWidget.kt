/*
 * A widget with no content of its own, keeping only a height that starts at zero and a
 * search-space flag.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.definition.DataStreamDefinition

class BlankWidget(id: String, streamDefinition: List<DataStreamDefinition<*>>) :
        Widget(id, streamDefinition) {
    var height = 0f
    var usedToFillSearchSpace = false
}
