package com.raldelio.ondagocommon.map.geojson

/**
 * A GeoJSON feature of the map engine, drawn for a map element (a shape or an annotation), with the
 * properties its layers style it by.
 *
 * Written in Kotlin because the map engine's features implement it with Kotlin properties.
 */
interface GeoJSONFeature {

    /**
     * The underlying feature object of the map engine.
     */
    val feature: Any?

    val isAnnotation: Boolean

    val isShape: Boolean

    /**
     * Starts a set of property changes, applied together by [commitBatchUpdate].
     */
    fun startBatchUpdate()

    fun commitBatchUpdate()

    fun addStringProperty(key: String?, value: String?)

    fun getStringProperty(key: String?): String?

    fun addNumberProperty(key: String?, value: Number?)

    fun getNumberProperty(key: String?): Number?

    fun addBooleanProperty(key: String?, value: Boolean?)

    fun getBooleanProperty(key: String?): Boolean?

    fun addFloatArrayProperty(key: String?, value: FloatArray?)

    fun getFloatArrayProperty(key: String?): FloatArray?
}
