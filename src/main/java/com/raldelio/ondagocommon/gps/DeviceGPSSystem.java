/*
 * Defines the contract a platform GPS layer implements. It covers permission checks and requests,
 * opening GPS settings, starting and stopping location, geofence and orientation updates, and
 * registering geofences. Results reach a listener given to setListener, while permission requests
 * and settings report through one-off callbacks.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.gps.Geofence;

import java.util.List;

@Deprecated
public interface DeviceGPSSystem {

    interface AskForPermissionCallback {
        void handleFailure(OndagoError ondagoError);
        /**
         * Receives the permission level now granted, so callers need not query
         * getCurrentPermission again.
         */
        void handleSuccess(GPSManager.GPSAccessPermission newPermission);
    }

    interface GpsStartedCallback {
        void handleSuccess();
        void handleFailure();
    }

    interface DoneCallback {
        void handleDone();
    }

    interface DeviceGPSSystemListener {
        /**
         * Altitude and accuracy arrive as separate values here, whereas getLastKnownLocation
         * bundles the same three values into a GPSLocation.
         */
        void handleNewLocation(Location location, double altitude, double accuracy, boolean isCachedLocation);
        void handleNewHeading(double heading, double accuracy);
        void handleNewBearing(double bearing, double accuracy);
        void handleEnteringGeofence(String identifier);
        void handleExitingGeofence(String identifier);
        void handleGPSAvailability(boolean available);
    }

    GPSManager.GPSAccessPermission getCurrentPermission();

    GPSLocation getLastKnownLocation();

    void setListener(DeviceGPSSystemListener listener);

    boolean isGPSEnabled();
    boolean isGPSStarted();
    boolean isGPSAlwaysUsageAllowed();
    boolean isGPSUsageAllowed();
    void askForGPSAccessPermission(AskForPermissionCallback callback);
    void startGPSSettings(GpsStartedCallback callback);

    /**
     * The accuracy level, the permission to use and whether updates continue in the background are
     * all fixed when listening starts.
     */
    void startListeningForLocationUpdates(GPSManager.GPSAccuracy gpsAccuracy, GPSManager.GPSAccessPermission accessPermission, boolean continueWhenBackgrounded);
    void stopListeningForLocationUpdates();

    void startListeningForGeofencingTransitions();
    void stopListeningForGeofencingTransitions();

    void startListeningForOrientationUpdates();
    void stopListeningForOrientationUpdates();

    void registerGeofences(List<Geofence> geofences);
    /**
     * Removal goes by string identifier, not by Geofence object, which matches the identifiers
     * given to the enter and exit callbacks.
     */
    void unregisterGeofence(String identifier);

}
