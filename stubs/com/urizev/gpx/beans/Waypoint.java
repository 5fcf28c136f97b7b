// Stand-in for the GPX parser com.urizev.gpx (no published coordinates found):
// a GPX point (wpt, rtept, trkpt): latitude, longitude and name.
package com.urizev.gpx.beans;

public class Waypoint {

    private Double latitude;
    private Double longitude;
    private String name;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
