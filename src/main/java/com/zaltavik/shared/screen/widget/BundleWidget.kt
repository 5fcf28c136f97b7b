/*
 * A widget whose stream definitions are typed to Widget rather than WidgetItem, with one style and
 * vertical scrolling by default.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.shared.screen.definition.DataStreamDefinition

class BundleWidget(id: String, streamDefinition: List<DataStreamDefinition<Widget>>) :
        Widget(id, streamDefinition) {
    enum class WidgetStyle {
        DEFAULT
    }
    var style = WidgetStyle.DEFAULT
    /**
     * ScrollType is the enum inherited from Widget.
     */
    var scrollType: ScrollType = ScrollType.VERTICAL
}
