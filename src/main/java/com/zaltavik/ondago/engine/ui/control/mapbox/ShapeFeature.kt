/*
 * Adapts a Mapbox GeoJSON Feature to the shared GeoJSONFeature and BaseFeature interfaces by
 * forwarding each property read and write to the wrapped feature. Float arrays have no typed
 * accessor on Feature, so they are stored as JSON arrays and rebuilt on read. Batch update calls
 * do nothing, since each write goes straight to the feature.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature
import com.mapbox.geojson.Feature

class ShapeFeature(override val feature: Feature) : GeoJSONFeature, BaseFeature {
    /**
     * The JvmName keeps this method from clashing on the JVM with the getter generated for the
     * overridden feature property.
     */
    @JvmName("getWrappedFeature") fun getFeature(): Feature {
        return feature
    }

    override fun commitBatchUpdate() {}

    override fun startBatchUpdate() {}

    override fun getStringProperty(key: String?): String? {
        return getFeature().getStringProperty(key)
    }

    override fun addStringProperty(key: String?, value: String?) {
        getFeature().addStringProperty(key, value)
    }

    override fun addNumberProperty(key: String?, value: Number?) {
        getFeature().addNumberProperty(key, value)
    }

    override fun getNumberProperty(key: String?): Number? {
        return getFeature().getNumberProperty(key)
    }

    override fun addBooleanProperty(key: String?, value: Boolean?) {
        getFeature().addBooleanProperty(key, value)
    }

    override fun getBooleanProperty(key: String?): Boolean? {
        return getFeature().getBooleanProperty(key)
    }

    /**
     * A null array writes nothing and leaves any earlier value under the key in place; [1.5f, 2f]
     * is stored as the JSON array [1.5, 2.0].
     */
    override fun addFloatArrayProperty(key: String?, value: FloatArray?) {
        if (value != null) {
            val array = JsonArray()
            for (`val` in value) array.add(`val`)
            getFeature().addProperty(key, array as JsonElement)
        }
    }

    /**
     * Returns null when the key is absent; otherwise the stored value must be a numeric JSON
     * array, read element by element, so [1.5, 2.0] gives a FloatArray of size 2.
     */
    override fun getFloatArrayProperty(key: String?): FloatArray? {
        if (getFeature().hasProperty(key)) {
            val jsonArray = getFeature().getProperty(key).asJsonArray
            val ret = FloatArray(jsonArray.size())
            var i = 0
            for (el in jsonArray) {
                ret[i] = el.asFloat
                i++
            }
            return ret
        }
        return null
    }

    override val isAnnotation: Boolean get() {
        return false
    }

    override val isShape: Boolean get() {
        return true
    }

}
