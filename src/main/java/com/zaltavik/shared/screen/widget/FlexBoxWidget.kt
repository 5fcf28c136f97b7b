/*
 * A widget fed by stream definitions typed to WidgetItem, with a style enum that has DEFAULT as
 * its only constant.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.definition.DataStreamDefinition
import com.zaltavik.shared.screen.item.WidgetItem

class FlexBoxWidget(id: String, streamDefinition: List<DataStreamDefinition<WidgetItem>>) : Widget(id, streamDefinition) {
    enum class WidgetStyle {
        DEFAULT
    }
    var style = WidgetStyle.DEFAULT
}
