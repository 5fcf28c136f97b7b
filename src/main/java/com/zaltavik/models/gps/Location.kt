/*
 * Latitude and longitude tagged with a projection, which defaults to WGS84. Equality includes the
 * projection. The JSON form omits the projection.
 */
package com.zaltavik.models.gps

import com.zaltavik.models.gis.CrsTransformation
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap

data class Location(val latitude: Double,
                    val longitude: Double,
                    val epsgProjection: CrsTransformation.EPSG_PROJECTION) {


    constructor(latitude:Double,longitude:Double):this(latitude,longitude,CrsTransformation.EPSG_PROJECTION.WGS84)

    /**
     * Copies the numbers but labels them WGS84 without converting, so an EPSG3857 source keeps its
     * values.
     */
    constructor(fromLocation: Location):this(fromLocation.latitude,fromLocation.longitude,CrsTransformation.EPSG_PROJECTION.WGS84)

    constructor(fromLocation: Location,epsgProjection: CrsTransformation.EPSG_PROJECTION):this(fromLocation.latitude,fromLocation.longitude,epsgProjection)




    /**
     * Keeps the source projection, unlike the single-argument copy.
     */
    fun clone(): Location = Location(this, epsgProjection)

    /**
     * @return a map:
     * <pre>{latitude:double, longitude:double}</pre>
     */

    fun toJSONMap(): JSONMap {
        return SimpleJSONMap("latitude", latitude, "longitude", longitude)
    }

    fun toDoubleArray(): Array<Double?> {
        // Order is latitude, then longitude.
        return arrayOf(latitude, longitude)
    }

    /**
     * Ignores this. It builds a WGS84 location, uses 0.0 for a missing latitude or longitude, and
     * returns null only for a null map.
     */
    fun fromJSONMap(json: JSONMap?): Location? {
        var location: Location? = null

        if (json != null) {
            location = Location(
                    let {
                        if (json.hasField("latitude"))
                            json.getDouble("latitude")!!
                        else 0.0
                    },
                    if (json.hasField("longitude"))
                        json.getDouble("longitude")!!
                    else 0.0)
        }

        return location
    }


}
