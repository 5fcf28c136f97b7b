package com.zaltavik.models.gis

import com.zaltavik.models.gps.Location
import com.zaltavik.models.graphics.Size
import com.zaltavik.models.map.Point

/**
 * Converts between world WGS84 locations and map coordinates, and between world and map zoom
 * levels.
 */
interface ProjectionProxy {

    fun getWorldTopLeftCornerForMap(mapTopLeftCorner:Location,osmZoom: Double,mapContainerSize:Size):Location
    fun getWorldBottomRightCornerForMap(mapBottomRightCorner:Location,osmZoom: Double,mapContainerSize:Size):Location
    /**
     * This method should be used for an instance Projection whose isMapLookingAtWorldCornersWhenOsmZoomIsZero = false.
     *
     * Transform location in WGS84 to a location  in cartesian coordinate.
     * @param worldLocation in WGS84 corrdinates.
     */
    fun toMapLocation(worldLocation: Location): Location

    /**
     *
     * This method should be used for an instance Projection whose isMapLookingAtWorldCornersWhenOsmZoomIsZero = false.
     *
     * Transform a location to a location in WGS84 coordinates.
     * @param mapLocation in a cartesian coordinate system
     */
    fun toWorldLocation(mapLocation: Location): Location



    /**
     * World zoom and map zoom are separate scales. Pass each value through the matching method
     * before using it on the other side.
     */
    fun toWorldZoom(mapZoom: Float): Float
    fun toMapZoom(worldZoom: Float): Float

    fun rotationFromNorthAtLocation(location: Location): Double

    fun getMapTopLeftCornerWorldLocation(): Location

    /**
     * Together with the top-left corner, this gives the map's world extent.
     */
    fun getMapBottomRightCorgerWorldLocation():Location

    fun isInsideMapBounds(worldLocation: Location):Boolean

    fun canIndexByTile():Boolean

    /**
     * Overload that takes a map Point instead of a Location.
     */
    fun toWorldLocation(mapPoint: Point): Location

}
