package com.zaltavik.shared.mobile.gis

import com.zaltavik.models.gis.CrsTransformation
import com.zaltavik.models.gps.Location
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * Converts between WGS84 latitude/longitude and EPSG:3857 (spherical Web Mercator), where the
 * location holds y in latitude and x in longitude, in meters.
 */
class CrsTransformationImpl : CrsTransformation {

    companion object {
        private const val EARTH_RADIUS = 6378137.0
    }

    override fun convert(location: Location, epsgProjection: CrsTransformation.EPSG_PROJECTION): Location {
        if (location.epsgProjection == epsgProjection) {
            return Location(location, epsgProjection)
        }
        return when (epsgProjection) {
            CrsTransformation.EPSG_PROJECTION.EPSG3857 -> {
                val x = Math.toRadians(location.longitude) * EARTH_RADIUS
                val y = ln(tan(PI / 4 + Math.toRadians(location.latitude) / 2)) * EARTH_RADIUS
                Location(y, x, CrsTransformation.EPSG_PROJECTION.EPSG3857)
            }
            CrsTransformation.EPSG_PROJECTION.WGS84 -> convertToWGS84(location)
        }
    }

    override fun convertToWGS84(location: Location): Location {
        val longitude = Math.toDegrees(location.longitude / EARTH_RADIUS)
        val latitude = Math.toDegrees(2 * atan(exp(location.latitude / EARTH_RADIUS)) - PI / 2)
        return Location(latitude, longitude, CrsTransformation.EPSG_PROJECTION.WGS84)
    }
}
