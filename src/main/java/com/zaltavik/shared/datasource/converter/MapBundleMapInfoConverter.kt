/*
 * Converts one map entry of a bundle between a JSON map and MapBundleMapInfo; MapBundleConverter
 * uses it for its mapInfos list. Both directions share the four keys below and skip absent values
 * instead of writing nulls.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.map.MapBundleMapInfo

class MapBundleMapInfoConverter : BaseConverter<MapBundleMapInfo>() {

    override fun convert(jsonObject: JSONMap): MapBundleMapInfo {
        val mapBundleMapInfo = MapBundleMapInfo()

        mapBundleMapInfo.mapId = getString(jsonObject, FIELD_MAP_ID, null)
        mapBundleMapInfo.name = getStringMultiValue(jsonObject, FIELD_NAME, null)
        mapBundleMapInfo.centerPoint = getLocation(jsonObject, FIELD_CENTER_POINT, null)

        // Checks the raw list first, so categoryIds stays at its default when the key is absent.
        if (getList(jsonObject, FIELD_CATEGORIES, null) != null) {
            mapBundleMapInfo.categoryIds = getStringList(jsonObject, FIELD_CATEGORIES, null)
        }

        return mapBundleMapInfo
    }

    override fun convert(mapBundleMapInfo: MapBundleMapInfo): JSONMap {
        val jsonMap = SimpleJSONMap()

        if (mapBundleMapInfo.mapId != null) {
            jsonMap.put(FIELD_MAP_ID, mapBundleMapInfo.mapId)
        }
        if (mapBundleMapInfo.name != null) {
            jsonMap.put(FIELD_NAME, mapBundleMapInfo.name?.toJSONMap())
        }
        if (mapBundleMapInfo.centerPoint != null) {
            // The center point is written as a map with separate latitude and longitude keys,
            // unlike the latLong array MapBundleConverter uses for the bundle center. On reading,
            // it goes through getLocation.
            val latitude = mapBundleMapInfo.centerPoint?.latitude
            val longitude = mapBundleMapInfo.centerPoint?.longitude

            if (latitude != null && longitude != null) {
                jsonMap.put(
                    FIELD_CENTER_POINT, SimpleJSONMap(
                        "latitude", latitude,
                        "longitude", longitude
                    )
                )
            }
        }
        if (mapBundleMapInfo.categoryIds != null) {
            // A list that is present but empty is still written, as an empty array.
            jsonMap.put(FIELD_CATEGORIES, SimpleJSONList(mapBundleMapInfo.categoryIds!!))
        }

        return jsonMap
    }

    companion object {
        const val FIELD_MAP_ID = "mapId"
        const val FIELD_NAME = "name"
        const val FIELD_CENTER_POINT = "centerPoint"
        const val FIELD_CATEGORIES = "categories"
    }
}
