/*
 * Parses a data stream answer from JSON into a DataStreamResponse whose element type depends on
 * which list field is present. The completion flag and element count are required. Widget items
 * take precedence over widgets when both fields exist.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.definition.DataStreamResponse
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.item.WidgetItem

class DataStreamAnswerConverter : BaseConverter<DataStreamResponse<*>>() {

    companion object {
        const val FIELD_DONE = "done"
        const val FIELD_NB_ELEMENTS = "nbElements"
        const val FIELD_WIDGET_ITEMS = "widgetItems"
        const val FIELD_WIDGETS = "widgets"
    }

    /**
     * Returns null when done or nbElements is missing, or when neither list field is present.
     */
    override fun convert(jsonObject: JSONMap): DataStreamResponse<*>? {
        var obj: DataStreamResponse<*>? = null

        val done = getBoolean(jsonObject, FIELD_DONE, null)
        val nbElements = getInt(jsonObject, FIELD_NB_ELEMENTS, null)
        if (done != null && nbElements != null) {
            if (jsonObject.hasField(FIELD_WIDGET_ITEMS)) {
                obj = DataStreamResponse<WidgetItem>(done, nbElements)
                val widgetItems = jsonObject.getList(FIELD_WIDGET_ITEMS)
                // If getList yields null, elements is set to null but the response is still
                // returned.
                obj!!.elements = widgetItems?.let { WidgetItemConverter().convert(it) }
            } else if (jsonObject.hasField(FIELD_WIDGETS)) {
                obj = DataStreamResponse<Widget>(done, nbElements)
                val widgets = jsonObject.getList(FIELD_WIDGETS)
                obj!!.elements = widgets?.let { WidgetConverter().convert(it) }
            }
        }
        return obj
    }

    override fun convert(obj: DataStreamResponse<*>): JSONMap {
        TODO("Not yet implemented")
    }
}
