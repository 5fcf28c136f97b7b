package com.zaltavik.models.gis

import com.zaltavik.models.gps.Location

interface CrsTransformation {


    /**
     * @param location the location to convert (must be in WGS84)
     * @param epsgProjection the target espg projection
     * @return a new instace converted in given espg projection
     */
    fun convert(location: Location, epsgProjection: CrsTransformation.EPSG_PROJECTION): Location


    /**
     * @param location must be in espg 3857
     * @return an instance in WGS84.
     */
    fun convertToWGS84(location: Location): Location


    /**
     * Projections a Location can be tagged with: WGS84 latitude/longitude, or EPSG:3857 Web
     * Mercator.
     */
    enum class EPSG_PROJECTION {
        WGS84,
        EPSG3857
    }
}
