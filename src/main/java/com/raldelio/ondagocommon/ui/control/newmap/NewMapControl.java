/*
 * Declares what a platform map view offers to shared code: projection setup, style registration,
 * layers by id, zoom and camera control, rotation, callouts, and location lookups. It also covers
 * snapshots, through MapSnapshotProvider. The map reports taps, drags, camera moves and readiness
 * through listener and callback interfaces. Long-running operations such as centering or adding
 * layers report completion through DoneCallback.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.raldelio.ondagocommon.ui.tile.TileProvider;

import java.util.List;

public interface NewMapControl extends NativeControl, MapSnapshotProvider {

    /**
     * Receives user interaction and camera events; listeners are added and removed with
     * addListener and removeListener.
     */
    interface NewMapControlListener {
        /**
         * A tap carries its coordinate, the camera state (OSM zoom, rotation, tilt), a radius,
         * optional screen offsets, and the map elements found there.
         */
        boolean onMapTapped(
                Location clickCoordinate,
                double osmZoom, double rotation, double tiltAngle, double radius,
                Float pixelsFromLeft, Float pixelsFromTop,
                List<MapElement> elements
        );
        void onMapElementDragged(String nodeId, Location newCoordinate);
        void onMapElementDropped(String nodeId, Location newCoordinate);
        boolean onMapElementsTouched(List<String> ids, Location newCoordinate);
        void onUserLocationTouched(Location coordinate);
        /**
         * The flag tells whether a camera animation is still running when the user moves the map.
         */
        void onUserMovedMap(boolean animationInProgress);
        void onVisibleBoundsChanged(Location southWest, Location northEast);
        void onUserScrolledMap();
    }

    /**
     * Reports the stages of map startup in turn: styles can be registered, the style is fully
     * loaded, and the map is ready; it is set with setOnReadyCallback.
     */
    interface NewMapControlReadyCallback {
        void onReadyForRegisteringStyles();
        void onStyleFullyloaded();
        void onReady();
    }

    /**
     * Gets the ids of map elements inside a central screen zone, whose size is given to
     * setMapElementsInScreenCenterZoneListener.
     */
    interface MapElementsInScreenCenterZoneListener {
        void handleMapElementsInScreenCenterZone(List<String> ids);
    }

    interface DoneCallback {
        void handleDone();
    }

    /**
     * Called by registerStyle once the style has been registered.
     */
    interface StyleRegisteredCallback {
        void handleStyleRegistered();
    }

    // region setup API

    void setProjectionProxy(ProjectionProxy projectionProxy);

    // endregion

    // region styles API

    void registerAlreadyExistingLayers();
    void registerStyle(NewMapControlStyle customStyle, StyleRegisteredCallback callback);
    void unregisterStyle(NewMapControlStyle customStyle);

    // endregion

    // region layers API

    void addLayer(NewMapControlLayer<?> layer);
    /**
     * Layers are addressed by id after being added.
     */
    void removeLayer(String id);
    void removeAllLayers();
    void showLayer(String id);
    void hideLayer(String id);
    void addLayersFromMapEngineInKmm(DoneCallback doneCallback);
    void startupMapLoaderFromKMM();

    // endregion

    // region zoom and bounds API

    void setOSMZoomBounds(int min, int max);
    /**
     * Zoom values in this group use the OSM zoom scale.
     */
    double getCurrentOSMZoom();
    void setWorldScrollBounds(Location bottomLeft, Location topRight);
    void zoomIn(double factor);
    void zoomOut(double factor);
    void zoomToOSMZoom(double zoom, boolean animated);
    /**
     * The callback runs when centering has finished.
     */
    void centerOnPoint(Point point, float osmZoom, boolean scaleToFit, DoneCallback doneCallback);
    void centerOnLocation(Location location, float osmZoom, boolean scaleToFit, DoneCallback doneCallback);
    /**
     * Frames the given bounds, optionally animated and optionally resetting pitch and rotation.
     */
    void centerOnBounds(Location southWest, Location northEast, boolean animated, boolean resetPitchAndRotation, DoneCallback doneCallback);
    void setUserLocationVisible(boolean visible);
    void setCompassVisible(boolean visible);
    void setScaleVisible(boolean visible);
    void toggleDriveModeCamera();
    void toggleFollowUserLocation(boolean resetRotation, int zoom);
    void stopFollowUserLocation();
    void stopFollowUserLocationAndResetNorth();
    void stopFollowUserHeading();
    void resetCameraSettings(int zoom);

    // endregion

    // region rotation API
    void setAllowMapRotation(boolean allowed);
    // endregion

    // region callout API
    void showCalloutForMapElement(Location coordinate, String title, String subtitle, String imageUrl);
    void showCalloutForMapElement(Point topLeft, String title, String subtitle, String imageUrl);
    void hideCallout();
    // endregion

    // region utility API
    void addListener(NewMapControlListener newMapControlListener);
    void removeListener(NewMapControlListener newMapControlListener);
    /**
     * The lookup is asynchronous and returns a Promise of the element ids.
     */
    Promise<List<String>> findMapElementIdsUnderLocation(Location coordinate);
    Location getLocationFromScreenPoint(Point point);
    Location getSelectorIndicatorLocation();
    Location getScreenCenterLocation();
    Location getUserCurrentLocation();
    /**
     * Only one center-zone listener is set at a time, along with the size of its zone.
     */
    void setMapElementsInScreenCenterZoneListener(MapElementsInScreenCenterZoneListener listener, int zoneSize);
    void displayElementOnCameraBounds(Location topLeft, Location bottomRight, Location center, Point padding, boolean anyZoomLevel, boolean animated);
    void selectBackupElementIfNeeded(MapElement element);
    void changeDraggedElementId(String id);
    void setTileProvider(TileProvider tileProvider);
    void setOnReadyCallback(NewMapControlReadyCallback callback);
    /**
     * Reset is inherited from NativeControl and redeclared in this interface.
     */
    @Override
    void reset();
    // endregion

}
