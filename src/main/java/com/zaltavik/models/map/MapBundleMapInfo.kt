/*
 * Mutable holder for one bundle map, compared by value: same class and equal id, name, center
 * point and category list.
 */
package com.zaltavik.models.map

import com.zaltavik.models.MultiValue
import com.zaltavik.models.gps.Location

/**
 * One map of a bundle. Equality and hash cover all four fields.
 */
class MapBundleMapInfo {
    var mapId: String? = null
    var name: MultiValue<String>? = null
    var centerPoint: Location? = null
    var categoryIds: List<String>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as MapBundleMapInfo

        if (mapId != other.mapId) return false
        if (name != other.name) return false
        if (centerPoint != other.centerPoint) return false
        if (categoryIds != other.categoryIds) return false

        return true
    }

    override fun hashCode(): Int {
        // Every field is a var used here, so an instance must not change while it is a key in a
        // hash set or map; all fields null give 0, since each step is 31 * 0 + 0.
        var result = mapId?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (centerPoint?.hashCode() ?: 0)
        result = 31 * result + (categoryIds?.hashCode() ?: 0)
        return result
    }
}
