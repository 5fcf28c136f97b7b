/*
 * Adapts a Mapbox GeoJSON Feature to GeoJSONFeature, flagged as an annotation rather than a shape.
 * Typed property reads and writes go straight to the wrapped feature. Float arrays are stored as
 * JSON arrays of numbers and rebuilt on read. The batch hooks do nothing, so every write takes
 * effect at once.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.google.gson.JsonArray
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.mapbox.geojson.Feature

class AnnotationFeature(override val feature: Feature) : GeoJSONFeature, BaseFeature {
    override val isAnnotation: Boolean
        get() = true
    override val isShape: Boolean
        get() = false

    override fun startBatchUpdate() { }

    override fun commitBatchUpdate() { }

    override fun addBooleanProperty(key: String?, value: Boolean?) {
        feature.addBooleanProperty(key, value)
    }

    override fun getBooleanProperty(key: String?): Boolean {
        return feature.getBooleanProperty(key)
    }

    override fun getStringProperty(key: String?): String {
        return feature.getStringProperty(key)
    }

    override fun addStringProperty(key: String?, value: String?) {
        feature.addStringProperty(key, value)
    }

    override fun getNumberProperty(key: String?): Number {
        return feature.getNumberProperty(key)
    }

    override fun addNumberProperty(key: String?, value: Number?) {
        feature.addNumberProperty(key, value)
    }

    /**
     * Returns null when the key is absent; otherwise each element is read with asFloat, so [1,
     * 2.5] yields 1f and 2.5f. Gson's asJsonArray throws if the stored property is not an array.
     */
    override fun getFloatArrayProperty(key: String?): FloatArray? {
        if(feature.hasProperty(key)) {
            val array = feature.getProperty(key).asJsonArray
            val floatArray = FloatArray(array.size())

            array.forEachIndexed { index, jsonElement ->
                floatArray[index] = jsonElement.asFloat
            }

            return floatArray
        }
        return null
    }

    /**
     * A null value leaves the feature unchanged and does not remove an existing property; each
     * float is added as a JSON number in order.
     */
    override fun addFloatArrayProperty(key: String?, value: FloatArray?) {
        value?.apply {
            val array = JsonArray().apply {
                value.forEach { element ->
                    add(element)
                }
            }

            feature.addProperty(key, array)
        }
    }
}
