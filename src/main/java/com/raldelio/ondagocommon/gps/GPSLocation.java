/*
 * Holds a location together with its altitude and accuracy in final fields set once in the
 * constructor, and is the type DeviceGPSSystem.getLastKnownLocation returns. Equality and hashing
 * cover all three values.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.Location;

@Deprecated
public class GPSLocation {

    private final Location location;
    private final double altitude;
    private final double accuracy;

    public GPSLocation(Location location, double altitude, double accuracy) {
        this.location = location;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public Location getLocation() {
        return location;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Folds each double's 64-bit pattern into an int, the same fields equals compares, so
        // equal objects hash alike.
        temp = Double.doubleToLongBits(accuracy);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(altitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GPSLocation other = (GPSLocation) obj;
        // Bit-pattern comparison treats NaN as equal to NaN and 0.0 as different from -0.0,
        // matching the hashing above.
        if (Double.doubleToLongBits(accuracy) != Double.doubleToLongBits(other.accuracy))
            return false;
        if (Double.doubleToLongBits(altitude) != Double.doubleToLongBits(other.altitude))
            return false;
        // A null location equals only another null location.
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        return true;
    }

}
