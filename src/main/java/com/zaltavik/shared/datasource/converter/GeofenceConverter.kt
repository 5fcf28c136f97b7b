/*
 * Converts a Geofence to and from a JSONMap holding an id, a location, a radius in meters and an
 * active flag. A Geofence is built only when both the id and the location can be read.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.gps.Geofence
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap

class GeofenceConverter : BaseConverter<Geofence>() {

    override fun convert(jsonObject: JSONMap): Geofence? {
        var geofence: Geofence? = null

        val id = getString(jsonObject, FIELD_ID)
        val location = getLocation(jsonObject, FIELD_LOCATION)
        val radiusInMeters = getInt(jsonObject, FIELD_RADIUS_IN_METERS, 0)

        // A missing id or location returns null, while a missing radius is taken as 0.
        if (id != null && location != null) {
            geofence = Geofence(
                id,
                location,
                radiusInMeters
            )

            geofence.active = getBoolean(jsonObject, FIELD_ACTIVE, false)
        }

        return geofence
    }

    override fun convert(obj: Geofence): JSONMap {
        val map = SimpleJSONMap()

        map.put(FIELD_ID, obj.id)
        putLocation(map, FIELD_LOCATION, obj.location)
        map.put(FIELD_RADIUS_IN_METERS, obj.radiusInMeters)

        // active is written only when true. Because reading defaults it to false, a false flag
        // round-trips as an absent key.
        if (obj.active) {
            map.put(FIELD_ACTIVE, obj.active)
        }

        return map
    }

    companion object {

        ///////////////////////////////////////////////////////////////////////////
        // JSON fields
        ///////////////////////////////////////////////////////////////////////////

        const val FIELD_ID = "id"
        const val FIELD_LOCATION = "location"
        const val FIELD_RADIUS_IN_METERS = "radiusInMeters"
        const val FIELD_ACTIVE = "active"
    }
}
