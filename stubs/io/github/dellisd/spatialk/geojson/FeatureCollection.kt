// Stand-in for io.github.dellisd.spatialk.geojson.FeatureCollection (spatial-k, not served here): a GeoJSON
// FeatureCollection, printed to GeoJSON text.
package io.github.dellisd.spatialk.geojson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class FeatureCollection(
    val features: List<Feature> = emptyList(),
    val bbox: BoundingBox? = null,
) {

    fun json(): String = buildJsonObject {
        put("type", JsonPrimitive("FeatureCollection"))
        bbox?.let { put("bbox", it.toJsonArray()) }
        put("features", JsonArray(features.map { it.toJsonObject() }))
    }.toString()

    override fun equals(other: Any?): Boolean = other is FeatureCollection && other.features == features && other.bbox == bbox
    override fun hashCode(): Int = features.hashCode() * 31 + (bbox?.hashCode() ?: 0)
    override fun toString(): String = json()

}
