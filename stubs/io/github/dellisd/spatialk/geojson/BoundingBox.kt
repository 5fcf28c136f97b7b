// Stand-in for io.github.dellisd.spatialk.geojson.BoundingBox (spatial-k, not served here): a GeoJSON "bbox"
// [west, south, east, north] (or with altitudes: 6 numbers).
package io.github.dellisd.spatialk.geojson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

class BoundingBox(val coordinates: DoubleArray) {
    init {
        require(coordinates.size == 4 || coordinates.size == 6) { "A bbox holds 4 or 6 numbers, not ${coordinates.size}" }
    }

    internal fun toJsonArray(): JsonArray = JsonArray(coordinates.map { JsonPrimitive(it) })

    override fun equals(other: Any?): Boolean = other is BoundingBox && coordinates.contentEquals(other.coordinates)
    override fun hashCode(): Int = coordinates.contentHashCode()
    override fun toString(): String = "BoundingBox(${coordinates.contentToString()})"

    companion object {
        internal fun fromJsonArray(array: JsonArray): BoundingBox = BoundingBox(array.map { it.jsonPrimitive.double }.toDoubleArray())
    }
}
