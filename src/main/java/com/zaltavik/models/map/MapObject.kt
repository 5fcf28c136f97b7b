/*
 * Mutable form model describing a map object: its datasource id, name, properties, default and
 * selected style predicates, object type, source layer, datasource filter and map layer type.
 * These carry the same kinds of values that MapLayer takes in its constructor. It implements
 * FormModelObject for key-based field access.
 */
package com.zaltavik.models.map

import com.zaltavik.models.MultiValue
import com.zaltavik.models.Predicate
import com.zaltavik.models.controller.form.FormModelObject
import com.zaltavik.models.json.JSONMap

class MapObject : FormModelObject {

    var datasourceId: String? = null
    var name: MultiValue<String>? = null

    var properties: JSONMap? = null

    /**
     * Both style lists start empty rather than null.
     */
    var stylePredicates: List<StylePredicate> = mutableListOf()
    var selectedStylePredicates: List<StylePredicate> = mutableListOf()
    var type: ObjectType? = null

    var sourceLayer: String? = null
    var datasourceFilterPredicate: Predicate? = null

    // Map layer type
    var mapLayerType: MapLayer.LayerType? = null

    enum class ObjectType {
        LAYER,
        PATH,
        POINT,
    }

    /**
     * Holds the same geometry values as the first six MapLayer.LayerType constants, without
     * RECORD, ROUTE and RASTER.
     */
    enum class GeometryType {
        POINT,
        MULTI_POINT,
        LINE,
        MULTI_LINE,
        POLYGON,
        MULTI_POLYGON,
    }

    enum class POIType {
        NORMAL,
        TERRAIN_REPORT,
        EMERGENCY,
    }

    override fun <T> set(key: String, value: T) {
        TODO("Not yet implemented")
    }

    override operator fun get(fieldName: String): Any? {
        TODO("To be translated to Kotlin")
    }

    override fun hasField(fieldName: String): Boolean {
        TODO("Not yet implemented")
    }

    override fun getDateFormats(): List<String> {
        TODO("Not yet implemented")
    }
}
