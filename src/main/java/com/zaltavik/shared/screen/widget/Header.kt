/*
 * A widget heading with optional title, subtitle and interactions, all null until set; unlike
 * Widget it takes no stream definitions.
 */
package com.zaltavik.shared.screen.widget

import com.zaltavik.models.MultiValue
import com.zaltavik.shared.screen.definition.Interaction

class Header(val id: String) {
    enum class HeaderStyle {
        DEFAULT
    }

    var style = HeaderStyle.DEFAULT
    var interactions: List<Interaction>? = null

    var title: MultiValue<String>? = null
    var subTitle: MultiValue<String>? = null

    enum class InteractiveElement {
        MAIN
    }
}
