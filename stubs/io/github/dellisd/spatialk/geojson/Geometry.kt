// Stand-in for io.github.dellisd.spatialk.geojson.Geometry (spatial-k, not served here): a GeoJSON geometry
// object (Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, GeometryCollection), kept as
// its validated JSON object.
package io.github.dellisd.spatialk.geojson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Unlike spatial-k, where Geometry is a sealed class whose subclasses such as Point and Polygon
 * hold parsed positions, this stub is a single class that keeps the validated JSON object and its
 * GeoJSON type string.
 */
class Geometry private constructor(val type: String, private val jsonObject: JsonObject) {

    fun json(): String = jsonObject.toString()

    internal fun toJsonObject(): JsonObject = jsonObject

    override fun equals(other: Any?): Boolean = other is Geometry && other.jsonObject == jsonObject
    override fun hashCode(): Int = jsonObject.hashCode()
    override fun toString(): String = "Geometry($type)"

    companion object {
        private val TYPES = setOf("Point", "MultiPoint", "LineString", "MultiLineString", "Polygon", "MultiPolygon", "GeometryCollection")

        internal fun fromJsonObject(json: JsonObject): Geometry {
            val type = (json["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            require(type != null && type in TYPES) { "Not a GeoJSON geometry type: $type" }
            if (type == "GeometryCollection") {
                json["geometries"]?.jsonArray?.forEach { fromJsonObject(it.jsonObject) }
                    ?: throw IllegalArgumentException("GeometryCollection without geometries")
            } else {
                val coordinates = json["coordinates"] as? JsonArray
                    ?: throw IllegalArgumentException("$type without coordinates")
                checkDepth(coordinates, depthOf(type))
            }
            return Geometry(type, json)
        }

        private fun depthOf(type: String) = when (type) {
            "Point" -> 0
            "MultiPoint", "LineString" -> 1
            "MultiLineString", "Polygon" -> 2
            else -> 3
        }

        // Every leaf array must be a position (numbers), nested `depth` arrays deep.
        private fun checkDepth(array: JsonArray, depth: Int) {
            if (depth == 0) {
                Position.fromJsonArray(array)
            } else {
                array.forEach { checkDepth(it.jsonArray, depth - 1) }
            }
        }
    }
}
