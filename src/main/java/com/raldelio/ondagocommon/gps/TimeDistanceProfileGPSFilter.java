/*
 * Decides whether a new GPS reading is kept. A reading passes when it moved far enough, turned
 * enough, or came late enough, and it must also be at least a minimum gap after the last kept
 * time. Each test remembers its own last value and updates it only when that test passes, so
 * results depend on the order of calls. setup changes the thresholds without clearing these
 * remembered values. equals and hashCode look only at the thresholds.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.Objects;

public class TimeDistanceProfileGPSFilter implements GPSFilter {

    /**
     * lastLocation stays null until the first distance check passes. lastHeading and lastTime use
     * 0 to mean that no earlier value exists.
     */
    private Location lastLocation;
    private double lastHeading;
    private long lastTime;

    private double minimumDistanceDelta;
    private double minimumHeadingDelta;
    private long minimumTimeDelta;
    private long minimumMillisecondsBetweenPoints;

    /**
     * minimumDistanceDelta is in meters, because it is compared with GPSUtils.getDistanceInMeters.
     * The two time thresholds are compared with plain differences of currentTime.
     */
    public TimeDistanceProfileGPSFilter(double minimumDistanceDelta, double minimumHeadingDelta, long minimumTimeDelta, long minimumMillisecondsBetweenPoints) {
        setup(minimumDistanceDelta, minimumHeadingDelta, minimumTimeDelta, minimumMillisecondsBetweenPoints);
    }

    public double getMinimumDistanceDelta() {
        return minimumDistanceDelta;
    }

    public double getMinimumHeadingDelta() {
        return minimumHeadingDelta;
    }

    public long getMinimumTimeDelta() {
        return minimumTimeDelta;
    }

    public long getMinimumMillisecondsBetweenPoints() {
        return minimumMillisecondsBetweenPoints;
    }

    public void setup(double minimumDistanceDelta, double minimumHeadingDelta, long minimumTimeDelta, long minimumMillisecondsBetweenPoints) {
        this.minimumDistanceDelta = minimumDistanceDelta;
        this.minimumHeadingDelta = minimumHeadingDelta;
        this.minimumTimeDelta = minimumTimeDelta;
        this.minimumMillisecondsBetweenPoints = minimumMillisecondsBetweenPoints;
    }

    @Override
    public boolean isValid(Location currentLocation, double currentHeading, long currentTime) {

        boolean distanceIsValid = false;
        boolean headingIsValid = false;
        boolean timeDeltaIsValid = false;
        boolean millisecondsDeltaIsValid = false;

        if (currentLocation != null) {
            if(lastLocation == null) {
                distanceIsValid = true;
            } else {
                // Example: with a 10 m threshold, a reading 4 m from the last accepted location
                // fails the distance test and keeps the old reference point.
                distanceIsValid = GPSUtils.getDistanceInMeters(currentLocation, lastLocation) >= minimumDistanceDelta;
            }

            if(distanceIsValid) {
                lastLocation = currentLocation;
            }

            // Wraps around the circle so the smaller angle is used. Example: last 350 and current
            // 10 give 340, then 360 - 340 = 20.
            double headingDelta = Math.abs(currentHeading - lastHeading);
            if(headingDelta > 180) {
                headingDelta = 360 - headingDelta;
            }
            // A remembered heading of exactly 0 counts as unset, so after a reading with heading 0
            // any heading passes.
            if(lastHeading == 0) {
                headingIsValid = true;
            } else {
                headingIsValid = headingDelta >= minimumHeadingDelta;
            }

            if(headingIsValid) {
                lastHeading = currentHeading;
            }

            long timeDelta = currentTime - lastTime;

            // A zero time delta is accepted
            if(timeDelta == 0) {
                millisecondsDeltaIsValid = true;
            } else {
                millisecondsDeltaIsValid = timeDelta >= minimumMillisecondsBetweenPoints;
            }

            // On the first call lastTime is 0, so the elapsed-time test passes regardless of its
            // value.
            if(lastTime == 0) {
                timeDeltaIsValid = true;
            } else {
                timeDeltaIsValid = timeDelta >= minimumTimeDelta;
            }

            // lastTime advances only when both time tests pass. A reading kept for distance or
            // heading alone therefore does not restart the time window.
            if(timeDeltaIsValid && millisecondsDeltaIsValid) {
                lastTime = currentTime;
            }
        }

        // The minimum gap can veto a reading that passed any other test. Example: last kept time
        // 1000, current 1500 and a 1000 ms gap give a delta of 500, so the result is false even
        // after a large move.
        return (distanceIsValid || headingIsValid || timeDeltaIsValid) && millisecondsDeltaIsValid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeDistanceProfileGPSFilter that = (TimeDistanceProfileGPSFilter) o;
        return Double.compare(that.minimumDistanceDelta, minimumDistanceDelta) == 0 && Double.compare(that.minimumHeadingDelta, minimumHeadingDelta) == 0 && minimumTimeDelta == that.minimumTimeDelta && minimumMillisecondsBetweenPoints == that.minimumMillisecondsBetweenPoints;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minimumDistanceDelta, minimumHeadingDelta, minimumTimeDelta, minimumMillisecondsBetweenPoints);
    }
}
