/*
 * Connects the map screen's data streams to its UI. It keeps a list of registered streams, sends
 * every change of visible bounds to each one, and shows each stream's loading, error and idle
 * state as a message keyed by the stream id. It also tracks the one selected element and handles
 * route waypoints and the creation of new points and shapes. Touches, drags, taps, bounds changes
 * and routing events all arrive through the listener interfaces it implements. They go through the
 * selection and centering methods and end as calls back into MapUI. setup must run before those
 * callbacks, because most paths use mapUI without a null check; unsetup unloads and detaches every
 * stream.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.application.map.detail.DetailResources;
import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.application.routing.RouteEditorResources;
import com.raldelio.ondagocommon.application.routing.RoutingController;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.MapElementWithBounds;
import com.raldelio.ondagocommon.map.model.MapEvent;
import com.raldelio.ondagocommon.map.model.MapMessage;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.GenericAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.map.model.implementation.MapElementSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.model.implementation.RecordedActivityMapElement;
import com.raldelio.ondagocommon.map.stream.EditableMapDataStream;
import com.raldelio.ondagocommon.map.stream.EvoualaDatasourceMapDataStream;
import com.raldelio.ondagocommon.map.stream.FilterMapDataStream;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.RouteMapDataStream;
import com.raldelio.ondagocommon.map.stream.ShapeEditionMapDataStream;
import com.raldelio.ondagocommon.map.stream.TilesetDataStream;
import com.raldelio.ondagocommon.map.stream.WMSMapDataStream;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSearchableObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.PlaceInformation;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.model.activity.SharedRecordedActivity;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.GeometryUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapDataManager implements MapUI.MapInteractionListener, NewMapControl.NewMapControlListener, RoutingController.RoutingControllerListener, MapSpec.MapSpecDelegate {

    /**
     * Number of bad fixes counted before a GPS warning is shown. The counter stops rising at this
     * value, so once it is reached, each further bad fix shows the warning again until a good GPS
     * fix resets the count.
     */
    public static final int BAD_LOCATIONS_RECEIVED_THRESHOLD = 10;

    /**
     * 1 * 60 * 60 * 1000 gives 3,600,000 milliseconds.
     */
    public static final long ONE_HOUR_IN_MILLISECONDS = 1 * 60 * 60 * 1000;

    /**
     * 12 * 60 * 60 * 1000 gives 43,200,000 milliseconds, which still fits in an int before
     * widening. It is the snooze length saved when the status-refresh warning is closed with its
     * neutral button.
     */
    public static final long TWELVE_HOURS_IN_MILLISECONDS = 12 * 60 * 60 * 1000;

    /**
     * The next three strings are message-organizer keys. Adding under a key replaces that message,
     * and removing by the same key clears it, so each GPS condition has at most one message on
     * screen.
     */
    public static final String NO_GPS_SIGNAL_MESSAGE = "noGPSSignal";

    public static final String GPS_SIGNAL_LOW = "gpsSignalLow";

    public static final String GPS_SIGNAL_NOT_FROM_GPS = "gpsSignalNotFromGPS";

    /**
     * Values for stateFollowUserLocation. In this class the field only ever holds the inactive
     * value it starts with.
     */
    public static final int CENTER_ON_USER_INACTIVE = 0;

    public static final int CENTER_ON_USER_LOCATION = 1;

    public static final int CENTER_ON_USER_LOCATION_AND_HEADING = 2;

    private final MapActionFactory mapActionFactory;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final AnalyticsManager analyticsManager;
    private final AsyncManager asyncManager;
    private final GPSManager gpsManager;
    private final GenericBitmapFactory bitmapFactory;
    private final AlertManager alertManager;
    /**
     * Set by setup and cleared by unsetup. Most handlers below use it without a null check, so
     * they may only be called between those two calls.
     */
    private MapUI mapUI;
    @Deprecated
    private Map map;
    @Deprecated
    private MapBundle mapBundle;
    /**
     * Ids passed to setup. They key the analytics calls, the deep links built on selection, new
     * routes and tileset download actions.
     */
    private String publisherId;
    private String mapBundleId;
    private String mapId;
    private GenericBitmapRepository bitmapRepository;
    /**
     * The last pair of corners sent to the streams. setVisibleBounds compares against them so that
     * repeated identical bounds are not sent again.
     */
    private Location currentTopLeft;
    private Location currentBottomRight;
    /**
     * Counts consecutive bad fixes. Poor-accuracy GPS fixes and fixes not from GPS share this one
     * counter. It never goes past BAD_LOCATIONS_RECEIVED_THRESHOLD and is reset only by a good GPS
     * fix.
     */
    private int nbBadLocationsReceived;
    private final EvoualaRestAPIService evoualaRestAPIService;
    /**
     * Passed to showOKWithDoNotShowAgainAlert with each status-refresh warning.
     */
    private long dismissedStatusMessageDelayBeforeReshowing;
    /**
     * Window, in milliseconds, during which a dismissed tileset download prompt stays hidden. With
     * the default 0 no window applies, so the prompt reappears on the next change.
     */
    private long dismissedTilesetMessageDelayBeforeReshowing;
    /**
     * Time budget, in milliseconds, for the polling loop in findMapElementById. It is read once
     * when each search task starts.
     */
    private int findTimeoutThreshold = 3000;
    private int stateFollowUserLocation = CENTER_ON_USER_INACTIVE;
    /**
     * The one selected element. It may be the recorded activity linked to the touched element
     * rather than the element itself, and unselectMapElement clears it only for annotations.
     */
    private MapElement currentlySelectedMapElement;
    /**
     * When false, taps and touches no longer fill empty waypoints of selectedRoute.
     */
    private boolean routeEditionAllowed = true;
    /**
     * The route under edit, set by showRoute and cleared by handleRoutingFinished. A waypoint with
     * a null location is a free slot that the next tap, touch or addSelectedMapElementToRoute
     * fills.
     */
    private Route selectedRoute;


    /**
     * Streams injected from outside for transient geometry. Search results and the objects built
     * by centerOnNewGeometry go here instead of into the registered streams. When one of them is
     * null, the matching elements are not drawn.
     */
    private LiveMapDataStream<Shape> temporaryShapeDataStream;
    private LiveMapDataStream<Annotation> temporaryAnnotationDataStream;
    /**
     * The events come from mapEventDataStream, and mapEventObservable is the subscription handle.
     * The handle is kept so it can be unsubscribed when the stream is replaced or on unsetup.
     */
    private LiveMapDataStream<MapEvent> mapEventDataStream;
    private Observable<List<MapEvent>> mapEventObservable;
    /**
     * The last TilesetDataStream given to addDataStream. centerMapOnMapElement uses it to
     * force-load an element's tileset once the camera has moved.
     */
    private TilesetDataStream tilesetDatastream;

    /**
     * Registered with high accuracy by setup and resume, and removed by pause and unsetup. Each
     * fix is logged for analytics when it falls inside the map, and it also drives the low-signal
     * and not-from-GPS warnings.
     */
    private GPSManager.GPSManagerLocationListener gpsLocationPrecisionListener = new GPSManager.GPSManagerLocationListener() {
        // mapUI is used here before any null check, so this must not fire after unsetup; pause and
        // unsetup remove the listener first.
        @Override
        public void handleNewLocationReceived(Location location, double speedInKilometersPerHour, double accuracy, boolean fromGPS) {
            if (mapUI.isWithinMapBounds(location)) {
                if (mapBundleId != null) {
                    analyticsManager.logLocationInBundle(mapBundleId, mapId, location);
                }
            }
            // A GPS fix is poor when its accuracy is negative or above 500. A fix not from GPS
            // always takes the else branch, whatever its accuracy. Example: starting from 0, the
            // first ten poor fixes raise the counter to 10, and the eleventh adds the warning.
            if ((accuracy < 0.0 || accuracy > 500) && fromGPS) {
                // show a message to the user warning him that his
                // location is not precise enough
                if (nbBadLocationsReceived >= BAD_LOCATIONS_RECEIVED_THRESHOLD) {
                    // The message is added again on every poor fix after the threshold. The fixed
                    // key keeps it to one entry, and a later good fix removes it.
                    if (mapUI != null) {
                        mapUI.getMessageOrganizer().addMessage(GPS_SIGNAL_LOW, resourceManager.getString(NewMapResources.LOCATION_NOT_PRECISE_WARNING), -1.0, null, true, false, null);
                    }
                }
                else {
                    // Only reached below the threshold, so the counter stops rising at
                    // BAD_LOCATIONS_RECEIVED_THRESHOLD.
                    nbBadLocationsReceived++;
                }
            }
            else {
                if (fromGPS) {
                    // A good GPS fix resets the shared counter and clears both warnings. A later
                    // run of bad fixes of either kind must then reach the threshold again.
                    nbBadLocationsReceived = 0;
                    // we have a good signal, we can remove the message
                    if (mapUI != null) {
                        mapUI.getMessageOrganizer().removeMessage(GPS_SIGNAL_LOW, true);
                        mapUI.getMessageOrganizer().removeMessage(GPS_SIGNAL_NOT_FROM_GPS, true);
                    }
                }
                else {
                    // we are not receiving valid GPS coordinates
                    if (nbBadLocationsReceived >= BAD_LOCATIONS_RECEIVED_THRESHOLD) {
                        if (mapUI != null) {
                            mapUI.getMessageOrganizer().addMessage(GPS_SIGNAL_NOT_FROM_GPS, resourceManager.getString(NewMapResources.LOCATION_NOT_FROM_GPS), -1.0, null, true, false, null);
                        }
                    }
                    else {
                        // Fixes not from GPS add to the same counter as poor GPS fixes. Six of one
                        // and four of the other bring it to 10, and the next bad fix of either
                        // kind shows its warning.
                        nbBadLocationsReceived++;
                    }
                }
            }
        }

        @Override
        public void handleGPSAvailability(boolean gpsAvailable) {
            // The no-signal message depends only on this availability flag, not on the fix
            // counter.
            if (gpsAvailable) {
                // remove the message indicating gps is unavailable
                if (mapUI != null) {
                    mapUI.getMessageOrganizer().removeMessage(NO_GPS_SIGNAL_MESSAGE, true);
                }
            }
            else {
                // add a message that gps is unavailable
                if (mapUI != null) {
                    mapUI.getMessageOrganizer().addMessage(NO_GPS_SIGNAL_MESSAGE, resourceManager.getString(NewMapResources.LOCATION_NOT_AVAILABLE_WARNING), -1.0, null, true, false, null);
                }
            }
        }
    };

    /**
     * Registered in setup and removed in unsetup. Any non-empty sync report drops the current
     * selection; the ids are not compared with the selected element.
     */
    private EvoualaRestAPIService.OfflineDataSyncListener offlineDataSyncListener = new EvoualaRestAPIService.OfflineDataSyncListener() {
        @Override
        public void handleDataSynced(List<String> updatedEvoualaIds) {
            if (updatedEvoualaIds.size() > 0) {
                // unselect the element to prevent it from being updated/deleted in its current state
                unselectCurrentlySelectedMapElement();
            }
        }
    };

    /**
     * Elements hit by the last touch. onMapElementsTouched fills it in sorted order, and
     * onMapTapped takes the list it is given. selectMapElement builds its multi-element detail
     * list from it and then clears it.
     */
    private List<MapElement> touchedMapElements = new ArrayList<MapElement>();

    /**
     * Checked in this order to find how many touched elements the detail panel may list at the
     * current zoom.
     */
    ZoomInterval[] zoomIntervals = new ZoomInterval[]{ZoomInterval.ZOOM_0_TO_5, ZoomInterval.ZOOM_5_TO_9, ZoomInterval.ZOOM_9_TO_22};

    /**
     * Copy-on-write so that a loop over the streams still runs if a stream is added or removed
     * meanwhile. The unsetup loop, for example, removes streams one by one while the list is being
     * read.
     */
    private final List<MapDataStream<?>> dataStreams = new CopyOnWriteArrayList<MapDataStream<?>>();
    /**
     * Subscriptions kept per stream, so removeDataStream can unsubscribe exactly what was
     * installed. Only tileset streams get a change observer here, through
     * observeTilesetDataStream.
     */
    private final java.util.Map<MapDataStream<?>, Observer<List<?>>> changeObserversByDataStream = new HashMap<MapDataStream<?>, Observer<List<?>>>();
    /**
     * Each stream added gets one state observer, stored so it can be unsubscribed later.
     */
    private final java.util.Map<MapDataStream<?>, Observer<MapDataStream.MapDataStreamState>> stateObserversByDataStream = new HashMap<MapDataStream<?>, Observer<MapDataStream.MapDataStreamState>>();

    /**
     * Dismissal times for the tileset prompt. observeTilesetDataStream reads and writes only one
     * fixed key, so a dismissal applies to every tileset.
     */
    private final java.util.Map<String, Long> dismissedTilesets;


    /**
     * Receives only collaborators. The map, UI and bitmap repository come later through setup.
     */
    public MapDataManager(
            MapActionFactory mapActionFactory,
            ResourceManager resourceManager,
            ApplicationConfiguration appConfig,
            AnalyticsManager analyticsManager,
            AsyncManager asyncManager,
            GPSManager gpsManager,
            GenericBitmapFactory bitmapFactory,
            AlertManager alertManager,
            EvoualaRestAPIService evoualaRestAPIService
    ) {
        this.mapActionFactory = mapActionFactory;
        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.analyticsManager = analyticsManager;
        this.asyncManager = asyncManager;
        this.gpsManager = gpsManager;
        this.bitmapFactory = bitmapFactory;
        this.alertManager = alertManager;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.dismissedTilesets = new HashMap<String, Long>();
    }

    /**
     * Binds this manager to one UI and map, then starts listening to GPS and offline sync. Calling
     * it again without unsetup registers the same listener objects again.
     */
    public void setup(MapUI mapUI, final String publisherId, String mapBundleId, String mapId, GenericBitmapRepository bitmapRepository) {
        this.mapUI = mapUI;
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.bitmapRepository = bitmapRepository;
        gpsManager.addLocationListener(gpsLocationPrecisionListener, GPSManager.GPSAccuracy.HIGH);
        evoualaRestAPIService.addOfflineDataSyncListener(offlineDataSyncListener);
    }

    /**
     * Sets findTimeoutThreshold, in milliseconds, for search tasks started after the call.
     */
    public void setFindTimeoutThresold(int findTimeoutThresold) {
        this.findTimeoutThreshold = findTimeoutThresold;
    }

    public void setDismissedStatusMessageDelayBeforeReshowing(long dismissedStatusMessageDelayBeforeReshowing) {
        this.dismissedStatusMessageDelayBeforeReshowing = dismissedStatusMessageDelayBeforeReshowing;
    }

    public void setDismissedTilesetMessageDelayBeforeReshowing(long dismissedTilesetMessageDelayBeforeReshowing) {
        this.dismissedTilesetMessageDelayBeforeReshowing = dismissedTilesetMessageDelayBeforeReshowing;
    }

    /**
     * Stops the GPS warnings and analytics logging while paused. The sync listener stays
     * registered.
     */
    public void pause() {
        gpsManager.removeLocationListener(gpsLocationPrecisionListener);
    }

    /**
     * Registers the GPS listener again after pause.
     */
    public void resume() {
        gpsManager.addLocationListener(gpsLocationPrecisionListener, GPSManager.GPSAccuracy.HIGH);
    }

    /**
     * Reverses setup. Messages are cleared while mapUI is still set, and mapUI is then nulled
     * before the streams are unloaded.
     */
    public void unsetup() {
        gpsManager.removeLocationListener(gpsLocationPrecisionListener);
        if (mapUI != null && mapUI.getMessageOrganizer() != null) {
            mapUI.getMessageOrganizer().removeAllMessages();
        }
        mapUI = null;
        // Each stream is unloaded first. removeDataStream is then applied to the head of the list
        // until it is empty, which also drops both observers of every stream.
        if (dataStreams != null) {
            for (MapDataStream<?> ds: dataStreams) {
                ds.unload();
            }
            while (dataStreams.size() > 0) {
                removeDataStream(dataStreams.get(0));
            }
        }

        // Stops sync reports from touching a selection that no longer has a UI.
        evoualaRestAPIService.removeOfflineDataSyncListener(offlineDataSyncListener);

        temporaryAnnotationDataStream = null;
        temporaryShapeDataStream = null;
        // Unsubscribing stops further event batches from reaching the observer built in
        // setMapEventDataStream.
        if (mapEventObservable != null) {
            mapEventObservable.unsubscribeAll();
        }
        mapEventObservable = null;
        mapEventDataStream = null;
        tilesetDatastream = null;
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setTemporaryShapeDataStream(LiveMapDataStream<Shape> temporaryShapeDataStream) {
        this.temporaryShapeDataStream = temporaryShapeDataStream;
    }

    public void setTemporaryAnnotationDataStream(LiveMapDataStream<Annotation> temporaryAnnotationDataStream) {
        this.temporaryAnnotationDataStream = temporaryAnnotationDataStream;
    }

    /**
     * Replaces the event source. Any earlier subscription is dropped and a new observer is built.
     * It is subscribed only when the new stream is not null, so passing null just detaches.
     */
    public void setMapEventDataStream(LiveMapDataStream<MapEvent> mapEventDataStream) {
        if (this.mapEventObservable != null) {
            this.mapEventObservable.unsubscribeAll();
        }
        this.mapEventObservable = null;
        this.mapEventDataStream = mapEventDataStream;

        Observer<List<MapEvent>> mapEventObserver = new BaseObserver<List<MapEvent>>() {
            @Override
            public void next(final List<MapEvent> events) {
                super.next(events);

                // The throttle is read once per batch, so every event in the batch sees the same
                // warningDelayElapsed. Example: the last alert was 90 s ago and the saved delay is
                // 2 minutes; 90,000 is not above 120,000, so only the badge is shown.
                long lastDisplayed = analyticsManager.getMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, mapId);
                boolean warningDelayElapsed = false;
                if (System.currentTimeMillis() - lastDisplayed > analyticsManager.getMapObjectStatusRefreshWarningDelay(mapBundleId, mapId)) {
                    warningDelayElapsed = true;
                }

                // One listener serves every alert in this batch. The positive button snoozes for 2
                // * 60 * 1000 = 120,000 ms and the neutral button for twelve hours. Both record
                // now as the last display and set the badge. Cancel records nothing, so the next
                // failing batch can alert again.
                AlertWithButtonsControl.OnCloseListener listener = new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void onCloseWithPositiveActionButton() {
                        // the delay in milliseconds before the warning message is shown again
                        // by default we delay the message for 2 minutes
                        analyticsManager.logMapObjectStatusRefreshWarningDelay(mapBundleId, mapId, 2 * 60 * 1000L);
                        analyticsManager.logMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, mapId);
                        // we refresh the display of the badge on the layers button
                        if (mapUI != null && mapUI.layersButton() != null) {
                            mapUI.layersButton().showBadge("!", true);
                        }
                    }

                    @Override
                    public void onCloseWithNeutralActionButton() {
                        // disable the warning for 12 hours
                        analyticsManager.logMapObjectStatusRefreshWarningDelay(mapBundleId, mapId, TWELVE_HOURS_IN_MILLISECONDS);
                        analyticsManager.logMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, mapId);
                        // we refresh the display of the badge on the layers button
                        if (mapUI != null && mapUI.layersButton() != null) {
                            mapUI.layersButton().showBadge("!", true);
                        }
                    }

                    @Override
                    public void onCloseWithCancelButton() {
                        // do nothing
                    }
                };

                // mapUI is checked once for the whole batch. Inside the loop layersButton is used
                // without a null check, unlike in the listener above.
                if (mapUI != null) {
                    // Events are handled in order, and a success event clears the badge that an
                    // earlier failure in the same batch may have set.
                    for (MapEvent event : events) {
                        // we try to make sure the message is not shown too often
                        // we also set the badge on the layer panel button so that
                        // user can see there is an issue with trail status refresh
                        if (MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITHOUT_WARNING.equals(event.getType())) {
                            // we clear the warning badge on the layers button
                            if (mapUI != null) {
                                mapUI.layersButton().hideBadge(true);
                            }
                        } else if (MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITH_LOCAL_CACHE_WARNING_EXCEEDED.equals(event.getType())) {
                            // Both warning kinds either alert, once the snooze has passed, or only
                            // show the badge. The three branches differ only in the message text.
                            if (warningDelayElapsed) {
                                mapUI.showOKWithDoNotShowAgainAlert(
                                        resourceManager.getString(MapDataManagerResources.UNABLE_TO_RETRIEVE_TRAIL_STATUS_TITLE),
                                        resourceManager.getString(MapDataManagerResources.LOCALLY_SAVED_TRAIL_STATUS_USED),
                                        dismissedStatusMessageDelayBeforeReshowing,
                                        listener);
                            }
                            else {
                                // display the badge on the layers button
                                mapUI.layersButton().showBadge("!", true);
                            }
                        } else if (MapEvent.Type.MAP_OBJECT_STATUS_REFRESH_FAILED.equals(event.getType())) {
                            // An expired local cache gets its own message. Any other error, or a
                            // null error, gets the generic loading-error text.
                            if (OndagoErrors.mapObjectStatusServiceCacheExpired().equals(event.getError())) {
                                if (warningDelayElapsed) {
                                    mapUI.showOKWithDoNotShowAgainAlert(
                                            resourceManager.getString(MapDataManagerResources.UNABLE_TO_RETRIEVE_TRAIL_STATUS_TITLE),
                                            resourceManager.getString(MapDataManagerResources.LOCAL_VERSION_OF_TRAIL_STATUS_HAS_EXPIRED),
                                            dismissedStatusMessageDelayBeforeReshowing,
                                            listener);
                                }
                                else {
                                    // display the badge on the layers button
                                    mapUI.layersButton().showBadge("!", true);
                                }
                            } else {
                                if (warningDelayElapsed) {
                                    mapUI.showOKWithDoNotShowAgainAlert(
                                            resourceManager.getString(MapDataManagerResources.UNABLE_TO_RETRIEVE_TRAIL_STATUS_TITLE),
                                            resourceManager.getString(MapDataManagerResources.ERROR_OCCURRED_WHILE_LOADING_REFRESH_STATUS_IN_LAYERS_PANEL),
                                            dismissedStatusMessageDelayBeforeReshowing,
                                            listener);
                                }
                                else {
                                    // display the badge on the layers button
                                    mapUI.layersButton().showBadge("!", true);
                                }
                            }
                        }
                    }
                }
            }
        };
        if (this.mapEventDataStream != null) {
            this.mapEventObservable = mapEventDataStream.observeChanges().subscribe(mapEventObserver);
        }
    }

    /**
     * Registers a stream and mirrors its state into the message organizer under the stream's id. A
     * tileset stream also gets a download-prompt observer and becomes tilesetDatastream, replacing
     * any earlier one.
     */
    public <T> void addDataStream(final MapDataStream<T> stream) {
        dataStreams.add(stream);

        // The instanceof check happens after the stream is added, so a tileset stream is
        // registered even though it gets a different observer.
        if (stream instanceof TilesetDataStream) {
            TilesetDataStream tilesetDatastream = (TilesetDataStream) stream;
            observeTilesetDataStream(tilesetDatastream);
            this.tilesetDatastream = tilesetDatastream;
        }

        // install a state observer to this data stream
        // so that we can display the equivalent of the
        // state of the datastream in the application
        // messages organizer
        Observer<MapDataStream.MapDataStreamState> stateObserver = new BaseObserver<MapDataStream.MapDataStreamState>() {
            @Override
            public void next(MapDataStream.MapDataStreamState value) {
                super.next(value);

                // A state whose message key is null changes nothing, so the current message stays
                // until a state with a key arrives. When the key resolves to a null string, the
                // message is removed instead.
                if (value != null && value.getMessage() != null) {
                    String message = resourceManager.getString(value.getMessage());
                    // Loading uses progress 0; error and idle use MapMessage.NO_PROGRESS. States
                    // other than these three are ignored.
                    if (MapDataStream.State.LOADING.equals(value.getState())) {
                        if (message != null) {
                            // we set the message with empty progress so that it displays as loading
                            mapUI.getMessageOrganizer().addMessage(stream.getId(), message, 0, null, false, false, null);
                        }
                        else {
                            mapUI.getMessageOrganizer().removeMessage(stream.getId(), true);
                        }
                    }
                    else if (MapDataStream.State.ERROR.equals(value.getState())) {
                        if (message != null) {
                            mapUI.getMessageOrganizer().addMessage(stream.getId(), message, MapMessage.NO_PROGRESS, null, true, false, null);
                        }
                        else {
                            mapUI.getMessageOrganizer().removeMessage(stream.getId(), true);
                        }
                    }
                    else if (MapDataStream.State.IDLE.equals(value.getState())) {
                        if (message != null) {
                            mapUI.getMessageOrganizer().addMessage(stream.getId(), message, MapMessage.NO_PROGRESS, null, true, false, null);
                        }
                        else {
                            mapUI.getMessageOrganizer().removeMessage(stream.getId(), true);
                        }
                    }
                }
            }
        };
        // The observer is stored so removeDataStream can unsubscribe it later.
        stream.observeState().subscribe(stateObserver);
        stateObserversByDataStream.put(stream, stateObserver);
    }

    /**
     * Detaches the stream and unsubscribes the observers stored for it. It does not unload the
     * stream; unsetup unloads before calling this.
     */
    public <T> void removeDataStream(MapDataStream<T> stream) {
        dataStreams.remove(stream);
        Object observer = changeObserversByDataStream.remove(stream);
        if (observer != null) {
            // The observer was stored under List<?>, so it is cast back to the stream's element
            // type before being unsubscribed.
            Observer<List<T>> ob = UnsafeCastUtils.cast(observer);
            if (ob != null) {
                stream.observeChanges().unsubscribe(ob);
            }
        }
        // Dropping the state observer stops further messages for this stream; a message it already
        // showed stays.
        Observer<MapDataStream.MapDataStreamState> stateObserver = stateObserversByDataStream.remove(stream);
        if (stateObserver != null) {
            stream.observeState().unsubscribe(stateObserver);
        }
    }

    /**
     * Returns a copy, so callers cannot change the registered list.
     */
    public List<MapDataStream<?>> getDataStreams() {
        return new ArrayList<MapDataStream<?>>(dataStreams);
    }

    /**
     * Sends the new corners to every stream only when either one differs from the last pair sent,
     * as judged by ObjectUtils.areValuesEqual. The stored pair is updated only after all streams
     * have been told.
     */
    public void setVisibleBounds(Location topLeft, Location bottomRight) {
        if (!ObjectUtils.areValuesEqual(currentTopLeft, topLeft) || !ObjectUtils.areValuesEqual(currentBottomRight, bottomRight)) {
            for (MapDataStream<?> stream : dataStreams) {
                stream.setBounds(topLeft, bottomRight);
            }

            currentTopLeft = topLeft;
            currentBottomRight = bottomRight;
        }
    }

    /**
     * Closes the side panels, then centers on a search result. A result that already wraps a map
     * element goes through centerMapOnMapElement. Other results become new elements that are drawn
     * in the temporary streams, and the chosen one is centered and selected only when showCallout
     * is set.
     */
    public void centerOnSearchableObject(SearchableObject o, float zoom, boolean showCallout, boolean animated) {
        mapUI.hideHamburgerMenuPanel();
        mapUI.hideSearchPanel();
        mapUI.hideLayersPanel();
        mapUI.hideHTMLPanel();
        mapUI.hideDynamicViewPanel();
        mapUI.hideMapTilesetListPanel();

        if (o != null) {
            if (o instanceof MapElementSearchableObject) {
                MapElement mapElement = ((MapElementSearchableObject) o).getMapElement();
                if (mapElement != null) {
                    // Map rotation is reset only when the element is tied to a tileset, and the
                    // detail panel is never opened from here.
                    centerMapOnMapElement(mapElement, zoom, showCallout, false, mapElement.getAssociatedTilesetId() != null, animated);
                }
            } else {
                // Uses mapUI.mapElementFactory(); centerOnNewGeometry and addNewAnnotation use the
                // map spec's factory.
                List<MapElement> elements = mapUI.mapElementFactory()
                        .createFor(o, true, false, false, bitmapRepository, mapUI.getProjectionProxy(), false);

                // we center on the first element, unless the collection contains annotations,
                // in which case we center on the last annotation
                MapElement element = null;
                // The pick starts as the first element, and each annotation in the loop then
                // replaces it, so the last annotation wins. Example: [shape, annotation A,
                // annotation B] centers on B; a list of shapes only centers on the first shape.
                if (elements.size() > 0) {
                    element = elements.get(0);
                }
                for (MapElement e: elements) {
                    if (e instanceof Shape) {
                        if (temporaryShapeDataStream != null) {
                            temporaryShapeDataStream.add((Shape)e, null);
                        }
                    }
                    else if (e instanceof Annotation) {
                        element = e;
                        if (temporaryAnnotationDataStream != null) {
                            // Search annotations are drawn with a white fill, a black stroke and
                            // radius 10. Shapes are added with no style.
                            GenericNewMapControlStyle style = new GenericNewMapControlStyle();
                            style.setFillColor(Color.WHITE);
                            style.setStrokeColor(Color.BLACK);
                            style.setRadius(10);

                            temporaryAnnotationDataStream.add((Annotation) e, style);
                        }
                    }
                }

                // we center the map on this location
                if (element != null && showCallout) {
                    // we can center the map on this point if it is within the map bounds
                    if (mapUI.isWithinMapBounds(element.getLocation())) {
                        // The move has no done callback, so the element is selected right away,
                        // with its own location as the callout position.
                        mapUI.mapControl().centerOnLocation(element.getLocation(), zoom, animated, null);
                        selectMapElement(element, element.getLocation(), false);
                    } else {
                        // A result outside the map's bounds only gets this alert. Its elements
                        // stay in the temporary streams, but nothing is centered or selected.
                        alertManager.showAlertWithOKButton(NewMapResources.ERROR_ELEMENT_OUT_OF_MAP_BOUNDS_TITLE, NewMapResources.ERROR_ELEMENT_OUT_OF_MAP_BOUNDS_MESSAGE, null);
                    }
                }
            }
        }
    }

    /**
     * Builds a temporary map object of the given geometry and turns it into elements in the
     * temporary streams. When showCallout is set, it centers on and selects the first element,
     * without the map-bounds check that centerOnSearchableObject makes.
     */
    public void centerOnNewGeometry(MapObject.GeometryType geometryType, List<Location> locations, GenericNewMapControlStyle mapStyle, float zoom, boolean showCallout, boolean animated, boolean visible) {

        final MapObject mapObject = new MapObject();
        // The temp_id_ prefix marks unsaved objects. While one is selected, onMapElementsTouched
        // swallows touches without selecting anything.
        mapObject.setId("temp_id_" + UUID.randomUUID().toString());

        mapObject.setGeometryType(geometryType);

        //A map object geometry can be interactive
        mapObject.setInteractive(true);

        // With no locations, the screen center is used. The object's location is always the last
        // entry: for locations a, b, c it is c.
        if (locations == null || locations.size() == 0){
            List<Location> tempLocations = new ArrayList<>();
            tempLocations.add(mapUI.mapControl().getScreenCenterLocation());
            locations = tempLocations;
        }

        // We set map object location to last location of the list
        mapObject.setLocation(locations.get(locations.size()-1));

        // A point keeps only its single location. Every other type also stores the whole list as
        // its geometry.
        if(geometryType != MapObject.GeometryType.POINT){
            mapObject.setGeometryLocations(locations);
        }

        //If we have given a specific style we set it by default on new map object
        GenericNewMapControlStyle style = null;

        //If there is no style, we define a default one
        if(mapStyle == null){

            // The default styles use a black stroke of width 10. Points and polygons are filled
            // white, and lines and polygons have a fixed stroke width that does not scale.
            style = new GenericNewMapControlStyle();

            switch (geometryType){
                case POINT:
                case MULTI_POINT:
                    style.setStrokeColor(Color.BLACK);
                    style.setFillColor(Color.WHITE);
                    style.setStrokeWidth(10);
                    style.setRadius(10);
                    // The label offset's y is radius * 2 * 0.6 / 20. With radius 10 that is 12 /
                    // 20 = 0.6, and x stays 0.
                    style.setLabelOriginOffset(new Point(0, (style.getRadius()  * 2 * 0.6) / 20));
                    // The icon is a circle drawn with the same radius and colors, with the stroke
                    // width rounded to an int (10).
                    style.setIcon(bitmapFactory.createCircle(style.getRadius(), (int)Math.round(style.getStrokeWidth()), style.getStrokeColor(), style.getFillColor(), 1));
                    break;
                case LINE:
                case MULTI_LINE:
                    style.setScalableStrokeWidth(false);
                    style.setStrokeColor(Color.BLACK);
                    style.setStrokeWidth(10);
                    break;
                case POLYGON:
                case MULTI_POLYGON:
                    style.setScalableStrokeWidth(false);
                    style.setStrokeColor(Color.BLACK);
                    style.setFillColor(Color.WHITE);
                    style.setStrokeWidth(10);
                    break;
                // A geometry type not listed above leaves the object unstyled, and no style id is
                // set.
                default:
                    style = null;
                    break;
            }
        } else {
            style = mapStyle;
        }

        if(style != null){
            // The style id is built from the object id, so every temporary object gets its own
            // style entry.
            style.setId("style_"+ mapObject.getId());
            mapObject.setStyle(new MultiValue<>(style.convertToMapStyle()));
        }

        // The same style object is passed with every element to its temporary stream below.
        final List<MapElement> mapElement = mapUI.getMapSpec().getMapElementFactory()
                .createFor(mapObject, true, false, false, bitmapRepository, mapUI.getProjectionProxy(), false);

        // we center on the first element we obtain
        MapElement element = null;
        // The first element is the one centered and selected. All elements get the visibility flag
        // and go to the temporary stream for their kind.
        if (mapElement.size() > 0) {
            element = mapElement.get(0);
        }

        if (mapElement != null){
            for (final MapElement e : mapElement) {
                e.setVisible(visible);
                if (e instanceof Shape) {
                    if (temporaryShapeDataStream != null) {
                        temporaryShapeDataStream.add((Shape) e, style);
                    }
                } else if (e instanceof Annotation) {
                    if (temporaryAnnotationDataStream != null) {
                        temporaryAnnotationDataStream.add((Annotation) e, style);
                    }
                }
            }
        }

        // we center the map on this location
        if (element != null && showCallout) {
            mapUI.mapControl().centerOnLocation(element.getLocation(), zoom, animated, null);
            selectMapElement(element, element.getLocation(), false);
        }
    }

    /**
     * Closes side panels, then centers on an element, using its master when it has one. An element
     * with bounds, or with a child that has bounds, is framed by the union of its and its
     * children's bounds. Any other element is centered on its location, then on its origin, and
     * with neither the camera returns to the map's initial view.
     */
    public void centerMapOnMapElement(MapElement mapElement, float zoom, boolean selectElement, boolean openDetailPanel, boolean resetMapRotation, boolean animated) {
        mapUI.hideHamburgerMenuPanel();
        mapUI.hideSearchPanel();
        mapUI.hideLayersPanel();
        mapUI.hideHTMLPanel();
        mapUI.hideDynamicViewPanel();
        mapUI.hideMapTilesetListPanel();

        final MapElement element;
        if (mapElement.getMasterMapElement() != null) {
            element = mapElement.getMasterMapElement();
        } else {
            element = mapElement;
        }

        // we make sure the map element is visible
        if (!element.isVisible()) {
            // A hidden element is made visible so the centering target can be seen. This stays in
            // effect after the call.
            element.setVisible(true);
        }

        MapSpec mapSpec = mapUI.getMapSpec();

        if (element instanceof MapElementWithBounds || hasMapElementWithBounds(element)) {
            // In the bounds branch, selection comes before the camera moves. The point branches
            // select in the done callback, once the move has finished.
            if (selectElement) {
                selectMapElement(element, null, openDetailPanel);
            }

            // we center the map on the bounds covering the map element and its children,
            // computed in world coordinates
            ProjectionProxy projectionProxy = mapUI.getProjectionProxy();
            // Bounds are merged in world coordinates and converted back to map coordinates only at
            // the end.
            Location topLeftBounds = element.getTopLeftBounds();
            Location bottomRightBounds = element.getBottomRightBounds();
            Location worldTopLeft = null;
            if (topLeftBounds != null) {
                worldTopLeft = projectionProxy.toWorldLocation(topLeftBounds);
            }
            Location worldBottomRight = null;
            if (bottomRightBounds != null) {
                worldBottomRight = projectionProxy.toWorldLocation(bottomRightBounds);
            }

            // A missing corner starts at an inverted extreme (top -90, left 180, bottom 90, right
            // -180), so the first child corner replaces it through max and min.
            double topLatitude;
            double leftLongitude;
            if (worldTopLeft != null) {
                topLatitude = worldTopLeft.getLatitude();
                leftLongitude = worldTopLeft.getLongitude();
            } else {
                topLatitude = -90.0;
                leftLongitude = 180.0;
            }
            double bottomLatitude;
            double rightLongitude;
            if (worldBottomRight != null) {
                bottomLatitude = worldBottomRight.getLatitude();
                rightLongitude = worldBottomRight.getLongitude();
            } else {
                bottomLatitude = 90.0;
                rightLongitude = -180.0;
            }

            // Each child corner widens the box. Example: element top 46.0 with a child top 46.2
            // gives 46.2; element left -71.5 with a child left -71.3 stays -71.5.
            List<MapElement> children = element.getChildren();
            if (children != null && children.size() > 0) {
                for (MapElement child : children) {
                    Location childTopLeft = child.getTopLeftBounds();
                    Location childBottomRight = child.getBottomRightBounds();
                    if (childTopLeft != null) {
                        Location worldLocation = projectionProxy.toWorldLocation(childTopLeft);
                        topLatitude = Math.max(topLatitude, worldLocation.getLatitude());
                        leftLongitude = Math.min(leftLongitude, worldLocation.getLongitude());
                    }
                    if (childBottomRight != null) {
                        Location worldLocation = projectionProxy.toWorldLocation(childBottomRight);
                        bottomLatitude = Math.min(bottomLatitude, worldLocation.getLatitude());
                        rightLongitude = Math.max(rightLongitude, worldLocation.getLongitude());
                    }
                }
            }

            // Convert the merged world box back to map coordinates for the map control.
            Location mapTopLeft = projectionProxy.toMapLocation(new Location(topLatitude, leftLongitude));
            Location mapBottomRight = projectionProxy.toMapLocation(new Location(bottomLatitude, rightLongitude));
            // The element's tileset is force-loaded only after the camera move completes, and only
            // when a tileset stream is registered.
            mapUI.mapControl().centerOnBounds(mapTopLeft, mapBottomRight, resetMapRotation, animated, new NewMapControl.DoneCallback() {
                @Override
                public void handleDone() {
                    // load the tileset associated to this map element
                    if (element.getAssociatedTilesetId() != null && tilesetDatastream != null) {
                        tilesetDatastream.forceLoadTileset(element.getAssociatedTilesetId());
                    }
                }
            });
        } else {
            // Point-like elements drop any open callout before the move. selectMapElement shows a
            // new one.
            mapUI.mapControl().hideCallout();
            final Location mapObjectLocation = element.getLocation();

            // centered records that a target was handled. It also becomes true when the location
            // is outside the map, because the element is then selected in place.
            boolean centered = false;
            if (mapObjectLocation != null) {
                boolean center = false;
                // we try to make sure the map object is within the geographic bounds
                // defined for this map
                if (GPSUtils.isWithinBounds(mapObjectLocation, mapSpec.getTopLeftCorner(), mapSpec.getBottomRightCorner())) {
                    // Only a location inside the map spec's corners is centered on. A location
                    // outside them leaves the camera where it is.
                    center = true;
                }

                if (center) {
                    // Selection runs in the done callback, after the camera has reached the
                    // location.
                    mapUI.mapControl().centerOnLocation(mapObjectLocation, zoom, animated, new NewMapControl.DoneCallback() {
                        @Override
                        public void handleDone() {
                            if (selectElement) {
                                selectMapElement(element, null, openDetailPanel);
                            }
                        }
                    });
                    centered = true;
                } else {
                    // at least, select this map element
                    if (selectElement) {
                        selectMapElement(element, null, openDetailPanel);
                    }
                    centered = true;
                }
            }
            else if (element.getOrigin() != null) {
                // center on the origin of the map element
                mapUI.mapControl().centerOnPoint(element.getOrigin(), zoom, animated, new NewMapControl.DoneCallback() {
                    @Override
                    public void handleDone() {
                        if (selectElement) {
                            selectMapElement(element, null, openDetailPanel);
                        }
                    }
                });
                centered = true;
            }

            // Reached only when the element has neither a location nor an origin. It is still
            // selected, and the camera jumps back without animation to the map's initial center
            // and zoom.
            if (!centered && selectElement) {
                selectMapElement(element, null, openDetailPanel);
            }

            if (!centered) {
                mapUI.mapControl().centerOnLocation(mapSpec.getInitialCenterLocation(), (float) mapSpec.getInitialOSMZoom(), false, null);
            }
        }
    }

    /**
     * Looks up the id asynchronously and waits for loading streams, then centers on the element.
     * An id that is still missing shows an alert, and a null id does nothing.
     */
    public void centerMapOnMapElement(final String mapElementId, final float zoom, final boolean selectElement, final boolean openDetailPanel, final boolean resetMapRotation, final boolean animated) {
        if (mapElementId != null) {
            findMapElementById(mapElementId).then(new Promise.PromiseThenBlock<MapElement>() {
                @Override
                public void run(MapElement mapElement) {
                    if (mapElement != null) {
                        centerMapOnMapElement(mapElement, zoom, selectElement, openDetailPanel, resetMapRotation, animated);
                    } else {
                        // alert that the map element could not be found
                        alertManager.showAlertWithOKButton(MapDataManagerResources.UNABLE_TO_FIND_MAP_ELEMENT, null, null);
                    }
                }
            });
        }
    }

    /**
     * Adds the current selection as a waypoint. With a route under edit, the first waypoint with
     * no location is filled, otherwise one is appended; a route that already has 26 or more
     * waypoints is refused with an alert. Without a route, a new one holding just this waypoint is
     * opened, and handleRouteLoaded makes it the selected route.
     */
    public void addSelectedMapElementToRoute() {
        if (currentlySelectedMapElement != null) {
            if (selectedRoute != null) {
                // we check the number of waypoints in the route
                if (selectedRoute.getWaypoints().size() >= 26) {
                    // 26 is the cap checked here. Taps and touches fill only free slots and never
                    // append, so they cannot go past it.
                    alertManager.showAlertWithOKButton(resourceManager.getString(RouteEditorResources.ERROR_MAX_NUMBER_OF_WAYPOINTS_REACHED_TITLE), resourceManager.getString(RouteEditorResources.ERROR_MAX_NUMBER_OF_WAYPOINTS_REACHED_MESSAGE), null);
                    return;
                } else {
                    // we add a waypoint to the route we are editing
                    boolean availablePointFound = false;
                    List<Waypoint> waypoints = selectedRoute.getWaypoints();
                    // Filling a free slot keeps the waypoint order the user set up, instead of
                    // appending at the end.
                    for (Waypoint waypoint : waypoints) {
                        if (waypoint.getLocation() == null) {
                            waypoint.setLocation(getLocationCombiningCurrentylSelectedMapElementAndSelectionIndicatorLocation());
                            waypoint.setName(new MultiValue<String>(currentlySelectedMapElement.getName()));
                            availablePointFound = true;
                            break;
                        }
                    }
                    if (!availablePointFound) {
                        Waypoint waypoint = new Waypoint();
                        waypoint.setName(new MultiValue<String>(currentlySelectedMapElement.getName()));
                        waypoint.setLocation(getLocationCombiningCurrentylSelectedMapElementAndSelectionIndicatorLocation());
                        selectedRoute.getWaypoints().add(waypoint);
                    }
                    // The routing panel is shown before the route stream redraws.
                    mapUI.showRoutingPanel(selectedRoute, null);
                    // Pushes the changed waypoints to the route stream so they redraw.
                    handleRouteWaypointsUpdated(selectedRoute);
                }
            } else {
                // we show the routing panel for the map element
                final Route route = new Route(mapBundleId, mapId);
                // The new route starts with a single waypoint named after the selection.
                Waypoint waypoint = new Waypoint();
                waypoint.setName(new MultiValue<String>(currentlySelectedMapElement.getName()));
                waypoint.setLocation(getLocationCombiningCurrentylSelectedMapElementAndSelectionIndicatorLocation());
                route.setWaypoints(ArrayUtils.newList(waypoint));
                // The routing panel is shown before handleRouteLoaded centers the map on the
                // route.
                mapUI.showRoutingPanel(route, null);
                // we simulate an event that indicates the new route has been loaded so that
                // the editor can be updated with the points of the new route.
                handleRouteLoaded(route);
            }
        }
    }

    /**
     * For a shape, the selection indicator's position is preferred. Next comes the middle location
     * of the middle point list, then a bounds corner. Other elements, and shapes where all of
     * those are null, use the element's own location. Example: with 5 point lists index 2 is used,
     * and within a list of 7 locations index 3.
     */
    private Location getLocationCombiningCurrentylSelectedMapElementAndSelectionIndicatorLocation() {
        if (currentlySelectedMapElement == null) {
            return null;
        }
        else if (currentlySelectedMapElement instanceof Shape) {
            Location selectionIndicatorLocation = mapUI.getSelectionIndicatorLocation();
            if (selectionIndicatorLocation != null) {
                return selectionIndicatorLocation;
            }
            else {
                // we return the middle point of the shape
                List<List<Location>> geopoints = ((Shape) currentlySelectedMapElement).getGeoPoints(true);
                List<Location> locations = geopoints.get(geopoints.size() / 2);
                if (locations != null) {
                    // returns the middle of the middle list
                    return locations.get(locations.size() / 2);
                }
                else if (currentlySelectedMapElement.getTopLeftBounds() != null) {
                    return currentlySelectedMapElement.getTopLeftBounds();
                }
                else if (currentlySelectedMapElement.getBottomRightBounds() != null) {
                    return currentlySelectedMapElement.getBottomRightBounds();
                }
            }
        }
        return currentlySelectedMapElement.getLocation();
    }

    /**
     * True when at least one direct child is a MapElementWithBounds. Deeper descendants are not
     * checked.
     */
    private boolean hasMapElementWithBounds(MapElement element) {
        List<MapElement> children = element.getChildren();
        if (children != null && children.size() > 0) {
            for (MapElement child : children) {
                if (child instanceof MapElementWithBounds) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each tileset change offers a download prompt for the listed tilesets. The prompt is held
     * back while an earlier dismissal is still inside dismissedTilesetMessageDelayBeforeReshowing,
     * unless the first entry asks for force-show.
     */
    private void observeTilesetDataStream(TilesetDataStream tilesetDataStream) {
        Observer<List<TilesetDataStream.MapTilesetData>> changeObserver = new BaseObserver<List<TilesetDataStream.MapTilesetData>>() {
            @Override
            public void next(final List<TilesetDataStream.MapTilesetData> value) {

                // we do this last check to make sure a
                // tileset that has been dismissed by
                // user is not shown again - unless
                // we have been asked to enforce the download
                boolean showPopup = true;
                // Only the first entry's force-show flag is checked. An empty list skips the
                // dismissal check and goes on to the prompt.
                if (value != null && !value.isEmpty() && !value.get(0).isForceShow()) {
                    // we check if we have a dismissed tileset event
                    Long dismissedTimestamp = dismissedTilesets.remove("dummy_id");
                    if (dismissedTimestamp != null) {
                        if (System.currentTimeMillis() - dismissedTimestamp < dismissedTilesetMessageDelayBeforeReshowing) {
                            showPopup = false;

                            // we add the dismissed tileset event back
                            dismissedTilesets.put("dummy_id", dismissedTimestamp);
                        }
                    }
                }

                if (showPopup) {
                    final List<MapTileset> tilesets = new ArrayList<MapTileset>();
                    // Collects the tileset of each entry, in the order received.
                    for (TilesetDataStream.MapTilesetData mapTilesetData :value) {
                        tilesets.add(mapTilesetData.getTileset());
                    }

                    // Each prompt gets a fresh random id.
                    MapAction action = mapActionFactory.createMapTilesetDownloadMapAction(UUID.randomUUID().toString(), mapBundleId, mapId, tilesets);
                    action.execute(
                            mapUI,
                            null,
                            new MapAction.MapActionCallback<Void>() {
                                @Override
                                public void handleDismissed() {
                                    // Dismissing a non-empty prompt records the current time under
                                    // the shared key. Success and failure keep no state.
                                    if (!value.isEmpty()) {
                                        // we keep the dismissed tilesets
                                        dismissedTilesets.put("dummy_id", System.currentTimeMillis());
                                    }
                                }

                                @Override
                                public void handleSuccess(Void result) {

                                }

                                @Override
                                public void handleFailure(OndagoError error) {

                                }
                            });
                }

                // The base observer receives the value only after the prompt logic has run.
                super.next(value);
            }
        };
        tilesetDataStream.observeChanges().subscribe(changeObserver);
        // Stored as a raw Observer so removeDataStream can find and unsubscribe it.
        changeObserversByDataStream.put(tilesetDataStream, (Observer) UnsafeCastUtils.cast(changeObserver));
    }

    public MapElement getCurrentlySelectedMapElement() {
        return currentlySelectedMapElement;
    }

    public boolean isAMapElementSelected(){
        return currentlySelectedMapElement != null;
    }

    /**
     * Selects an element, or its master, or an editable counterpart of a suggestion, and updates
     * the callout and panels. Switching away from a different selection first tries to unselect
     * it; if that is refused, a toast is shown and nothing changes. A null element is ignored.
     */
    public void selectMapElement(MapElement mapElement, Location calloutLocation, boolean openDetailOnMapObjectCalloutTouched) {
        if(mapElement != null) {
            // Selecting the element that is already selected skips the unselect step and refreshes
            // its callout and panels.
            if (currentlySelectedMapElement != null && !mapElement.equals(currentlySelectedMapElement)) {
                // unselect them so that all other panels are closed
                boolean closePanels = false;
                // Panels are closed only when the selection moves between a recorded activity and
                // another kind of element, in either direction.
                if (mapElement instanceof RecordedActivityMapElement && !(currentlySelectedMapElement instanceof RecordedActivityMapElement)) {
                    // some of the panels need to be closed
                    closePanels = true;
                }
                else if (!(mapElement instanceof RecordedActivityMapElement) && currentlySelectedMapElement instanceof RecordedActivityMapElement) {
                    // some of the panels need to be closed
                    closePanels = true;
                }
                // unselectMapElement returns false when the recorded activity panel refuses to
                // close. The old selection then stays and the method returns early.
                if (!unselectMapElement(currentlySelectedMapElement, closePanels, true)) {
                    if (alertManager != null) {
                        alertManager.showToastAlert(NewMapResources.CLOSE_CURRENT_SELECTION, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                    }
                    return;
                }
            }

            // we find the map element based on the map object
            if (mapElement.getMasterMapElement() != null) {
                // The master is resolved after the unselect step, so the equality check above
                // compares the raw element.
                mapElement = mapElement.getMasterMapElement();
            }

            // when no callout location is given, we check if we have a linked suggestion
            if (calloutLocation == null && appConfig.isUserSuggestionAvailable()) {
                // With no touch position, for example when selecting from a search or after
                // creation, an editable counterpart of a read-only suggestion can be picked
                // instead.
                mapElement = chooseSuggestionInsteadIfItExists(mapElement);
            }

            // mark this map element as selected
            final MapElement finalMapElement = mapElement;
            // Marked selected before the callout and panels are set up.
            mapElement.setSelected(true);

            // Deep link to this element's detail view, handed to the callout.
            final String actionLink = DeepLinkingBuilder.create(appConfig.getBaseAppDomain()).forMapBundle(mapBundleId).forMap(mapId).forMapObject(mapElement.getId()).forDetail(true).build();

            // An annotation places its callout at its own location, overriding the touch position.
            if (mapElement instanceof Annotation && mapElement.getLocation() != null) {
                calloutLocation = mapElement.getLocation();
            }

            if (mapElement instanceof MapObjectMapElement) {
                MapObject mapObject = ((MapObjectMapElement) mapElement).getMapObject();
                // A draggable map object becomes draggable only while selected; unselectMapElement
                // turns this back off.
                if (mapObject != null && mapObject.isDraggable()) {
                    ((MapObjectMapElement) mapElement).setDraggable(true);
                }
            }

            // The callout is shown before the panels are decided, including for elements that then
            // open a recorded activity panel.
            showCallOutForMapElement(mapElement, actionLink, calloutLocation);

            // we find a linked recorded activity
            RecordedActivityMapElement recordedActivityMapElement = null;
            if (mapElement instanceof RecordedActivityMapElement) {
                // the event came directly from the recorded activity map element
                recordedActivityMapElement = (RecordedActivityMapElement) mapElement;

            } else {
                // we find a linked recorded activity
                recordedActivityMapElement = findLinkedRecordedActivity(mapElement);
            }
            // A linked recorded activity takes over as the selection and opens its own panel
            // instead of the detail panel. It is marked selected too when it is not the touched
            // element itself.
            if (recordedActivityMapElement != null) {
                currentlySelectedMapElement = recordedActivityMapElement;
                if (mapElement != recordedActivityMapElement) {
                    recordedActivityMapElement.setSelected(true);
                }

                // if a record activity panel is linked, we open it
                mapUI.showRecordActivityPanel(mapBundleId, mapId, recordedActivityMapElement.getId(), recordedActivityMapElement.getRecordedActivity() instanceof SharedRecordedActivity, null);

            } else if (mapElement instanceof MapObjectMapElement) {

                // Set early so the detail controller setup below sees this element as the
                // selection.
                currentlySelectedMapElement = mapElement;

                List<DetailSpec<MapElement>> detailSpecList = new ArrayList<>();
                List<String> usedNames = new ArrayList<>();

                // the maximum number of elements shown in the detail panel depends on the current zoom
                int maxSelectedElements = 10;
                // The cap comes from the first zoom band that contains the current zoom. It stays
                // at 10 when none does, for example at zoom 5.005 or above 22.
                for (ZoomInterval zoomRange : zoomIntervals) {
                    if (zoomRange.isInRange(mapUI.mapControl().getCurrentOSMZoom())) {
                        maxSelectedElements = zoomRange.getMaxSelectedElements();
                        break;
                    }
                }

                // A multi-element detail is built only when a touch left elements and the selected
                // element has a type. Otherwise the detail shows this element alone.
                if (!(touchedMapElements == null || touchedMapElements.size() <= 0 || finalMapElement.getType() == null)) {

                    for (MapElement m : touchedMapElements) {

                        // we do not take the selection indicator into account when it's touched and we need to select a map element under it
                        if (m instanceof GenericAnnotation) {
                            continue;
                        }

                        // A touched child is listed through its master, so several children of one
                        // master give a single entry.
                        MapElement je = null;
                        if (m.getMasterMapElement() != null) {
                            je = m.getMasterMapElement();
                        } else {
                            je = m;
                        }

                        // Entries are de-duplicated by name, so two different elements with the
                        // same name appear only once.
                        if (!usedNames.contains(je.getName())) {
                            detailSpecList.add((DetailSpec<MapElement>) UnsafeCastUtils.cast(mapUI.getMapSpec().createDetailSpecForMapElement(je)));
                            usedNames.add(je.getName());
                        }

                        // Stops once the list holds maxSelectedElements specs. With a cap of 10,
                        // the loop breaks right after the tenth is added.
                        if (detailSpecList.size() > maxSelectedElements - 1) {
                            break;
                        }
                    }

                    if (detailSpecList.size() > 0) {
                        // Keeps this manager's selection in step when the user moves between
                        // elements inside the detail panel. It deselects the previous element,
                        // selects and calls out the new one, and moves the camera so the new one
                        // is in view.
                        mapUI.detailController().setup(detailSpecList, mapUI.editMapWorkflowController(), new ChangedCurrentSelectionListener() {
                            @Override
                            public void handleElementChanged(DetailSpec<MapElement> newElement, DetailSpec<MapElement> previousElement) {
                                previousElement.getData().setSelected(false);

                                currentlySelectedMapElement = newElement.getData();

                                currentlySelectedMapElement.setSelected(true);

                                showCallOutForMapElement(currentlySelectedMapElement, actionLink, currentlySelectedMapElement.getLocation());
                                // The last flag is true only for elements whose type is "path".
                                mapUI.mapControl().displayElementOnCameraBounds(currentlySelectedMapElement.getLocation(), currentlySelectedMapElement.getTopLeftBounds(), currentlySelectedMapElement.getBottomRightBounds(), currentlySelectedMapElement.getOrigin(), "path".equals(currentlySelectedMapElement.getType()), true);

                            }
                        });
                        // Cleared so that a later selection does not reuse the elements from this
                        // touch.
                        touchedMapElements.clear();
                    } else {
                        // this is the default if we cannot find a valid detail spec for the touched map elements
                        mapUI.detailController().setup((DetailSpec<MapElement>) UnsafeCastUtils.cast(mapUI.getMapSpec().createDetailSpecForMapElement(finalMapElement)), mapUI.editMapWorkflowController());
                        touchedMapElements.clear();
                    }
                }else{
                    // With no touch list, the detail is set up for this element alone.
                    mapUI.detailController().setup((DetailSpec<MapElement>) UnsafeCastUtils.cast(mapUI.getMapSpec().createDetailSpecForMapElement(finalMapElement)), mapUI.editMapWorkflowController());
                }

                // openDetailOnMapObjectCalloutTouched chooses between opening the panel fully and
                // showing only its preview.
                if (openDetailOnMapObjectCalloutTouched) {
                    // open the panel
                    mapUI.openDetailPanel();
                } else {
                    // show the panel
                    mapUI.previewDetailPanel();
                }
            }

            // Final assignment: the recorded activity when one is linked, otherwise the element.
            // This also overwrites whatever the detail panel listener may already have set.
            if(recordedActivityMapElement != null){
                currentlySelectedMapElement = recordedActivityMapElement;
            } else {
                currentlySelectedMapElement = mapElement;
            }
        }
    }

    /**
     * An element that is not a shape gets a callout at its origin when it has one and is not
     * draggable. Otherwise the callout goes at the given location, unless the element is draggable
     * or a recorded activity. A shape never gets a callout here; the map control is asked to
     * select a backup element instead.
     */
    private void showCallOutForMapElement(MapElement mapElement, String url, Location calloutLocation) {
        if (!(mapElement instanceof Shape)) {
            if (mapElement.getOrigin() != null && !mapElement.isDraggable()) {
                // we show the callout at the origin of the map element
                mapUI.mapControl().showCalloutForMapElement(mapElement.getOrigin(), mapElement.getName(), mapElement.getSummary(), url);
            } else if (calloutLocation != null && !(mapElement.isDraggable()) && !(mapElement instanceof RecordedActivityMapElement)) {
                mapUI.mapControl().showCalloutForMapElement(calloutLocation, mapElement.getName(), mapElement.getSummary(), url);
            }
        } else {
            mapUI.mapControl().selectBackupElementIfNeeded(mapElement);
        }
    }

    /**
     * Shows or hides, in streams that are not suggestion-only or are editable, the counterparts of
     * a read-only suggestible map object, or of each of its children when the searchable object is
     * a layer. Returns true when at least one counterpart changed; it is always false while user
     * suggestions are off.
     */
    public boolean changeVisibilityForLinkedSuggestions(SearchableObject searchableObject, boolean visible) {

        boolean changed = false;
        if (appConfig.isUserSuggestionAvailable()) {

            // we find if this is a suggestion
            List<MapObject> suggestedMapObjects = new ArrayList<MapObject>();
            if (searchableObject instanceof MapObjectSearchableObject) {
                MapObject mapObject = ((MapObjectSearchableObject) searchableObject).getMapObject();
                if (mapObject != null && mapObject.isSuggestible() && !mapObject.isEditable()) {
                    if (searchableObject.isLayer() && mapObject.getChildren() != null) {
                        suggestedMapObjects.addAll(mapObject.getChildren());
                    } else {
                        suggestedMapObjects.add(mapObject);
                    }
                }
            }

            if (!suggestedMapObjects.isEmpty()) {
                List<MapDataStream<?>> searchedDatastreams = new ArrayList<MapDataStream<?>>();
                for (MapDataStream<?> mapDataStream : dataStreams) {
                    // A stream is searched unless it is suggestible and not editable, so
                    // suggestion-only streams are left out.
                    if (!mapDataStream.isSuggestible() || mapDataStream.isEditable()) {
                        // we only search the streams that do not contain suggestions only
                        searchedDatastreams.add(mapDataStream);
                    }
                }
                // check if we have the same map element among these datastreams
                for (MapObject mapObjectSuggestion : suggestedMapObjects) {
                    // Counterparts are matched on the part of the id after the last underscore.
                    String nonSuggestedElementId = removePrefixId(mapObjectSuggestion.getId());
                    for (MapDataStream<?> mapDataStream : searchedDatastreams) {
                        Object element = mapDataStream.findSuggestion(nonSuggestedElementId);
                        if (element != null && element instanceof MapElement) {
                            // we must change the visibility of this element
                            ((MapElement) element).setVisible(visible);
                            changed = true;
                            // Each suggestion changes at most one counterpart, the first one found
                            // in stream order.
                            break; // break the data stream loop
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * For a read-only suggestible map object, returns the first counterpart found in a stream that
     * is not suggestion-only. Any other element comes back unchanged.
     */
    private MapElement chooseSuggestionInsteadIfItExists(MapElement mapElement) {
        // we try to make it selectable
        // to the user
        MapObject mapObject = null;
        if (mapElement instanceof MapObjectMapElement) {
            mapObject = ((MapObjectMapElement) mapElement).getMapObject();
        }
        if (mapObject != null) {
            if (mapObject.isSuggestible() && !mapObject.isEditable()) {
                // check if we have the same map element among the datastreams that are
                // editable
                String nonSuggestedElementId = removePrefixId(mapObject.getId());
                for (MapDataStream<?> mapDataStream : dataStreams) {
                    if (!mapDataStream.isSuggestible() || mapDataStream.isEditable()) {
                        Object element = mapDataStream.findSuggestion(nonSuggestedElementId);
                        if (element != null && element instanceof MapElement) {
                            mapElement = (MapElement) element;
                            break; // break the data stream loop
                        }
                    }
                }
            }
        }

        return mapElement;
    }

    /**
     * Keeps the text after the last underscore. Example: "temp_id_42" gives "42", "abc" stays
     * "abc", and null stays null.
     */
    private String removePrefixId(String id) {
        String ret = id;
        if (id != null) {
            String[] tokens = id.split("_");
            if (tokens != null && tokens.length > 1) {
                ret = tokens[tokens.length - 1];
            }
        }
        return ret;
    }

    /**
     * True when nothing was selected or the unselect succeeded. False only when the recorded
     * activity panel refused to close.
     */
    public boolean unselectCurrentlySelectedMapElement() {
        if (currentlySelectedMapElement != null) {
           return unselectMapElement(currentlySelectedMapElement, true, true);
        }
        return true;
    }

    /**
     * Leaves a selected recorded activity in place, so its panel stays open.
     */
    public void unselectCurrentlySelectedMapElementIfNotRecordedActivity() {
        if (currentlySelectedMapElement != null && !(currentlySelectedMapElement instanceof RecordedActivityMapElement)) {
            unselectMapElement(currentlySelectedMapElement, true, true);
        }
    }

    /**
     * Unselects only when the current selection appears in the list, compared with equals. Returns
     * whether that happened.
     */
    public boolean unselectMapElements(List<MapElement> mapElements) {
        if (currentlySelectedMapElement != null && mapElements != null) {
            for (MapElement mapElement : mapElements) {
                if (mapElement.equals(currentlySelectedMapElement)) {
                    unselectMapElement(currentlySelectedMapElement, true, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the stream up by id; only a datasource stream can accept shapes. A null or unknown id,
     * or a stream of another kind, gives false.
     */
    public boolean canAddShapeToDataStream(String datasourceId) {
        if (datasourceId != null) {
            for (MapDataStream<?> mapDataStream : dataStreams) {
                if (ObjectUtils.areValuesEqual(datasourceId, mapDataStream.getId())) {
                    if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
                        return ((EvoualaDatasourceMapDataStream) mapDataStream).isAcceptingShape();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike shapes, any editable stream can be asked whether it accepts annotations.
     */
    public boolean canAddAnnotationToDataStream(String datasourceId) {
        if (datasourceId != null) {
            for (MapDataStream<?> mapDataStream : dataStreams) {
                if (ObjectUtils.areValuesEqual(datasourceId, mapDataStream.getId())) {
                    if (mapDataStream instanceof EditableMapDataStream) {
                        return ((EditableMapDataStream) mapDataStream).isAcceptingAnnotation();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Polygons need a datasource stream whose geometry is polygon or multipolygon.
     */
    public boolean canAddPolygonToDataStream(String datasourceId) {
        if (datasourceId != null) {
            for (MapDataStream<?> mapDataStream : dataStreams) {
                if (ObjectUtils.areValuesEqual(datasourceId, mapDataStream.getId())) {
                    if (mapDataStream instanceof EditableMapDataStream) {
                        if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
                            EvoualaDatasourceMapDataStream ds = (EvoualaDatasourceMapDataStream) mapDataStream;
                            return ds.isPolygon() || ds.isMultiPolygon();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first datasource stream with this id, or null.
     */
    private EvoualaDatasourceMapDataStream getEvoualaDatasource(String datasourceId) {
        if (datasourceId != null) {
            for (MapDataStream<?> mapDataStream : dataStreams) {
                if (ObjectUtils.areValuesEqual(datasourceId, mapDataStream.getId())) {
                    if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
                        return ((EvoualaDatasourceMapDataStream) mapDataStream);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds a temporary point object and hands its elements to the editable stream with this id.
     * Once they are added, the first element is selected with its detail open. If toBeClosed is
     * set, it is instead saved at once with the detail spec's defaults, the matching streams take
     * the new elements and the detail panel closes.
     */
    public void addNewAnnotation(String streamId, Location location, JSONMap properties, MapObject suggestionSourceMapObject, boolean toBeClosed) {
        if (streamId != null) {
            // we cannot add a new map object when another object is selected
            if (currentlySelectedMapElement != null) {
                unselectMapElement(currentlySelectedMapElement, true, true);
            }

            MapObject mapObject = new MapObject();
            // The temp_id_ prefix keeps touches from replacing this element's selection until it
            // is saved.
            mapObject.setId("temp_id_" + UUID.randomUUID().toString());
            mapObject.setCreationDate(System.currentTimeMillis());

            // the type of the map object depends on the datasource
            EvoualaDatasourceMapDataStream datasource = getEvoualaDatasource(streamId);
            if (datasource != null) {
                // A multi-geometry datasource gets the multi variant of the point type. The
                // datasource's edit, suggest and subscribe flags carry over to the object.
                if (datasource.isMultiGeometry()) {
                    mapObject.setType("point", true);
                } else {
                    mapObject.setType("point", false);
                }

                mapObject.setEditable(datasource.isEditable());
                mapObject.setSuggestible(datasource.isSuggestible());
                mapObject.setSubscribable(datasource.isSubscribable());
            } else {
                mapObject.setType("point", false);
            }
            // An object created only to be closed is made read-only, not suggestible and not
            // subscribable, whatever the datasource says.
            if (toBeClosed) {
                mapObject.setEditable(false);
                mapObject.setSuggestible(false);
                mapObject.setSubscribable(false);
            }

            // With no location, the object goes at the screen center.
            if (location == null) {
                location = mapUI.mapControl().getScreenCenterLocation();
            }
            mapObject.setLocation(location);

            if (properties == null) {
                properties = new SimpleJSONMap();
            }
            mapObject.setProperties(properties);

            // A map object geometry can be interactive
            mapObject.setInteractive(true);

            // Records where the suggestion came from: the source datasource, the source id with
            // its prefix removed, and the close flag.
            if (suggestionSourceMapObject != null) {
                mapObject.setSuggestionComplementaryInfo(new MapObject.SuggestionCreationStructure(suggestionSourceMapObject.getDatasourceId(), removePrefixId(suggestionSourceMapObject.getId()), toBeClosed));
            }

            // we create a map element out of this information
            final List<MapElement> newMapElements = mapUI.getMapSpec().getMapElementFactory()
                    .createFor(mapObject, true, false, false, bitmapRepository, mapUI.getProjectionProxy(), false);

            if (newMapElements != null && newMapElements.size() > 0) {
                // This searches the map spec's streams, not this manager's list. Only the first
                // editable stream with a matching id receives the elements.
                for (MapDataStream<?> mapDataStream : mapUI.getMapSpec().getDataStreams()) {
                    if (ObjectUtils.areValuesEqual(streamId, mapDataStream.getId())) {
                        if (mapDataStream instanceof EditableMapDataStream) {
                            ((EditableMapDataStream) mapDataStream).addNewMapElements(newMapElements, new EditableMapDataStream.NewMapElementsAddedCallback() {
                                @Override
                                public void handleNewMapElementsAdded() {
                                    // The first created element stands for the new object in both
                                    // outcomes.
                                    final MapElement newMapElement = newMapElements.get(0);

                                    if(toBeClosed){
                                        MapElement dummyMapElement;

                                        // The master element, when there is one, is what gets
                                        // saved.
                                        if (newMapElement.getMasterMapElement() != null) {
                                            dummyMapElement = newMapElement.getMasterMapElement();
                                        }
                                        else {
                                            dummyMapElement = newMapElement;
                                        }

                                        DetailSpec<MapElement> spec = (DetailSpec<MapElement>) UnsafeCastUtils.cast(mapUI.getMapSpec().createDetailSpecForMapElement(dummyMapElement));

                                        MapObjectMapElement mapObjectMapElement = (MapObjectMapElement)dummyMapElement;
                                        // The spec's default properties are merged into the
                                        // object's properties before saving.
                                        mapObjectMapElement.getMapObject().getProperties().mergeJSONMap(spec.getDefaultProperties());

                                        // we save the closed property with the default properties
                                        spec.getFormHandler().saveData(dummyMapElement, null)
                                                .then(savedObject -> {
                                                    // we refresh the datastreams based on the Evouala datasource id
                                                    if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
                                                        // Every datasource stream that shares the numeric
                                                        // datasource id is offered the new elements, not
                                                        // only the stream they were first added to.
                                                        int evoualaDatasourceId = ((EvoualaDatasourceMapDataStream) mapDataStream).getEvoualaDatasourceId();
                                                        for (MapDataStream<?> stream : mapUI.getMapSpec().getDataStreams()) {
                                                            if (stream instanceof EvoualaDatasourceMapDataStream) {
                                                                EvoualaDatasourceMapDataStream evoualaDataStream = (EvoualaDatasourceMapDataStream) stream;
                                                                if (evoualaDataStream.getEvoualaDatasourceId() == evoualaDatasourceId) {
                                                                    evoualaDataStream.addMapElementsIfEligible(newMapElements);
                                                                }
                                                            }

                                                        }
                                                    }
                                                    // Marked changed and the detail panel hidden only
                                                    // after the save succeeds. A failed save shows the
                                                    // alert below and leaves the panel as it is.
                                                    newMapElement.markChanged();
                                                    mapUI.hideDetailPanel(true);
                                                }).error(error -> {
                                                    alertManager.showAlertWithOKButton(DetailResources.ERROR_OCCURRED_WHILE_SAVING_TITLE, DetailResources.ERROR_OCCURRED_WHILE_SAVING_MESSAGE, null);
                                                });

                                    } else {
                                        selectMapElement(newMapElement, null, true);
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            }

        }
    }


    /**
     * Lets the map spec fill its reserved fields for the element, then marks the element changed.
     */
    public void updateReservedFields(MapElement model, boolean toClose){
        mapUI.getMapSpec().updateReservedFields(model,toClose);
        model.markChanged();
    }

    /**
     * While a shape is being edited, adds the screen center as a new node. Otherwise it starts a
     * new path (a polygon when isPolygon is set) with one node at the screen center and adds it to
     * the datasource stream with this id. Then it selects the path and opens it for shape editing.
     */
    public void addNewPointToShape(String streamId, boolean isPolygon) {
        if (streamId != null) {
            // If the user is already editing a path, he uses the screen center to add the node into the path
            ShapeEditionMapDataStream shapeEditionDataStream = mapUI.getMapSpec().getShapeEditionDataStream();
            if (shapeEditionDataStream != null && shapeEditionDataStream.isCurrentlyEditingShape()) {
                shapeEditionDataStream.addPointToShapeAtLocation(mapUI.mapControl().getScreenCenterLocation());
            } else {
                // Same temporary-object pattern as addNewAnnotation, but the object is always
                // editable so its geometry can be changed.
                MapObject mapObject = new MapObject();
                mapObject.setId("temp_id_" + UUID.randomUUID().toString());

                // the type of the map object depends on the datasource
                EvoualaDatasourceMapDataStream evoualaDataStream = getEvoualaDatasource(streamId);
                if (evoualaDataStream != null) {
                    if (evoualaDataStream.isMultiGeometry()) {
                        mapObject.setType("path", true);
                    } else {
                        mapObject.setType("path", false);
                    }
                } else {
                    mapObject.setType("path", false);
                }

                mapObject.setLocation(mapUI.mapControl().getScreenCenterLocation());
                mapObject.setProperties(new SimpleJSONMap());

                mapObject.setInteractive(true);

                mapObject.setPolygon(isPolygon);

                //An annotation object is editable by default, we need it to edit its geometry
                mapObject.setEditable(true);

                // Same for its geometryLocations
                List<Location> locations = ArrayUtils.newList(mapUI.mapControl().getScreenCenterLocation());
                // The first node is the screen center, the same point as the object's location.
                mapObject.setGeometryLocations(locations);

                final List<MapElement> mapElements = mapUI.getMapSpec().getMapElementFactory()
                        .createFor(mapObject, true, false, false, bitmapRepository, mapUI.getProjectionProxy(), false);
                if (mapElements != null && mapElements.size() > 0) {
                    for (final MapDataStream<?> mapDataStream : mapUI.getMapSpec().getDataStreams()) {
                        if (ObjectUtils.areValuesEqual(streamId, mapDataStream.getId())) {
                            if (mapDataStream instanceof EvoualaDatasourceMapDataStream) {
                                ((EvoualaDatasourceMapDataStream) mapDataStream).addNewMapElements(mapElements, new EditableMapDataStream.NewMapElementsAddedCallback() {
                                    @Override
                                    public void handleNewMapElementsAdded() {
                                        // The path is selected before editing starts.
                                        selectMapElement(mapElements.get(0), null, false);

                                        // After the element has been selected we can start editing the shape
                                        if (shapeEditionDataStream != null) {
                                            // The edit is tied to the stream that just received
                                            // the path.
                                            shapeEditionDataStream.editShape((Shape) mapElements.get(0), mapDataStream);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts editing the shape inside the stream that holds it and returns that stream's id.
     * Without a shape edition stream it returns null.
     */
    public String editShape(Shape shape) {
        String streamId = null;
        ShapeEditionMapDataStream shapeEditionDataStream = mapUI.getMapSpec().getShapeEditionDataStream();
        if (shapeEditionDataStream != null) {
            MapDataStream<?> mapDataStream = findDataStreamContainingMapElement(shape.getId());

            shapeEditionDataStream.editShape(shape, mapDataStream);

            streamId = mapDataStream.getId();
        }
        return streamId;
    }

    /**
     * Applies the pending shape edits and returns their validation result. With no shape being
     * edited, it refreshes the streams marked for refresh on shape edition and reports success
     * with no message.
     */
    public DetailSpec.ValidationResult applyShapeEditionChanges() {
        ShapeEditionMapDataStream shapeEditionDataStream = mapUI.getMapSpec().getShapeEditionDataStream();
        if (shapeEditionDataStream != null && shapeEditionDataStream.isCurrentlyEditingShape()) {
            return shapeEditionDataStream.applyChanges();
        }
        else {
            // we might be updating data streams that have been waiting
            refreshRefreshableMapDataStreams();
        }
        return new DetailSpec.ValidationResult(true, null);
    }

    /**
     * Does nothing when no shape is being edited.
     */
    public void cancelShapeEditionChanges() {
        ShapeEditionMapDataStream shapeEditionDataStream = mapUI.getMapSpec().getShapeEditionDataStream();
        if (shapeEditionDataStream != null && shapeEditionDataStream.isCurrentlyEditingShape()) {
            shapeEditionDataStream.cancelChanges();
        }
    }

    /**
     * Returns false, without deselecting, when the recorded activity panel refuses to close. With
     * closePanels, the detail panel is hidden and the detail controller torn down. hideDetailPanel
     * gets true only when the last flag is set and no edit is in progress. The element is then
     * deselected, the callout hidden and dragging turned off.
     */
    private boolean unselectMapElement(MapElement mapElement, boolean closePanels, boolean closeRecordedActivityMapElementDetailsPanel) {
        boolean unselected = true;
        if (closePanels) {
            // close all the panels on tablet and mobile
            if (mapElement instanceof RecordedActivityMapElement) {
                // Only a recorded activity can make the unselect fail. The GPS recorder panel is
                // hidden only after its panel has closed.
                unselected = unselected && mapUI.hideRecordActivityPanel();
                if (unselected) {
                    mapUI.hideGPSRecorderPanel();
                }
            }
            if (unselected) {
                if (closeRecordedActivityMapElementDetailsPanel && (mapUI.editMapWorkflowController() == null || !mapUI.editMapWorkflowController().isCurrentlyEditing())) {
                    mapUI.hideDetailPanel(true);
                } else {
                    mapUI.hideDetailPanel(false);
                }
                // The detail controller is torn down whether or not the panel hides with the flag
                // set.
                mapUI.detailController().unsetup();
            }
        }
        if (unselected) {
            mapElement.setSelected(false);
            mapUI.mapControl().hideCallout();

            // When the current selection is an annotation, it is removed from the temporary
            // annotation stream and the field cleared. For other kinds the field keeps its value
            // until the caller overwrites it.
            if (temporaryAnnotationDataStream != null && currentlySelectedMapElement != null) {
                if (currentlySelectedMapElement instanceof Annotation) {
                    temporaryAnnotationDataStream.remove((Annotation) currentlySelectedMapElement);
                    currentlySelectedMapElement = null;
                }
            }

            // Dragging is turned off only when the map object is draggable.
            if (mapElement instanceof MapObjectMapElement) {
                MapObject mapObject = ((MapObjectMapElement) mapElement).getMapObject();
                if (mapObject.isDraggable()) {
                    ((MapObjectMapElement) mapElement).setDraggable(false);
                }
            }
        }
        return unselected;
    }

    /**
     * Returns the first linked element that is a recorded activity, or null.
     */
    private RecordedActivityMapElement findLinkedRecordedActivity(MapElement mapElement) {
        List<MapElement> linkedMapElements = mapElement.getLinkedMapElements();
        if (linkedMapElements != null) {
            for (MapElement linkedMapElement : linkedMapElements) {
                if (linkedMapElement instanceof RecordedActivityMapElement) {
                    return (RecordedActivityMapElement) linkedMapElement;
                }
            }
        }
        return null;
    }

    /**
     * A background task rescans the streams until the id is found, every stream is idle, or
     * findTimeoutThreshold ms have passed. It then resolves with the element or null. Streams that
     * are still loading are skipped on each pass; that is what the rescans wait for.
     */
    private Promise<MapElement> findMapElementById(final String id) {
        Promise<MapElement> promise = new Promise<MapElement>(promiseCallback -> asyncManager.executeOnce(new AsyncManagerTask() {
            private MapElement foundElement = null;

            @Override
            protected void doExecute() {
                long timeoutThreshold = findTimeoutThreshold;
                long startTimeInMillis = System.currentTimeMillis();
                long currentTimeMillis = 0;
                boolean allIdle = false;
                // Example: threshold 3000 ms and one stream loading for 1 s. Passes repeat for
                // about a second. Once the stream is idle it is searched, and the loop ends either
                // way.
                while (foundElement == null && !allIdle && currentTimeMillis < timeoutThreshold) {
                    // if a data stream is still running, we wait
                    allIdle = true;
                    for (MapDataStream<?> ds : dataStreams) {
                        // A stream with no state counts as idle and is searched.
                        if (ds.getState() == null || MapDataStream.State.IDLE.equals(ds.getState().getState())) {
                            Object obj = ds.findElementById(id);
                            if (obj != null && obj instanceof MapElement) {
                                foundElement = (MapElement) obj;
                                break;
                            }
                        } else {
                            allIdle = false;
                        }
                    }
                    // Elapsed time since the task started, compared with the threshold on the next
                    // check.
                    currentTimeMillis = System.currentTimeMillis() - startTimeInMillis;
                }
            }

            @Override
            public void postExecute() {
                // Resolves with null when the element was not found in time.
                promiseCallback.resolve(foundElement);
            }
        }));
        return promise;
    }

    /**
     * A single pass in registration order that ignores stream state; the first map element found
     * wins. The synchronous callbacks use it.
     */
    private MapElement findMapElementByIdImmediate(String id) {
        for (MapDataStream<?> ds : dataStreams) {
            Object object = ds.findElementById(id);
            if (object != null && object instanceof MapElement) {
                return (MapElement) object;
            }
        }
        return null;
    }

    /**
     * Returns the first stream whose lookup gives any non-null object, even one that is not a map
     * element. With no match it returns null.
     */
    private MapDataStream<?> findDataStreamContainingMapElement(String elementId) {
        for (MapDataStream<?> mapDataStream: dataStreams) {
            Object mapElement = mapDataStream.findElementById(elementId);
            if (mapElement != null) {
                return mapDataStream;
            }
        }
        return null;
    }

    /**
     * Editable streams only, in registration order.
     */
    public List<MapDataStream<?>> getDataStreamAvailableForEdition(){
        List <MapDataStream<?>> layersAvailableForEdition = new ArrayList<>();

        for(MapDataStream<?> mapDataStream: dataStreams){
            if(mapDataStream  != null && mapDataStream instanceof EditableMapDataStream && mapDataStream.isEditable()){
                layersAvailableForEdition.add(mapDataStream);
            }
        }
        return layersAvailableForEdition;
    }

    /**
     * Subset of the editable streams that also accept suggestions.
     */
    public List<MapDataStream<?>> getDataStreamAvailableForSuggestion(){
        List<MapDataStream<?>> datastreams = new ArrayList<>();

        for(MapDataStream<?> mapDataStream: getDataStreamAvailableForEdition()){
            if(mapDataStream.isSuggestible()){
                datastreams.add(mapDataStream);
            }
        }
        return datastreams;
    }

    /**
     * Makes the route the one under edit, draws it through the route stream, hides the message
     * view and centers on it. A null route only clears the drawing and hides the message view.
     */
    public void showRoute(Route route) {
        this.selectedRoute = route;

        RouteMapDataStream routeMapDataStream = findRouteDataStream();
        if (routeMapDataStream != null) {
            routeMapDataStream.setRoute(route, false);
        }

        if (mapUI.messageView() != null) {
            mapUI.messageView().hide(true);
        }

        if (route != null) {
            centerMapOnRoute(route);
        }
    }

    /**
     * Asynchronous. An id that is still not found is ignored; otherwise the element is marked
     * changed and the refresh-on-edit streams are refreshed.
     */
    public void markMapElementChanged(String elementId) {
        findMapElementById(elementId).then(new Promise.PromiseThenBlock<MapElement>() {
            @Override
            public void run(MapElement result) {
                if (result != null) {
                    result.markChanged();
                    refreshRefreshableMapDataStreams();
                }
            }
        });
    }

    /**
     * Same as markMapElementChanged, but marks the element deleted.
     */
    public void markMapElementDeleted(String elementId) {
        findMapElementById(elementId).then(new Promise.PromiseThenBlock<MapElement>() {
            @Override
            public void run(MapElement result) {
                if (result != null) {
                    result.markDeleted();
                    refreshRefreshableMapDataStreams();
                }
            }
        });
    }

    /**
     * Applies each layer's hidden flag to its linked map object layer. Layers without a linked id
     * are skipped.
     */
    public void setLayersInitialVisibility(List<MapLayer> mapLayerList) {
        if (mapLayerList != null) {
            for (MapLayer mapLayer : mapLayerList) {
                String mapObjectLayerId = mapLayer.getLinkedMapObjectLayerId();
                if (mapObjectLayerId != null) {
                    if (mapLayer.isHidden()) {
                        hideLayer(mapObjectLayerId);
                    } else {
                        showLayer(mapObjectLayerId);
                    }
                }
            }
        }
    }

    public void showLayer(String mapObjectLayerId) {
        mapUI.mapControl().showLayer(mapObjectLayerId);
    }

    public void hideLayer(String mapObjectLayerId) {
        mapUI.mapControl().hideLayer(mapObjectLayerId);
    }

    public boolean isRouteEditionAllowed() {
        return routeEditionAllowed;
    }

    public void setRouteEditionAllowed(boolean editionAllowed) {
        this.routeEditionAllowed = editionAllowed;
    }

    /**
     * Finds the route stream either directly or wrapped in a filter stream, whichever comes first
     * in registration order.
     */
    private RouteMapDataStream findRouteDataStream() {
        for (MapDataStream stream : dataStreams) {
            if (stream instanceof FilterMapDataStream) {
                MapDataStream datastream = ((FilterMapDataStream) stream).getFilteredDataStream();
                if (datastream instanceof RouteMapDataStream) {
                    return (RouteMapDataStream) datastream;
                }
            } else if (stream instanceof RouteMapDataStream) {
                return (RouteMapDataStream) stream;
            }
        }
        return null;
    }

    /**
     * A route without both bounds is not centered. Equal corners center on that point at the base
     * zoom. Otherwise, if exactly one waypoint has a location it is centered at the initial zoom,
     * and if not the bounds are framed. Example: two of three waypoints set and distinct corners
     * frame the bounds.
     */
    private void centerMapOnRoute(Route route) {
        if (route != null) {
            if (route.getTopLeftBound() != null && route.getBottomRightBound() != null) {
                // center on route bounds
                if (route.getTopLeftBound().equals(route.getBottomRightBound())) {
                    // center on location
                    mapUI.mapControl().centerOnLocation(route.getTopLeftBound(), mapUI.getMapSpec().getBaseOSMZoom(), true, null);
                } else {
                    // center on bounds
                    int nbAvailableWaypoints = 0;
                    Waypoint foundWaypoint = null;
                    for (Waypoint waypoint: route.getWaypoints()) {
                        if (waypoint.getLocation() != null) {
                            nbAvailableWaypoints++;
                            foundWaypoint = waypoint;
                        }
                    }
                    if (nbAvailableWaypoints == 1) {
                        // when we have only 1 waypoint, center on it
                        mapUI.mapControl().centerOnLocation(foundWaypoint.getLocation(), (float) mapUI.getMapSpec().getInitialOSMZoom(), true, null);
                    } else {
                        // when more than 1 waypoint, center on bounds
                        mapUI.mapControl().centerOnBounds(route.getTopLeftBound(), route.getBottomRightBound(), true, true, null);
                    }
                }
            }
        }
    }

    /**
     * Returns the first free waypoint, one with a null location, or null when there is none or no
     * route is selected.
     */
    private Waypoint findAvailableWaypointInSelectedRoute() {
        if (selectedRoute != null) {
            List<Waypoint> waypoints = selectedRoute.getWaypoints();
            if (waypoints != null) {
                for (Waypoint waypoint : waypoints) {
                    if (waypoint.getLocation() == null) {
                        return waypoint;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the map spec's streams, not this manager's list.
     */
    private void refreshRefreshableMapDataStreams() {
        for (MapDataStream mapDataStream : mapUI.getMapSpec().getDataStreams()) {
            if (mapDataStream.mustRefreshOnShapeEdition()) {
                mapDataStream.refresh();
            }
        }
    }

    /**
     * Turns the ids into selectable elements and sorts them so the best touch target comes first.
     * Annotations rank before shapes, and elements with a projected origin before those without.
     * Then the higher z-order wins when the types differ or the distances are close. Two
     * annotations are next ranked by which one contains the touch and which is smaller, and any
     * remaining tie goes to the nearer element.
     */
    private List<MapElement> findMapElementsSortedByZOrderAndNearestToLocation(List<String> mapElementIds, final Location location) {

        // to simplify the implementation, we get the correct element instances for this list of ids
        List<MapElement> mapElements = new ArrayList<MapElement>();
        for (String mapElementId: mapElementIds) {
            MapElement mapElement = findMapElementByIdImmediate(mapElementId);
            // Ids with no element and elements that cannot be selected are dropped before sorting.
            if (mapElement != null && mapElement.isSelectable()) {
                mapElements.add(mapElement);
            }
        }

        // we sort the list so that we have on top:
        // 1. annotations before shapes
        // 2. elements with higher z order, unless they are near each other or of different types
        // 3. otherwise, elements nearest to the touched location, using the origin of the map element
        Collections.sort(mapElements, new Comparator<MapElement>() {
            @Override
            public int compare(MapElement mapElement1, MapElement mapElement2) {
                int return1 = 1;
                int return2 = -1;

                int mapElementZOrder1 = mapElement1.getZOrder();
                int mapElementZOrder2 = mapElement2.getZOrder();

                // Origins are offset points in projected units, worked out again for each
                // comparison.
                MapProjectionImpl mapProjection = mapUI.getProjectionProxy().getProjectionImpl();
                Point origin1 = offsetOriginForMapElement(mapElement1, location, mapProjection);
                Point origin2 = offsetOriginForMapElement(mapElement2, location, mapProjection);

                // Annotations are favored over shapes
                if (mapElement1 instanceof Annotation && mapElement2 instanceof Shape) {
                    return -1;
                }
                if (mapElement1 instanceof Shape && mapElement2 instanceof Annotation) {
                    return 1;
                }
                // no origin for the first element, we favor the other one
                if (origin1 == null && origin2 != null) {
                    return return1;
                }
                // no origin for the second element, we favor the other one
                if (origin1 != null && origin2 == null) {
                    return return2;
                }
                // both origins are null or not...
                if (origin1 == origin2) {
                    // Reached when both origins are null, or both refer to the same Point object.
                    // Two distinct points with equal values go on to the distance tests.
                    return 0;
                }

                // get the projected point for the location to touch
                Point point = mapProjection.locationToPoint(location);
                double distance1 = GeometryUtils.getDistance(origin1, point);
                double distance2 = GeometryUtils.getDistance(origin2, point);
                // Distances are in projected units, and a difference of 10 or less counts as
                // equally near. Example: distances 4 and 12 differ by 8, so two annotations with
                // z-orders 3 and 1 put the one with z-order 3 first.
                boolean esitmateDistanceByComparingSurface = Math.abs(distance1-distance2) <= 10;
                if ((!ObjectUtils.areValuesEqual(mapElement1.getType(), mapElement2.getType()) || esitmateDistanceByComparingSurface) && mapElementZOrder1 != mapElementZOrder2) {
                    // we do the reverse because we wanted the objects with the highest z-order first in the list
                    return -Integer.compare(mapElementZOrder1, mapElementZOrder2);
                }
                // we calculate which 1 is within bounds
                if (mapElement1 instanceof Annotation && (mapElement2 instanceof Annotation)) {
                    // which one is within the bounds
                    boolean inBounds1 = isWithinBounds(mapElement1, origin1, point);
                    // When both contain the touch, the smaller area comes first: a 20 x 20 icon
                    // (400) before a 40 x 40 one (1600). When neither does, the order falls
                    // through to distance.
                    boolean inBounds2 = isWithinBounds(mapElement2, origin2, point);
                    if (inBounds1 && !inBounds2) {
                        return -1;
                    }
                    else if (!inBounds1 && inBounds2) {
                        return 1;
                    }
                    else if (inBounds1 && inBounds2) {
                        // both elements are withing bounds, we return the smallest element
                        return Double.compare(mapElementAreaSize(mapElement1), mapElementAreaSize(mapElement2));
                    }
                    // both elements are outside bounds, we already calculate the nearest origin below
                } else if (mapElement1 instanceof Annotation && (mapElement2 instanceof Shape)) {
                    // the annotation comes first when its map object has no parent
                    boolean favorShape = false;
                    if (mapElement1 instanceof MapObjectMapElement) {
                        if (((MapObjectMapElement) mapElement1).getMapObject().getParent() == null) {
                            favorShape = true;
                        }
                    }
                    if (favorShape) {
                        return -1;
                    }
                } else if (mapElement1 instanceof Shape && (mapElement2 instanceof Annotation)) {
                    // the annotation comes first when its map object has no parent
                    boolean favorShape = false;
                    if (mapElement2 instanceof MapObjectMapElement) {
                        if (((MapObjectMapElement) mapElement2).getMapObject().getParent() == null) {
                            favorShape = true;
                        }
                    }
                    if (favorShape) {
                        return 1;
                    }
                }

                // otherwise the nearest element comes first
                return Double.compare(distance1, distance2);
            }
        });

        return mapElements;
    }

    /**
     * Looks at the element at currentIndex and the run of following elements at the same spot,
     * within 0.00001 m. It returns the first one that is not a read-only suggestible map object,
     * or the first of the run when all of them are.
     */
    private MapElement getMapElementModifiedByUser(int currentIndex, List<MapElement> sortedTouchedMapElements) {
        MapElement userSuggestion = null;
        // let's check if it's a duplicated point, several points may be at the same place
        // we need to get the point that was modified by the user
        List<MapElement> tempList = new ArrayList<MapElement>();

        MapElement originalElement = sortedTouchedMapElements.get(currentIndex);
        tempList.add(originalElement);

        for (int i = currentIndex + 1; i < sortedTouchedMapElements.size();i++) {

            MapElement e = sortedTouchedMapElements.get(i);
            // Only the elements right after currentIndex are compared. The run stops at the first
            // element that is farther away, so the sort order decides what counts as stacked.
            double differenceInDistanceInMeters = GPSUtils.getDistanceInMeters(e.getLocation(), originalElement.getLocation());

            if (differenceInDistanceInMeters < 0.00001) {
                tempList.add(e);
            }
            else {
                break;
            }
        }

        if (tempList.size() > 1) {
            // we put at the beginning of the list the element that was modified by the user
            for (int j = tempList.size(); j != 0; j--) {
                MapElement e = tempList.get(0);
                MapObject obj = null;
                if (e instanceof MapObjectMapElement) {
                    obj = ((MapObjectMapElement) e).getMapObject();
                }
                if (obj != null && obj.isSuggestible() && !obj.isEditable()) {
                    // move this element at the end of the list
                    tempList.remove(e);
                    tempList.add(e);
                }
                else {
                    // we found the element
                    break;
                }
            }
        }

        userSuggestion = tempList.get(0);

        return userSuggestion;
    }

    /**
     * A shape uses the projected point on it nearest to the touch. Other elements use their
     * origin, or else their projected location. The style's origin offset is then subtracted.
     */
    private Point offsetOriginForMapElement(MapElement mapElement, Location touchedLocation, MapProjectionImpl mapProjection) {
        Point origin;
        if (mapElement instanceof Shape) {
            Location nearestLocation = ((Shape) mapElement).getNearestLocationOnShape(touchedLocation);
            if (nearestLocation != null) {
                origin = mapProjection.locationToPoint(nearestLocation);
            } else {
                origin = null;
            }
        } else {
            origin = mapElement.getOrigin();
            if (origin == null && mapElement.getLocation() != null) {
                origin = mapProjection.locationToPoint(mapElement.getLocation());
            }
        }
        // we take into account the offset while calculating for map elements with an origin
        MapStyle mapStyle = mapElement.getDefaultNormalMapStyle();
        Point originOffset = null;
        if (mapStyle != null) {
            originOffset = mapStyle.getOriginOffset();
        }
        origin = offsetPoint(origin, originOffset);
        return origin;
    }

    private Point offsetPoint(Point point, Point offset) {
        if (point != null && offset != null) {
            // Example: point (100, 50) with offset (10, 20) gives (90, 30). A null point or offset
            // returns the point unchanged.
            Point ret = new Point(point.getX() - offset.getX(), point.getY() - offset.getY());
            return ret;
        }
        else {
            return point;
        }
    }

    /**
     * Area of the default style's size; a missing size counts as 1 x 1 = 1.
     */
    private double mapElementAreaSize(MapElement mapElement) {
        MapStyle mapStyle = mapElement.getDefaultNormalMapStyle();
        Size size = null;
        if (mapStyle != null) {
            size = mapStyle.getSize();
        }
        if (size == null) {
            size = new Size(1, 1);
        }
        double area = size.getWidth() * size.getHeight();
        return area;
    }

    /**
     * The rectangle starts at the origin and takes the style's size, or 1 x 1. The comparator
     * calls this only after ruling out null origins.
     */
    private boolean isWithinBounds(MapElement mapElement, Point origin, Point point) {
        MapStyle mapStyle = mapElement.getDefaultNormalMapStyle();
        Size size = null;
        if (mapStyle != null) {
            size = mapStyle.getSize();
        }
        if (size == null) {
            size = new Size(1, 1);
        }
        Rect rect = new Rect(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
        return rect.contains(point);
    }

    /**
     * Detaches every stream but does not unload it, unlike unsetup.
     */
    public void removeAllDataStream() {
        while (dataStreams.size() > 0) {
            removeDataStream(dataStreams.get(0));
        }
    }

    /**
     * Stops heading follow at once. A background task then waits 400 ms and turns off location
     * follow on the main thread, at the base zoom.
     */
    private void stopFollowUserHeadingAndFollowUserLocation() {
        mapUI.mapControl().stopFollowUserHeading();
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                try {
                    // wait before turning off the follow user location on the main thread
                    Thread.sleep(400);
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mapUI.mapControl().toggleFollowUserLocation(false, mapUI.getMapSpec().getBaseOSMZoom());
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void handleMapVisibleBoundsChanged(Location southwestCorner, Location northEastCorner, float zoom) {
        // The southwest and northeast corners are passed on unchanged as top-left and
        // bottom-right, and zoom is not used.
        setVisibleBounds(southwestCorner, northEastCorner);
    }

    /**
     * Returns true when the touch is consumed. While a shape or annotation is being edited, or
     * while an unsaved temp_id_ element or one with no id is selected, it does nothing and returns
     * true. Otherwise it closes panels and sorts the touched ids. The first element not yet
     * selected either fills a free route waypoint or is logged and selected.
     */
    @Override
    public boolean onMapElementsTouched(List<String> mapElementIds, Location touchedLocation) {
        if (!mapUI.isCurrentlyEditingShape() && !mapUI.isCurrentlyEditingAnnotation()) {


            // Map element has been selected in detail panel and user clicks on navigate, do not select a new map element and return true
            if(currentlySelectedMapElement != null && (currentlySelectedMapElement.getId() == null || currentlySelectedMapElement.getId().startsWith("temp_id_"))){
                return true;
            }

            // Read before the panels below are hidden, so it tells whether any side panel was open
            // at the time of the touch.
            boolean sidePanelsAreClosed = mapUI.areSidePanelsClosed();

            // we hide all panels and then show this one
            mapUI.hideHamburgerMenuPanel();
            mapUI.hideSearchPanel();
            mapUI.hideLayersPanel();
            mapUI.hideRouteListPanel();
            mapUI.hideHTMLPanel();
            mapUI.hideDynamicViewPanel();
            mapUI.hideMapTilesetListPanel();

            // The old selection is dropped here only when no side panel was open; otherwise
            // selectMapElement handles the switch.
            if (currentlySelectedMapElement != null && sidePanelsAreClosed && !mapUI.isCurrentlyEditingShape() && !mapUI.isCurrentlyEditingAnnotation()) {
                // we unselect the map objects that was selected before
                unselectMapElement(currentlySelectedMapElement, true, false);
            }

            // The sorted list is kept in the field so selectMapElement can build the multi-element
            // detail from it.
            touchedMapElements = findMapElementsSortedByZOrderAndNearestToLocation(mapElementIds, touchedLocation);

            // we select the first map element in the sorted list
            // that is not already selected
            MapElement currentElement = null;
            // The loop ends with currentElement null when every touched element is already
            // selected.
            for (int i = 0; i < touchedMapElements.size(); i++) {
                currentElement = touchedMapElements.get(i);
                if (currentElement != null && !currentElement.isSelected()) {
                    // With suggestions on, a stacked element the user edited can replace the pick.
                    if (appConfig.isUserSuggestionAvailable()) {
                        // we are identifying if the users have clicked in a new point
                        currentElement = getMapElementModifiedByUser(i, touchedMapElements);
                    }
                    break;
                }
                currentElement = null;
            }
            if (currentElement != null) {
                boolean stop = false;
                if (selectedRoute != null && isRouteEditionAllowed()) {
                    // we check if we are adding a new waypoint to the route
                    Waypoint availableWaypoint = findAvailableWaypointInSelectedRoute();
                    // The waypoint takes the touch position, not the element's location. It is
                    // named from the element's name, address or category.
                    if (availableWaypoint != null) {
                        availableWaypoint.setName(new MultiValue<String>(extractLabelNameFromMapObject(currentElement)));
                        availableWaypoint.setLocation(touchedLocation);
                        // The touch is used up here: a later selection (the user's position, a
                        // search result) must not build its detail from these elements.
                        touchedMapElements.clear();
                        stop = true;
                    }
                }

                if (!stop) {
                    analyticsManager.logMapObject("mapObjectSelected",
                            mapBundleId,
                            mapId,
                            MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null,
                            MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, currentElement.getId(), currentElement.getType());

                    selectMapElement(currentElement, touchedLocation, false);
                    return true;
                }
                // stop is always true here, so filling a waypoint also counts as consumed.
                return stop;
            }
            // No element can be selected, so the touch is reported as not consumed.
            return false;
        }
        return true;
    }

    @Override
    public void onMapElementDragged(String mapElementId, Location draggedLocation) {
        // The immediate lookup ignores stream state. Elements that are not draggable do not move.
        MapElement mapElement = findMapElementByIdImmediate(mapElementId);
        if(mapElement != null) {
            if(mapElement.isDraggable()){
                mapElement.setLocation(draggedLocation);
            }
        }
    }

    /**
     * For a map object carrying a waypoint, moves the waypoint and renames it after the first
     * element under the drop point. When that id resolves to no element, the rounded coordinates
     * become the name. When nothing lies under the point, the name stays as it was.
     */
    @Override
    public void onMapElementDropped(String mapElementId, final Location droppedLocation) {
        MapElement mapElement = findMapElementByIdImmediate(mapElementId);
        if(mapElement != null) {
            if(mapElement instanceof MapObjectMapElement) {
                final MapObject object = ((MapObjectMapElement) mapElement).getMapObject();
                if (object.getWaypoint() != null) {
                    object.getWaypoint().setLocation(droppedLocation);
                    mapUI.mapControl().findMapElementIdsUnderLocation(droppedLocation).then(value -> {
                        if(value != null && value.size() > 0){
                            MapElement existingMapElement = findMapElementByIdImmediate(value.get(0));
                            if (existingMapElement != null) {
                                // we use the label of the map object on which the waypoint is placed
                                object.getWaypoint().setName(new MultiValue<String>(extractLabelNameFromMapObject(existingMapElement)));
                            } else {
                                // Rounded to 7 decimals: 45.123456789 becomes 45.1234568.
                                double latitude =  (double) Math.round(droppedLocation.getLatitude() * 10000000d) / 10000000d;
                                double longitude =  (double) Math.round(droppedLocation.getLongitude() * 10000000d) / 10000000d;
                                object.getWaypoint().setName(new MultiValue<>(latitude + ", " + longitude));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Uses the name first, then the address property, then the category. Any exception, such as
     * the cast failing for an element that is not a map object, falls back to the name.
     */
    private String extractLabelNameFromMapObject(MapElement existingMapElement) {
        try {
            MapObjectMapElement mapObjectMapElement = (MapObjectMapElement) existingMapElement;
            // we use the name if it's not null, otherwise the address and lastly the category of the point
            if(existingMapElement.getName() != null && !existingMapElement.getName().equals("")){
                return existingMapElement.getName();
            } else if(mapObjectMapElement.getMapObject().getProperties().get("address") != null && !mapObjectMapElement.getMapObject().getProperties().get("address").equals("")){
                return (String)mapObjectMapElement.getMapObject().getProperties().get("address");
            }else{
                return (String)mapObjectMapElement.getMapObject().getProperties().get("category");
            }
        } catch(Exception e) {
            return existingMapElement.getName();
        }
    }

    @Override
    public void onVisibleBoundsChanged(Location topLeft, Location bottomRight) {
        // Unlike handleMapVisibleBoundsChanged, this checks mapUI first and does nothing after
        // unsetup.
        if (mapUI != null) {
            setVisibleBounds(topLeft, bottomRight);
        }
    }

    /**
     * A tap first fills the first free waypoint of a route under edit, and stops there. Otherwise
     * elements passed in by the map control are selected directly, starting with the first. With
     * none, each interactive WMS stream is asked for feature info, and the first non-empty answer
     * in stream order is selected. Returns false except in the waypoint case.
     */
    @Override
    public boolean onMapTapped(Location location, double topLeftXPosition, double topLeftYPosition, double width,double height,Float degreesPerPixelX, Float degreesPerPixelY, List<MapElement> touchedMapElements) {

        if (selectedRoute != null && isRouteEditionAllowed()) {
            // we must add a waypoint if the route editor is shown
            List<Waypoint> waypoints = selectedRoute.getWaypoints();
            if (waypoints != null) {
                for (Waypoint waypoint : waypoints) {
                    if (waypoint.getLocation() == null) {
                        waypoint.setLocation(location);
                        return true;
                    }
                }
            }
        }

       if(touchedMapElements != null && touchedMapElements.size() != 0 && touchedMapElements.get(0) != null){
            // Replaces the stored touch list, so selectMapElement builds its multi-element detail
            // from these elements.
            this.touchedMapElements = touchedMapElements;
            selectMapElement(touchedMapElements.get(0),location, false);
        } else {
            List<Promise<List<MapElement>>> promiseList = new ArrayList<Promise<List<MapElement>>>();
            for (MapDataStream<?> ds: dataStreams) {
                if(ds instanceof WMSMapDataStream){
                    WMSMapDataStream wmsMapDataStream = (WMSMapDataStream) ds;
                    if(wmsMapDataStream.isInteractive()) {
                       promiseList.add(((WMSMapDataStream) ds).getFeatureInfo(topLeftXPosition, topLeftYPosition, width, height, location, degreesPerPixelX, degreesPerPixelY));
                    }
                }
            }

            // Runs once all requests have settled, whether they succeeded or failed. With no hit,
            // selectMapElement receives null and does nothing.
            Promise.all(promiseList).inAnyCase(result -> {
                MapElement touchedMapElement = null;
                if(result != null){
                    for(List<MapElement> mapElements: result){
                        if(mapElements != null && !mapElements.isEmpty()){
                            touchedMapElement = mapElements.get(0);
                            selectMapElement(touchedMapElement, location, false);
                            return;
                        }
                    }
                }
                selectMapElement(touchedMapElement, location, false);
            });
        }

        // Panels close right away, before any asynchronous feature-info answer arrives.
        if(mapUI != null) {
            mapUI.hideHamburgerMenuPanel();
            mapUI.hideSearchPanel();
            mapUI.hideLayersPanel();
            mapUI.hideRouteListPanel();
            mapUI.hideHTMLPanel();
            mapUI.hideDynamicViewPanel();
            mapUI.hideMapTilesetListPanel();
        }
        // we have not handled this event
        return false;
    }

    @Override
    public void onUserScrolledMap() {
        // we hide all panels
        if(mapUI != null) {
            // Same panel set as a tap, closed without touching the selection.
            mapUI.hideHamburgerMenuPanel();
            mapUI.hideSearchPanel();
            mapUI.hideLayersPanel();
            mapUI.hideRouteListPanel();
            mapUI.hideHTMLPanel();
            mapUI.hideDynamicViewPanel();
            mapUI.hideMapTilesetListPanel();
        }
    }

    /**
     * Clears the current selection without closing panels. It then builds a read-only point for
     * the user's position, with the rounded coordinates as its summary, and selects it. Its fixed
     * id user_location has no temp_id_ prefix, so later touches still select normally.
     */
    @Override
    public void onUserLocationTouched(Location location) {
        // unselect the currently selected map element
        if (currentlySelectedMapElement != null) {
            unselectMapElement(currentlySelectedMapElement, false, true);
        }

        // we show detail of a point, containing latitude and longitude
        MapObject mapObject = new MapObject();
        mapObject.setType("point", false);
        mapObject.setId("user_location");
        mapObject.setLocation(location);
        mapObject.setName(NewMapResources.YOUR_CURRENT_LOCATION.toMultiValue());
        mapObject.setEditable(false);


        // Rounded to 7 decimals, as for dropped waypoints: -73.56789012 becomes -73.5678901.
        double latitude =  (double) Math.round(location.getLatitude() * 10000000d) / 10000000d;
        double longitude =  (double) Math.round(location.getLongitude() * 10000000d) / 10000000d;
        mapObject.setSummary(new MultiValue<String>(latitude + ", " + longitude));

        PlaceInformation placeInfo = new PlaceInformation();
        placeInfo.setLocation(location);
        mapObject.setPlaceInformation(placeInfo);

        // Only the first element is used, and it is not added to any stream.
        MapElement locationElement = mapUI.mapElementFactory()
                .createFor(mapObject, false, false, false, bitmapRepository, mapUI.getProjectionProxy(), false).get(0);
        selectMapElement(locationElement, location, false);
    }

    @Override
    public void onUserMovedMap(boolean fromInitialMapMove) {
        // Passes the flag on to the UI unchanged.
        mapUI.centerOnUserLocationMovedMap(fromInitialMapMove);
    }

    /**
     * Hides the routing button and makes the route editable only when the device is not in
     * landscape mode.
     */
    @Override
    public void handleRoutingVisible() {
        // hide routing button
        if (mapUI.routingButton() != null) {
            mapUI.routingButton().hide(false);
        }

        RouteMapDataStream routeMapDataStream = findRouteDataStream();
        if (routeMapDataStream != null) {
            // only make the route editable if we are in portrait mode
            routeMapDataStream.setRouteEditable(!mapUI.isDeviceInLandscapeMode());
        }
    }

    @Override
    public void handleRouteLoaded(Route route) {
        // A loaded route becomes the route under edit and the map centers on it.
        showRoute(route);
    }

    /**
     * Redraws the route with true as the second argument; showRoute passes false.
     */
    @Override
    public void handleRouteWaypointsUpdated(Route route) {
        RouteMapDataStream routeMapDataStream = findRouteDataStream();
        if (routeMapDataStream != null) {
            routeMapDataStream.setRoute(route, true);
        }
    }

    @Override
    public void handleRouteUpdated(Route route) {
        RouteMapDataStream routeMapDataStream = findRouteDataStream();
        if (routeMapDataStream != null) {
            routeMapDataStream.setRoute(route, true);
        }
    }

    /**
     * Deleting a route changes nothing here; handleRoutingFinished clears it.
     */
    @Override
    public void handleRouteDeleted(Route route) {

    }

    /**
     * Ends route editing. It clears the route and its drawing, and brings back the routing button
     * and message view that handleRoutingVisible and showRoute hid.
     */
    @Override
    public void handleRoutingFinished(boolean from) {
        selectedRoute = null;

        RouteMapDataStream routeMapDataStream = findRouteDataStream();
        if (routeMapDataStream != null) {
            routeMapDataStream.setRoute(null, false);
        }
        if (mapUI.routingButton() != null) {
            mapUI.routingButton().show(false);
        }
        if (mapUI.messageView() != null) {
            mapUI.messageView().show(true);
        }
    }

    /**
     * Passes the editable flag to the route stream, overriding the orientation-based choice made
     * in handleRoutingVisible.
     */
    @Override
    public void handleRoutingEditionChanged(boolean editable) {
        RouteMapDataStream routeMapDataStream = findRouteDataStream();
        if (routeMapDataStream != null) {
            routeMapDataStream.setRouteEditable(editable);
        }
    }

    /**
     * Routes the layer panel's toggle to the map control.
     */
    @Override
    public void handleLayerVisibilityChanged(String layerId, boolean visible) {
        if (visible) {
            showLayer(layerId);
        } else {
            hideLayer(layerId);
        }
    }

    /**
     * Called by the detail controller when the user switches between elements in a multi-element
     * detail. Both specs carry their element in getData.
     */
    public interface ChangedCurrentSelectionListener{
        void handleElementChanged(DetailSpec<MapElement> newElement, DetailSpec<MapElement> previousElement);
    }

    /**
     * Zoom bands give the number of touched elements the detail panel lists: zoom up to 5 gives
     * 10, 5.01 to 9 gives 30, and 9.01 to 22 gives 100. Both ends are inclusive, so zoom 5 falls
     * in the first band and 9 in the second.
     */
    public enum ZoomInterval {
        ZOOM_0_TO_5(0,5,10),
        ZOOM_5_TO_9(5.01,9,30),
        ZOOM_9_TO_22(9.01,22,100);

        private final double startZoom;
        private final double endZoom;
        private final int maxSelectedElements;

        ZoomInterval(double startZoom, double endZoom, int maxSelectedElements) {
            this.startZoom = startZoom;
            this.endZoom = endZoom;
            this.maxSelectedElements = maxSelectedElements;
        }

        /**
         * Inclusive on both ends; a zoom between two bands matches neither.
         */
        public boolean isInRange(double zoom) {
            return zoom >= startZoom && zoom <= endZoom;
        }

        public int getMaxSelectedElements() {
            return maxSelectedElements;
        }
    }
}
