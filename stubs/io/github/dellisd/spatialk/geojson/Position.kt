// Stand-in for io.github.dellisd.spatialk.geojson.Position (spatial-k, not served here): a GeoJSON position
// [longitude, latitude(, altitude)].
package io.github.dellisd.spatialk.geojson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

class Position(val coordinates: DoubleArray) {
    init {
        require(coordinates.size >= 2) { "A position needs at least a longitude and a latitude" }
    }

    val longitude: Double get() = coordinates[0]
    val latitude: Double get() = coordinates[1]
    val altitude: Double? get() = coordinates.getOrNull(2)

    override fun equals(other: Any?): Boolean = other is Position && coordinates.contentEquals(other.coordinates)
    override fun hashCode(): Int = coordinates.contentHashCode()
    override fun toString(): String = "Position(longitude=$longitude, latitude=$latitude, altitude=$altitude)"

    companion object {
        internal fun fromJsonArray(array: JsonArray): Position = Position(array.map { it.jsonPrimitive.double }.toDoubleArray())
    }
}
