/*
 * Circle of radiusInMeters around location; the short constructor starts it inactive.
 */
package com.zaltavik.models.gps

data class Geofence(val id: String, val location: Location, val radiusInMeters: Int, var active:Boolean) {

    constructor(id: String, location: Location, radiusInMeters: Int) : this(id, location, radiusInMeters, false)
}
