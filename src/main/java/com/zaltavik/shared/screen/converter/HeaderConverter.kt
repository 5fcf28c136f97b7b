/*
 * Converts a header widget description from JSON into a Header keyed by a required id. Style is
 * matched case-insensitively against HeaderStyle. Title and subtitle are read as multilingual
 * values, and each interaction entry is parsed by InteractionsConverter.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.widget.Header
import com.zaltavik.shared.screen.widget.Header.HeaderStyle

class HeaderConverter: BaseConverter<Header>() {

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_STYLE = "style"
        const val FIELD_TITLE = "title"
        const val FIELD_SUBTITLE = "subTitle"
        const val FIELD_ICON_URL = "iconUrl"
        const val FIELD_INTERACTIONS = "interactions"
    }

    /**
     * Returns null when id is missing; every other field is optional.
     */
    override fun convert(jsonObject: JSONMap): Header? {
        var obj: Header? = null
        val id = getString(jsonObject, FIELD_ID, null)
        if (id != null) {
            obj = Header(id)
            val widgetStyle = getString(jsonObject, FIELD_STYLE, null)
            var widgetStyleEnum: HeaderStyle? = null
            if (widgetStyle != null) {
                widgetStyleEnum = try {
                    HeaderStyle.valueOf(widgetStyle.uppercase())
                } catch (e: Exception) {
                    null
                }
            }
            // An unknown or absent style leaves the Header's own style in place.
            if(widgetStyleEnum != null) {
                obj.style = widgetStyleEnum
            }
            obj.title =  getStringMultiValue(jsonObject, FIELD_TITLE, null)
            obj.subTitle=  getStringMultiValue(jsonObject, FIELD_SUBTITLE, null)
            // Interactions replace the Header's value only when the field yields a list.
            val interactions = jsonObject.getList(FIELD_INTERACTIONS)
            if (interactions != null) {
                obj.interactions = InteractionsConverter().convert(interactions)
            }
        }
        return obj
    }

    override fun convert(obj: Header): JSONMap {
        TODO("Not yet implemented")
    }
}
