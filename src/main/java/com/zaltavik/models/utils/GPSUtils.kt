/*
 * Geographic helpers over Location values given in degrees. They cover great-circle distance by
 * the haversine formula on a sphere of radius EARTH_RADIUS, rhumb-line bearing, the point reached
 * from a start by distance and bearing, bounding corners, and point-in-radius, point-in-box and
 * box-overlap tests. getLocationAtMidPoint chains getDistanceInMeters, getBearing and the
 * bearing-based getLocationAtDistance. Angles go through toRadians and toDegrees from MathUtils. A
 * null location yields 0, null or false instead of throwing, and the split helper extrapolates
 * metres travelled from timestamps in seconds.
 */
package com.zaltavik.models.utils

import com.zaltavik.models.Rect
import com.zaltavik.models.gps.Location
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Shared by the distance and destination formulas; both convert to metres by multiplying or
 * dividing by 1000.
 */
private const val EARTH_RADIUS = 6371f // in Kilometers
/**
 * Either location null returns 0, so a missing location reads as zero distance.
 */
fun getDistanceInMeters(location1: Location?, location2: Location?): Float {

    if (location1 != null && location2 != null) {
        // haversine formula
        val latitude1Rad = toRadians(location1.latitude)
        val latitude2Rad = toRadians(location2.latitude)
        val deltaLatitudeRad = toRadians(location2.latitude - location1.latitude)
        val deltaLongitudeRad = toRadians(location2.longitude - location1.longitude)

        // a is the squared half-chord between the points, and atan2(sqrt(a), sqrt(1 - a)) is half
        // the central angle. Example: points 1 degree of latitude apart on one meridian give a ≈
        // 7.6e-5, a central angle of about 0.01745 rad, and 6371 * 0.01745 * 1000 ≈ 111,195 m.
        val a = sin(deltaLatitudeRad / 2) * sin(deltaLatitudeRad / 2) +
                cos(latitude1Rad) * cos(latitude2Rad) *
                sin(deltaLongitudeRad / 2) * sin(deltaLongitudeRad / 2)

        // Computed in Double and narrowed to Float, so at around 10,000 km adjacent representable
        // values are about a metre apart.
        return (EARTH_RADIUS * 2 * atan2(sqrt(a), sqrt(1 - a)) * 1000).toFloat()
    }
    return 0f
}

// rhumb line bearing, in degrees
fun getBearing(startLocation: Location, destinationLocation: Location): Double {
    val lat1 = toRadians(startLocation.latitude)
    val long1 = toRadians(startLocation.longitude)
    val lat2 = toRadians(destinationLocation.latitude)
    val long2 = toRadians(destinationLocation.longitude)
    var dLon = long2 - long1
    // dPhi is the change in Mercator-projected latitude, which makes the rhumb line straight so
    // atan2(dLon, dPhi) gives its constant heading.
    val dPhi = ln(tan(lat2 / 2 + PI / 4) / tan(lat1 / 2 + PI / 4))
    // take the shorter way across the antimeridian
    if (abs(dLon) > PI) {
        // Example: from longitude 170 to -170, dLon is -340 degrees in radians, which becomes 2π +
        // dLon = 20 degrees, so the path heads east across 180.
        dLon = if (dLon > 0) -(2 * PI - dLon) else 2 * PI + dLon
    }
    val bearing = toDegrees(atan2(dLon, dPhi))
    // atan2 returns -180..180 measured clockwise from north; adding 360 and taking the remainder
    // maps it to 0..360, so -90 becomes 270.
    return (bearing + 360) % 360
}

/**
 * The result is not clamped to the destination: a distance longer than the gap continues past it
 * on the same heading.
 */
fun getLocationAtDistance(
    startLocation: Location,
    destinationLocation: Location,
    distanceInMeters: Double
): Location? {
    return getLocationAtDistance(startLocation, distanceInMeters, getBearing(startLocation, destinationLocation))
}

// in degrees
fun getLocationAtDistance(
    startLocation: Location?,
    distanceInMeters: Double,
    angleInDegrees: Double
): Location? {
    if (startLocation == null) return null

    val latitude1Rad = toRadians(startLocation.latitude)
    val longitude1Rad = toRadians(startLocation.longitude)
    val bearingRad = toRadians(angleInDegrees)

    val distanceInKilometers = distanceInMeters / 1000
    // Arc length over radius gives radians, e.g. 1000 m is 1 / 6371 ≈ 1.57e-4 rad.
    val angularDistance = distanceInKilometers / EARTH_RADIUS

    // With a bearing of 0 this reduces to latitude1Rad + angularDistance, a move due north.
    val latitude2Rad = asin(
        (sin(latitude1Rad) * cos(angularDistance)) +
                (cos(latitude1Rad) * sin(angularDistance) * cos(
                    bearingRad
                ))
    )
    // The longitude is not wrapped, so a path crossing the antimeridian can return a value beyond
    // ±180.
    val longitude2Rad = longitude1Rad + atan2(
        sin(bearingRad) * sin(angularDistance) * cos(
            latitude1Rad
        ),
        cos(angularDistance) - (sin(latitude1Rad) * sin(latitude2Rad))
    )

    val latitude2Degrees = toDegrees(latitude2Rad)
    val longitude2Degrees = toDegrees(longitude2Rad)

    return Location(latitude2Degrees, longitude2Degrees)
}

fun getLocationAtMidPoint(startLocation: Location?, endLocation: Location?): Location? {
    return if (startLocation != null && endLocation != null) {
        getLocationAtDistance(
            startLocation,
            endLocation,
            (getDistanceInMeters(startLocation, endLocation) / 2).toDouble()
        )
    } else {
        null
    }
}

/**
 * A plain mean of degrees, not a spherical centroid: 179 and -179 average to 0. An empty list
 * divides 0.0 by 0 and gives NaN coordinates.
 */
fun computeCenterLocation(locations: List<Location>): Location {
    val count = locations.size
    var latitude = 0.0
    var longitude = 0.0
    locations.forEach {
        latitude += it.latitude
        longitude += it.longitude
    }
    return Location(latitude / count, longitude / count)
}

/**
 * Null entries are skipped; the seeds mean an empty or all-null list yields Location(-90, 180).
 */
fun getTopLeftCorner(locations: List<Location?>?): Location? {
    if (locations == null) return null
    var maxLatitude = -90.0
    var minLongitude = 180.0
    locations.forEach {
        if (it != null) {
            maxLatitude = Math.max(maxLatitude, it.latitude)
            minLongitude = Math.min(minLongitude, it.longitude)
        }
    }
    return Location(maxLatitude, minLongitude)
}

/**
 * Mirror of getTopLeftCorner; an empty or all-null list yields Location(90, -180).
 */
fun getBottomRightCorner(locations: List<Location?>?): Location? {
    if (locations == null) return null
    var minLatitude = 90.0
    var maxLongitude = -180.0
    locations.forEach {
        if (it != null) {
            minLatitude = Math.min(minLatitude, it.latitude)
            maxLongitude = Math.max(maxLongitude, it.longitude)
        }
    }
    return Location(minLatitude, maxLongitude)
}

/**
 * Inclusive: a point exactly radiusInMeters away counts as inside. A null location or center gives
 * distance 0, which is true for any non-negative radius.
 */
fun isWithinRadius(location: Location?, centerLocation: Location?, radiusInMeters: Int): Boolean {
    return getDistanceInMeters(centerLocation, location) <= radiusInMeters
}

fun isWithinBounds(location: Location?, topLeft: Location?, bottomRight: Location?): Boolean {
    if (location == null || topLeft == null || bottomRight == null) {
        return false
    }
    val latitude = location.latitude
    val longitude = location.longitude
    // Expects topLeft to be north-west of bottomRight. If topLeft.longitude is greater, as for a
    // box spanning 170 to -170, no longitude passes both tests.
    return latitude <= topLeft.latitude && latitude >= bottomRight.latitude && longitude >= topLeft.longitude && longitude <= bottomRight.longitude
}

fun intersects(
    perimeter1TopLeft: Location?,
    perimeter1BottomRight: Location?,
    perimeter2TopLeft: Location?,
    perimeter2BottomRight: Location?
): Boolean {
    return if (perimeter1TopLeft != null && perimeter1BottomRight != null && perimeter2TopLeft != null && perimeter2BottomRight != null) {
        // Each box becomes a Rect built from its bottom-right latitude and longitude followed by
        // its top-left ones, and the overlap test is left to Rect.intersects.
        Rect(
            perimeter1BottomRight.latitude,
            perimeter1BottomRight.longitude,
            perimeter1TopLeft.latitude,
            perimeter1TopLeft.longitude
        ).intersects(
            Rect(
                perimeter2BottomRight.latitude,
                perimeter2BottomRight.longitude,
                perimeter2TopLeft.latitude,
                perimeter2TopLeft.longitude
            )
        )
    } else false
}

/**
 * Estimates metres covered now from the latest split, using the speed between the last two splits
 * or a default speed.
 */
fun computeTravelledDistanceSinceCurrentSplit(
    currentTimestampInSeconds: Long,
    currentSplitDistance: Double,
    currentSplitTimestampInSeconds: Long,
    lastSplitDistance: Double,
    lastSplitTimestampInSeconds: Long,
    defaultSpeedInKMH: Double
): Double {
    val elapsedSecondsSinceSplit = currentTimestampInSeconds - currentSplitTimestampInSeconds
    // A current time before the split returns 0.0, not the split distance.
    if (elapsedSecondsSinceSplit < 0) return 0.0
    // Falls back when the last split is unusable: no progress in distance or time, or a
    // non-positive timestamp. These checks also keep the divisor below positive. Example: 36 km/h
    // is 10 m/s, so a split at 500 m plus 30 s gives 800 m.
    if (currentSplitDistance <= lastSplitDistance || currentSplitTimestampInSeconds <= lastSplitTimestampInSeconds || lastSplitTimestampInSeconds <= 0) {
        return currentSplitDistance + (defaultSpeedInKMH * 1000 / 3600) * elapsedSecondsSinceSplit
    } else {
        val meterPerSeconds =
            (currentSplitDistance - lastSplitDistance) / (currentSplitTimestampInSeconds - lastSplitTimestampInSeconds)
        // Example: 400 m at 100 s and 1000 m at 200 s give 6 m/s; at 250 s the result is 1000 + 6
        // * 50 = 1300 m.
        return currentSplitDistance + meterPerSeconds * elapsedSecondsSinceSplit
    }
}

/**
 * Extension form of getDistanceInMeters(location1, location2).
 */
@JvmName("getDistanceInMetersTo")
fun Location.getDistanceInMeters(location: Location?): Float = getDistanceInMeters(this, location)

/**
 * Extension form of isWithinRadius(location, centerLocation, radiusInMeters).
 */
@JvmName("isWithinRadiusOf")
fun Location.isWithinRadius(centerLocation: Location?, radiusInMeters: Int): Boolean =
    isWithinRadius(this, centerLocation, radiusInMeters)
