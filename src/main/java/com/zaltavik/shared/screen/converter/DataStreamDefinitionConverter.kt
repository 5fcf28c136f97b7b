/*
 * Builds a DataStreamDefinition from JSON. The id, zone id and a recognised provider type are
 * required, and the provider type decides whether the elements are widgets or widget items. All
 * other fields are optional. Enum-valued fields are matched by uppercasing the text before
 * valueOf, and unknown values are dropped, so the definition's own value for that field is left
 * untouched.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.definition.DataStreamDefinition
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.item.WidgetItem

class DataStreamDefinitionConverter : BaseConverter<DataStreamDefinition<*>>() {
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_URL = "url"
        const val FIELD_TYPE = "type"
        const val FIELD_PROVIDER_TYPE = "providerType"
        const val FIELD_SEARCH_BEHAVIOR = "searchBehavior"
        const val FIELD_METHOD = "method"
        const val FIELD_ZONE_ID = "zoneId"
        const val FIELD_NB_ADS = "nbAds"
        const val FIELD_WIDGETS = "widgets"
        const val FIELD_REFRESH_TYPE = "refreshType"
        const val FIELD_WIDGET_ITEMS = "widgetItems"
        const val FIELD_PARAMETERS = "parameters"
    }
    /**
     * Returns null when id, zoneId or providerType is missing, or when the provider type is not
     * recognised.
     */
    override fun convert(jsonObject: JSONMap): DataStreamDefinition<*>? {
        var obj: DataStreamDefinition<*>? = null

        val id = getString(jsonObject, FIELD_ID, null)
        val zoneId = getString(jsonObject, FIELD_ZONE_ID, null)
        val providerTypeString = getString(jsonObject, FIELD_PROVIDER_TYPE, null)
        var providerType: DataStreamDefinition.ProviderType? = null
        if (providerTypeString != null) {
            // valueOf throws for unknown names and the catch turns that into null: for example
            // "widget_item" becomes WIDGET_ITEM, while "banner" becomes null.
            providerType = try {
                DataStreamDefinition.ProviderType.valueOf(providerTypeString.uppercase())
            } catch (e: Exception) {
                null
            }
        }
        if (id != null && zoneId != null && providerType != null) {
            // Each branch assigns obj, which lets the later property writes use it without null
            // checks.
            when (providerType) {
                DataStreamDefinition.ProviderType.WIDGET -> {
                    obj = DataStreamDefinition<Widget>(id, zoneId, providerType)
                    val widgetsList = jsonObject.getList(FIELD_WIDGETS)
                    // A missing list leaves elements as constructed.
                    if (widgetsList != null) {
                        obj.elements = WidgetConverter().convert(widgetsList)
                    }
                }
                DataStreamDefinition.ProviderType.WIDGET_ITEM -> {
                    obj = DataStreamDefinition<WidgetItem>(id, zoneId, providerType)
                    val widgetItemsList = jsonObject.getList(FIELD_WIDGET_ITEMS)
                    if (widgetItemsList != null) {
                        obj.elements = WidgetItemConverter().convert(widgetItemsList)
                    }
                }
            }
            // Defaults to 0 ads when the field is absent.
            obj.nbAds = getInt(jsonObject, FIELD_NB_ADS, 0)
            val typeString = getString(jsonObject, FIELD_TYPE, null)
            var type: DataStreamDefinition.DataStreamType? = null
            if (typeString != null) {
                type = try {
                    DataStreamDefinition.DataStreamType.valueOf(typeString.uppercase())
                } catch (e: Exception) {
                    null
                }
            }
            // Assigned only when recognised, so an invalid type string keeps the definition's own
            // value instead of clearing it; refresh type and search behavior below follow the same
            // rule.
            if (type != null) {
                obj.type = type
            }
            val refreshTypeString = getString(jsonObject, FIELD_REFRESH_TYPE, null)
            var refreshType: DataStreamDefinition.DataStreamRefreshType? = null
            if (refreshTypeString != null) {
                refreshType = try {
                    DataStreamDefinition.DataStreamRefreshType.valueOf(refreshTypeString.uppercase())
                } catch (e: Exception) {
                    null
                }
            }
            if (refreshType != null) {
                obj.refreshType = refreshType
            }
            val searchBehaviorString = getString(jsonObject, FIELD_SEARCH_BEHAVIOR, null)
            var searchBehavior: DataStreamDefinition.DataStreamSearchBehavior? = null
            if (searchBehaviorString != null) {
                searchBehavior = try {
                    DataStreamDefinition.DataStreamSearchBehavior.valueOf(searchBehaviorString.uppercase())
                } catch (e: Exception) {

                    null
                }
            }
            if (searchBehavior != null) {
                obj.searchBehavior = searchBehavior
            }
            // The HTTP method goes through the same uppercase-then-valueOf matching, so lowercase
            // input still matches an uppercase constant name.
            val methodString = getString(jsonObject, FIELD_METHOD, null)
            var method: NetworkRequest.Method? = null
            if (methodString != null) {
                method = try {
                    NetworkRequest.Method.valueOf(methodString.uppercase())
                } catch (e: Exception) {
                    null
                }
            }
            if (method != null) {
                obj.method = method
            }
            // url and parameters are assigned unconditionally, so absent fields set them to null.
            obj.url = getString(jsonObject, FIELD_URL, null)
            obj.parameters = getStringHashMap(jsonObject, FIELD_PARAMETERS, null)
        }
        return obj
    }

    override fun convert(obj: DataStreamDefinition<*>): JSONMap {
        TODO("Not yet implemented")
    }

}
