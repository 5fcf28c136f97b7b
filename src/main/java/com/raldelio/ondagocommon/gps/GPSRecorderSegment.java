package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.GeoPoint;

import java.util.Objects;

/**
 * Summary of one recorded segment; every value is set from outside, and nothing here derives
 * distance, count or times from the points.
 */
public class GPSRecorderSegment {

    /**
     * The only fixed field; geo points stored for the segment are deleted by this id.
     */
    private final String id;


    private long startTime;

    private double distanceInMeters;

    private long endTime;

    /**
     * Stays 0 until set.
     */
    private int nbGeoPoints;

    private GeoPoint lastGeoPoint;

    public GPSRecorderSegment(String id) {
        this.id = id;
    }

    /**
     * @return The segment id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return The time when the related segment have been started
     */
    public long getStartTime() {
        return this.startTime;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    /**
     * @return The distance of this segment, in meters
     */
    public double getDistanceInMeters() {
        return this.distanceInMeters;
    }


    public void setDistanceInMeters(double distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }


    /**
     * @return The time when the related segment have been finished
     */
    public long getEndTime() {
        return this.endTime;
    }


    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the number of GeoPoints in this segment. 0 means that no point is registered yet.
     */
    public int getNbGeoPoints() {
        return this.nbGeoPoints;
    }


    public void setNbGeoPoints(int nbGeoPoints) {
        this.nbGeoPoints = nbGeoPoints;
    }


    /**
     * @return the last GeoPoint of this segment, or null if none were added
     */
    public GeoPoint getLastGeoPoint() {
        return this.lastGeoPoint;
    }


    public void setLastGeoPoint(GeoPoint lastGeoPoint) {
        this.lastGeoPoint = lastGeoPoint;
    }


    /**
     * Compares every field, so two instances with the same id are unequal once any summary value
     * differs; being mutable, they must not change while held in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GPSRecorderSegment that = (GPSRecorderSegment) o;
        // Double.compare treats two NaN distances as equal and separates 0.0 from -0.0.
        return startTime == that.startTime && endTime == that.endTime && Double.compare(that.distanceInMeters, distanceInMeters) == 0 && nbGeoPoints == that.nbGeoPoints && Objects.equals(id, that.id) && Objects.equals(lastGeoPoint, that.lastGeoPoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, startTime, endTime, distanceInMeters, nbGeoPoints, lastGeoPoint);
    }

}
