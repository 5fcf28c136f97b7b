/*
 * Declares what a map screen needs from its data source: identity and display settings, zoom and
 * bounds, searchable objects, actions, layers, and data streams for live, recorded and edited
 * content. It also declares a lifecycle of load with a callback and unload, plus methods to pause
 * and resume geofence and data-stream refreshes and to refresh data on demand. Refresh results use
 * a separate callback type that reports whether data changed and when it was last updated.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.application.map.config.MapConfiguration;
import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.MapEvent;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.stream.GPSRecorderStateMapDataStream;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.RecordedActivityMapDataStream;
import com.raldelio.ondagocommon.map.stream.ShapeEditionMapDataStream;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.List;

public interface MapSpec {

    /**
     * Reports only whether loading finished or failed, with no payload.
     */
    public interface MapSpecCallback {

        void handleSuccess();

        void handleFailure(OndagoError error);
    }

    /**
     * On success it carries a dirty flag and a last-update value as a long; on failure it carries
     * the error.
     */
    public interface MapSpecRefreshCallback {

        void handleSuccess(boolean isDirty, long lastUpdate);

        void handleFailure(OndagoError error);
    }

    /**
     * A single notification for a change in a layer's visibility, identified by layer id.
     */
    interface MapSpecDelegate {

        void handleLayerVisibilityChanged(String layerId, boolean visible);
    }

    void setDelegate(MapSpecDelegate delegate);

    void setRefreshCallback(MapSpecRefreshCallback refreshCallback);

    MapSpecRefreshCallback getRefreshCallback();

    int getApplicationId();

    /**
     * Takes a flag separating the first load of an element from later updates.
     */
    void updateReservedFields(MapElement mapElement, boolean firstLoad);

    String getMapId();

    String getMapBundleId();

    String getPublisherId();

    String getMapName();

    MultiValue<String> getCreditsDocumentFileName();

    BannerGroup getBannerGroup();

    boolean isBypassPointLocation(String poiId);

    boolean canAddData();

    /**
     * Premium availability is passed in by the caller rather than looked up by the spec.
     */
    boolean isCheckInActionAvailable(boolean isPremiumFeatureAvailable);

    double getNbAvailableTrailsMeters();

    boolean mustDisplayNbAvailableTrailsMeters();

    Map.MapObjectSortMethod getSearchableObjectSortMethod();

    List<Notification> getOpeningNotifications();

    JSONMap getStartupVideo();

    Disclaimer getDisclaimer();

    MapBundle.MapObjectListMode getMapObjectListMode();

    boolean isShowCalculatedDistance();

    long getMapObjectStatusWarningDelayBeforeReshowing();

    long getTilesetDownloadDelayBeforeReshowing();

    List<MapConfiguration> getConfigurations();

    List<NewMapControlStyle> getStyles();

    boolean isOSMBaseMap();

    GenericBitmapRepository getBitmapRepository();

    Location getTopLeftCorner();

    Location getBottomRightCorner();

    List<SearchableObject> getSearchableObjects();

    boolean areZoomControlButtonsVisible();

    ProjectionProxy getProjectionProxy();

    int getMinOSMZoom();

    int getMaxOSMZoom();

    int getBaseOSMZoom();

    boolean isDownloadOfflineMapsAllowed();

    MapElementFactory getMapElementFactory();

    boolean isMapObjectStatusLoadedFromLocalCache();

    long getMapObjectStatusLastUpdate();

    /**
     * Returns a detail spec with a wildcard type, since the detail type depends on the element.
     */
    DetailSpec<?> createDetailSpecForMapElement(MapElement mapElement);

    double getInitialOSMZoom();

    Location getInitialCenterLocation();

    /**
     * The wildcard result type lets an opening action of any result type be returned, as with
     * getCustomActions.
     */
    MapAction<?> getOpeningAction();

    String getBackButtonLock();

    String getHamburgerMenuButtonLock();

    List<MapAction<?>> getCustomActions();

    /**
     * Completion is reported through the callback rather than a return value.
     */
    void load(MapSpecCallback callback);

    void unload();

    void applySavedState();

    void pauseGeofenceRefresh();

    void resumeGeofenceRefresh();

    void pauseMapDataStreamRefresh();

    void resumeMapDataStreamRefresh();

    String getThirdPartyOSRMServiceUrl();

    LiveMapDataStream<Annotation> getTemporaryAnnotationDataStream();

    LiveMapDataStream<Shape> getTemporaryShapeDataStream();

    ShapeEditionMapDataStream getShapeEditionDataStream();

    LiveMapDataStream<MapEvent> getMapEventDataStream();

    RecordedActivityMapDataStream getRecordedActivityMapDataStream();

    GPSRecorderStateMapDataStream getGPSRecorderStateDataStream();

    List<MapLayer> getMapLayers();

    List<MapDataStream<?>> getDataStreams();

    List<NewMapControlLayer<?>> getLayers();

    /**
     * Takes a refresh callback of the same type that setRefreshCallback stores, so a caller can
     * pass one per call.
     */
    void refreshData(MapSpecRefreshCallback callback);

    void reloadMapDataStreams();

    void stopRefreshTimer();
}
