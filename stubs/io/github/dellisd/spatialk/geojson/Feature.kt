// Stand-in for io.github.dellisd.spatialk.geojson.Feature (spatial-k, not served here): a GeoJSON Feature with
// kotlinx.serialization JSON properties, parsed from and printed to GeoJSON text.
package io.github.dellisd.spatialk.geojson

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class Feature(
    val geometry: Geometry?,
    properties: Map<String, JsonElement> = emptyMap(),
    val id: String? = null,
    val bbox: BoundingBox? = null,
) {
    private val _properties: MutableMap<String, JsonElement> = properties.toMutableMap()

    val properties: Map<String, JsonElement> get() = _properties

    fun setStringProperty(key: String, value: String?) {
        _properties[key] = JsonPrimitive(value)
    }

    fun json(): String = toJsonObject().toString()

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("Feature"))
        bbox?.let { put("bbox", it.toJsonArray()) }
        put("geometry", geometry?.toJsonObject() ?: JsonNull)
        id?.let { put("id", JsonPrimitive(it)) }
        put("properties", JsonObject(_properties))
    }

    override fun equals(other: Any?): Boolean =
        other is Feature && other.geometry == geometry && other._properties == _properties && other.id == id && other.bbox == bbox

    override fun hashCode(): Int = listOf(geometry, _properties, id, bbox).hashCode()

    override fun toString(): String = json()

    companion object {
        /** Parses a GeoJSON Feature; throws (SerializationException, IllegalArgumentException) on anything else. */
        fun fromJson(json: String): Feature = fromJsonObject(Json.parseToJsonElement(json).jsonObject)

        internal fun fromJsonObject(json: JsonObject): Feature {
            val type = (json["type"] as? JsonPrimitive)?.content
            require(type == "Feature") { "Object \"type\" is not \"Feature\": $type" }
            val geometry = when (val g = json["geometry"]) {
                null, JsonNull -> null
                else -> Geometry.fromJsonObject(g.jsonObject)
            }
            val properties = when (val p = json["properties"]) {
                null, JsonNull -> emptyMap()
                else -> p.jsonObject
            }
            val id = (json["id"] as? JsonPrimitive)?.content
            val bbox = (json["bbox"] as? JsonArray)?.let { BoundingBox.fromJsonArray(it) }
            return Feature(geometry, properties, id, bbox)
        }
    }
}
