/*
 * Builds a Widget from a JSON map, choosing the concrete class from "type": blank, scrollable,
 * bundle or flex-box. The map must first hold an id, a type and a data-streams list converted by
 * DataStreamDefinitionConverter, and isDataStreamValid must find a "main" zone in that list.
 * Otherwise the result is null. Each branch then reads its own optional settings, and a header,
 * when present, is applied to whichever widget was built.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.definition.DataStreamDefinition
import com.zaltavik.shared.screen.item.WidgetItem
import com.zaltavik.shared.screen.widget.BlankWidget
import com.zaltavik.shared.screen.widget.BundleWidget
import com.zaltavik.shared.screen.widget.FlexBoxWidget
import com.zaltavik.shared.screen.widget.ScrollableWidget
import com.zaltavik.shared.screen.widget.Widget

class WidgetConverter : BaseConverter<Widget>() {
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_TYPE = "type"
        const val FIELD_DATASTREAMS = "dataStreams"
        const val FIELD_HEADER = "header"
        const val FIELD_STYLE = "style"
        const val FIELD_NB_LINES = "nbLines"
        const val FIELD_HEIGHT_DP = "heightDp"
        const val FIELD_SCROLL_TYPE = "scrollType"
    }

    override fun convert(jsonObject: JSONMap): Widget? {
        val id = jsonObject.getString(FIELD_ID)
        // The list overload of DataStreamDefinitionConverter converts "dataStreams", and the
        // result is validated before any widget is built.
        val dataStreamDefinitions = jsonObject.getList(FIELD_DATASTREAMS)?.let {
            DataStreamDefinitionConverter().convert(it)
        }
        val type = jsonObject.getString(FIELD_TYPE)

        // The stream check also runs for a blank widget, even though that branch ignores the
        // parsed streams.
        return if (id != null && type != null && dataStreamDefinitions != null && isDataStreamValid(dataStreamDefinitions)) {
            val widget = when (type) {
                "blankWidget" -> {
                    // It is built with an empty stream list, and only the optional height in dp is
                    // read.
                    BlankWidget(id, listOf()).apply {
                        getFloat(jsonObject, FIELD_HEIGHT_DP, null)?.also {
                            height = it
                        }
                    }
                }

                "scrollableWidget" -> {
                    // Generic element types are erased, so this cast is unchecked at runtime and
                    // the parsed definitions are passed on as they are.
                    ScrollableWidget(id, dataStreamDefinitions as List<DataStreamDefinition<WidgetItem>>)
                        .apply {
                            getString(jsonObject, FIELD_SCROLL_TYPE, null)?.let {
                                // The name is upper-cased before lookup. An unknown name throws
                                // inside valueOf, is caught and leaves scrollType unchanged.
                                try {
                                    Widget.ScrollType.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            }?.also {
                                scrollType = it
                            }
                            // nbLines is always assigned here, falling back to 1 when the key
                            // gives no value.
                            nbLines = getInt(jsonObject, FIELD_NB_LINES, 1)
                            getString(jsonObject, FIELD_STYLE, null)?.let {
                                try {
                                    ScrollableWidget.WidgetStyle.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            }?.also {
                                style = it
                            }
                        }
                }

                "bundleWidget" -> {
                    // This cast is typed on Widget, while the scrollable and flex-box branches
                    // cast to WidgetItem.
                    BundleWidget(id, dataStreamDefinitions as List<DataStreamDefinition<Widget>>)
                        .apply {
                            getString(jsonObject, FIELD_SCROLL_TYPE, null)?.let {
                                try {
                                    Widget.ScrollType.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            }?.also {
                                scrollType = it
                            }
                            getString(jsonObject, FIELD_STYLE, null)?.let {
                                try {
                                    // This uses BundleWidget's own style enum, and a bundle reads
                                    // no nbLines.
                                    BundleWidget.WidgetStyle.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            }?.also {
                                style = it
                            }
                        }
                }

                "flexBoxWidget" -> {
                    // A flex-box widget reads only a style, with no scroll type or line count.
                    FlexBoxWidget(id, dataStreamDefinitions as List<DataStreamDefinition<WidgetItem>>)
                        .apply {
                            getString(jsonObject, FIELD_STYLE, null)?.let {
                                try {
                                    FlexBoxWidget.WidgetStyle.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            }?.also {
                                style = it
                            }
                        }
                }

                else -> {
                    // An unknown type gives null, which also skips the header step below.
                    null
                }
            }

            widget?.apply {
                // The header is applied after the branch so that every widget type shares the same
                // handling.
                jsonObject.getMap(FIELD_HEADER)?.let {
                    header = HeaderConverter().convert(it)
                }
            }
        } else {
            null
        }
    }

    // A widget needs at least one data stream bound to the "main" zone.
    private fun isDataStreamValid(dataStreamDefinitions: List<DataStreamDefinition<*>>): Boolean {
        // find stops at the first stream whose zoneId is "main". With zones "top" and "main" the
        // result is true, and an empty list gives false.
        return dataStreamDefinitions.find { it.zoneId == "main" } != null
    }

    override fun convert(obj: Widget): JSONMap {
        TODO("Not yet implemented")
    }
}
