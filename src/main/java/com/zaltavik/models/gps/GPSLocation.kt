/*
 * Location plus altitude and accuracy; equality compares all three fields.
 */
package com.zaltavik.models.gps

data class GPSLocation(val location: Location,
                       val altitude: Double,
                       val accuracy: Double)
