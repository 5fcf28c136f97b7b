/*
 * Feeds a map view with the data drawn over a bundled map and keeps it current while the map is
 * shown. start or resume records the map, view and delegate, then runs a chain on the async
 * manager: merge the remote map definition and user-defined points (start only), load per-object
 * statuses, load events, then listen for shared locations. Trail hub summaries and banners load
 * beside that chain. Each step hands off through a CompletedCallback, and most steps re-check the
 * map and view fields because stop() can null them while work is still pending. Delegate calls and
 * view changes are mostly posted to the main thread.
 */
package com.raldelio.ondagocommon.controller.map;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.datasource.BannerDatasource;
import com.raldelio.ondagocommon.datasource.EventDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.datasource.TrailHubDatasource;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.gps.GPSDocumentManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.event.Event;
import com.raldelio.ondagocommon.model.gps.GPSDocument;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.trailhub.TrailHubActivitySummary;
import com.raldelio.ondagocommon.model.user.MapObjectVisit;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.GenericBitmapUtils;
import com.raldelio.ondagocommon.utils.GeoUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Controller class providing the shared data used to display a map.
 * <p/>
 * This will build the MapObjects from the shared locations and keep track of them for efficient updating.
 * This will load the Banners dynamically.
 */
@Deprecated()
public class MapContentProvider {

    /**
     * Public and not final, so any caller can reassign it; both this and WORLD_MAP_ID hold the
     * same literal.
     */
    public static String WORLD_MAP_BUNDLE_ID = "GLOBAL";
    public static String WORLD_MAP_ID = "GLOBAL";

    private final AsyncManager asyncManager;
    private final TrailHubDatasource trailHubDatasource;
    private final BannerDatasource bannerDatasource;
    private final ShareLocationManager shareLocationManager;
    private final MapObjectViewFactory defaultMapObjectViewFactory;
    private final GPSDocumentManager gpsDocumentManager;
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory genericBitmapFactory;
    private final SettingsManager settingsManager;
    private final MapDatasource mapDatasource;
    private final UserManager userManager;
    private final AuthenticationManager authenticationManager;
    private final EventBus eventBus;
    private final NewNotificationManager notificationManager;

    private final MapObjectStatusService mapObjectStatusService;
    private final MapObjectService mapObjectService;

    /**
     * Fields from here to delegate are set by setup() on each start or resume; stop() clears map
     * and mapView, leaving the others as they were.
     */
    private String publisherId;
    private String mapBundleId;
    private Map map;
    private MapView mapView;
    private MapContentProviderDelegate delegate;
    /**
     * Events of the current map, needed to estimate shared locations; null until loadEvents
     * succeeds and reset to null by every setup().
     */
    private List<Event> events;
    private EventDatasource eventDatasource;
    /**
     * Replaced wholesale by the map the event datasource returns, so the empty map built in the
     * constructor only lasts until the first successful event load.
     */
    private java.util.Map<Event, GPSDocument> gpsDocumentByEvent;

    /**
     * Shared locations from the previous update; the next update compares against it to find which
     * map object views to remove.
     */
    private List<SharedLocation> currentLocations;
    /**
     * Keyed by "bundleId/mapId", the same format getMapObjectViewFactory builds for lookups.
     */
    private final HashMap<String, MapObjectViewFactory> mapObjectFactoriesByMapId;
    /**
     * Guard that keeps at most one status load in flight; cleared on both success and failure of
     * the status service.
     */
    private boolean loadingTrailStatus;

    /**
     * A single instance is handed to both startListeningToSharedLocations and
     * stopListeningToSharedLocations, so stop() can unregister exactly the listener that start
     * registered.
     */
    private ShareLocationManager.SharedLocationReceivedCallback shareLocationReceivedCallback = new ShareLocationManager.SharedLocationReceivedCallback() {
        @Override
        public boolean handleSharedLocationsReceived(List<SharedLocation> sharedLocations) {
            // Returns true when at least one map object was built from the update, as computed by
            // updateDisplayedSharedLocations.
            return updateDisplayedSharedLocations(sharedLocations);
        }
    };

    /**
     * Lets the private async steps be chained: each step calls handleCompleted once it is done,
     * successful or not, and the next step starts from there.
     */
    private interface CompletedCallback {
        void handleCompleted();
    }

    /**
     * Only stores collaborators and creates the two lookup maps; nothing loads until start or
     * resume is called.
     */
    public MapContentProvider(final TrailHubDatasource trailHubDatasource,
                              final BannerDatasource bannerDatasource,
                              final AsyncManager asyncManager,
                              final MapObjectViewFactory defaultMapObjectViewFactory,
                              final FileManager fileManager,
                              final ShareLocationManager shareLocationManager,
                              final GPSDocumentManager gpsDocumentManager,
                              final EventDatasource eventDatasource,
                              final ResourceManager resourceManager,
                              final GenericBitmapFactory genericBitmapFactory,
                              final SettingsManager settingsManager,
                              final MapDatasource mapDatasource,
                              final UserManager userManager,
                              final AuthenticationManager authenticationManager,
                              final EventBus eventBus,
                              final NewNotificationManager notificationManager,
                              final MapObjectStatusService mapObjectStatusService,
                              final MapObjectService mapObjectService) {
        this.trailHubDatasource = trailHubDatasource;
        this.bannerDatasource = bannerDatasource;
        this.defaultMapObjectViewFactory = defaultMapObjectViewFactory;
        this.shareLocationManager = shareLocationManager;
        this.gpsDocumentManager = gpsDocumentManager;
        this.eventDatasource = eventDatasource;
        this.asyncManager = asyncManager;
        this.resourceManager = resourceManager;
        this.genericBitmapFactory = genericBitmapFactory;
        this.settingsManager = settingsManager;
        this.mapDatasource = mapDatasource;
        this.userManager = userManager;
        this.authenticationManager = authenticationManager;
        this.eventBus = eventBus;
        this.notificationManager = notificationManager;
        this.mapObjectStatusService = mapObjectStatusService;
        this.mapObjectService = mapObjectService;
        mapObjectFactoriesByMapId = new HashMap<String, MapObjectViewFactory>();
        gpsDocumentByEvent = new HashMap<>();
    }

    /**
     * First display of a map: runs the full chain, including merging the remote map definition and
     * loading user-defined points.
     */
    public void start(final String publisherId, final String mapBundleId, final Map map, final MapView mapView, MapContentProviderDelegate delegate) {
        setup(publisherId, mapBundleId, map, mapView, delegate, false);
    }

    /**
     * Used when the same map comes back into view: skips the remote merge and user points and only
     * reloads statuses, events, trail hub summary and banners.
     */
    public void resume(final String publisherId, final String mapBundleId, final Map map, final MapView mapView, MapContentProviderDelegate delegate) {
        setup(publisherId, mapBundleId, map, mapView, delegate, true);
    }

    // Return shared locations by visibility (visible if it can be drawn on the map,
    // otherwise not visible)
    public HashMap<Boolean, List<SharedLocation>> getSharedLocationsByVisiblity() {
        HashMap<Boolean, List<SharedLocation>> sharedLocationsByVisibility = new HashMap<>();

        List<SharedLocation> visibleSharedLocations = new ArrayList<SharedLocation>();
        sharedLocationsByVisibility.put(true, visibleSharedLocations);

        List<SharedLocation> nonVisibleSharedLocations = new ArrayList<SharedLocation>();
        sharedLocationsByVisibility.put(false, nonVisibleSharedLocations);


        if (currentLocations != null) {
            for (final SharedLocation sharedLocation : currentLocations) {
                Location location = sharedLocation.getLocation();
                if (map != null && map.getProjection() != null && !GeoUtils.isLocationOnMapTerritory(location, map)) {
                    nonVisibleSharedLocations.add(sharedLocation);
                } else {
                    visibleSharedLocations.add(sharedLocation);
                }
            }
        }
        return sharedLocationsByVisibility;
    }


    // Reload the user-defined MapObjects and notify the delegate that the map data is ready
    public void refreshMapObjects() {
        loadUserDefinedMapObjectsIfNecessary(publisherId, map, mapView, new CompletedCallback() {
            @Override
            public void handleCompleted() {
                MapContentProvider.this.delegate.handleMapDataReady(map);
            }
        });
    }

    // Internals

    private void setup(final String publisherId, final String mapBundleId, final Map map, final MapView mapView, MapContentProviderDelegate delegate, final boolean resuming) {
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.map = map;
        this.mapView = mapView;
        this.delegate = delegate;
        // Cleared so estimated positions cannot be computed from the events of a previously shown
        // map before the new ones load.
        events = null;

        if (map != null) {
            asyncManager.executeOnce(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    // Status loading waits for the merge so that statuses are applied to the
                    // merged map's objects rather than the stale ones.
                    if (!resuming) {
                        loadUpdatedMapDataToMerge(new CompletedCallback() {
                            @Override
                            public void handleCompleted() {
                                // Re-read after the merge, since the merge may have swapped the
                                // map or stop() may have nulled it meanwhile.
                                if (MapContentProvider.this.map != null) {
                                    loadMapObjectsStatus(MapContentProvider.this.map, new CompletedCallback() {
                                        @Override
                                        public void handleCompleted() {
                                            if (delegate != null) {
                                                delegate.handleMapObjectStatusLoaded();
                                            }
                                            // Events load only after statuses, and shared
                                            // locations start only after events, so estimated
                                            // positions can find their event's GPS document.
                                            loadEventsAndStartReceivingSharedLocations();
                                        }
                                    });
                                }
                            }
                        });

                        // Trail hub summary and banners start right away, in parallel with the
                        // merge chain, and report to the delegate on their own.
                        loadTrailHubActivitySummary();
                        loadBanners();
                    } else {
                        if (MapContentProvider.this.map != null) {
                            // Passes the parameter, which at this point is the same object as the
                            // field just checked.
                            loadMapObjectsStatus(map, new CompletedCallback() {
                                @Override
                                public void handleCompleted() {
                                    if (delegate != null) {
                                        delegate.handleMapObjectStatusLoaded();
                                    }
                                    loadEventsAndStartReceivingSharedLocations();
                                }
                            });
                        }


                        loadTrailHubActivitySummary();
                        loadBanners();
                    }
                }
            });
        }
    }

    /**
     * Removes the shared-location listener and drops map, view and events; async callbacks still
     * pending then see null fields and skip their view work.
     */
    public void stop() {
        stopReceivingSharedLocations();
        this.events = null;
        this.map = null;
        this.mapView = null;
    }

    /**
     * Ends by calling the callback on every path that reaches the datasource, success or failure;
     * when bundle id or map is null it returns without calling it, so the status load in setup
     * never starts.
     */
    private void loadUpdatedMapDataToMerge(final CompletedCallback callback) {
        if (mapBundleId != null && map != null) {
            mapDatasource.mergeWithRemoteMapDefinition(null, mapBundleId, map, new MapDatasource.MergeMapDefinitionCallback() {
                @Override
                public void handleSuccess(final Map mergedMap) {
                    // Refresh user map objects and make sure the merged map is available

                    asyncManager.executeOnce(new AsyncManagerTask() {
                        @Override
                        protected void doExecute() {
                            if (mergedMap != null) {
                                // The merged map replaces the current one, so later steps and
                                // getMapObjectViewFactory work with the merged objects.
                                MapContentProvider.this.map = mergedMap;
                                loadUserDefinedMapObjectsIfNecessary(MapContentProvider.this.publisherId, MapContentProvider.this.map, MapContentProvider.this.mapView, new CompletedCallback() {
                                    @Override
                                    public void handleCompleted() {
                                        if (MapContentProvider.this.map != null) {
                                            // Here map resolves to the field just checked, so
                                            // notifications use the merged map's id.
                                            notificationManager.scheduleLocalNotificationsForMap(mapBundleId, map.getId());
                                        }

                                        final AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                                        if (authenticatedUser != null) {
                                            // Visit states come from the signed-in user's profile;
                                            // with no signed-in user this step is skipped and the
                                            // delegate is told straight away.
                                            userManager.loadUserInformation(authenticatedUser.getUID(), new UserManager.LoadUserInformationCallback() {
                                                @Override
                                                public void handleSuccess(UserInformation userInformation) {
                                                    // Apply visit state to map object
                                                    if (userInformation != null && MapContentProvider.this.map != null && mapView != null) {
                                                        java.util.Map<String, MapObjectVisit> visits = userInformation.getVisitedMapObjects(mapBundleId, MapContentProvider.this.map.getId());
                                                        if (visits != null) {
                                                            for (final String mapObjectId : visits.keySet()) {
                                                                // Visited ids can point at nested objects, so the
                                                                // search goes through children and not just
                                                                // top-level objects.
                                                                final MapObject object = findMapObject(mapObjectId, MapContentProvider.this.map.getObjects());
                                                                if (object != null) {
                                                                    object.setVisit(visits.get(mapObjectId));
                                                                    asyncManager.executeOnMainThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Only objects already shown get rebuilt; objects
                                                                            // without a view simply carry the new visit value
                                                                            // into the view created for them later.
                                                                            MapObjectView mapObjectView = mapView.getMapObjectView(object.getId());
                                                                            if (mapObjectView != null) {
                                                                                MapObjectViewFactory mapObjectViewFactory = getMapObjectViewFactory();
                                                                                // The view is removed and rebuilt from the object
                                                                                // instead of just updated, so the new visit state is
                                                                                // reflected in a freshly created view.
                                                                                mapView.removeMapObjectView(mapObjectId);
                                                                                MapObjectView newMapObjectView = mapObjectViewFactory.createViewFromMapObject(object, MapContentProvider.this.map);
                                                                                mapView.addMapObjectView(newMapObjectView);
                                                                                mapView.updateMapObjectView(newMapObjectView, object);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Notified on the main thread with the merged map;
                                                    // the step callback runs right after posting,
                                                    // without waiting for the delegate.
                                                    if (delegate != null && MapContentProvider.this.map != null && mapView != null) {
                                                        asyncManager.executeOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                delegate.handleMapDataReady(mergedMap);
                                                            }
                                                        });
                                                    }
                                                    callback.handleCompleted();
                                                }

                                                @Override
                                                public void handleFailure(OndagoError ondagoError) {
                                                    // A failed user profile load still reports the
                                                    // merged map as ready and lets the chain continue;
                                                    // only the visit marks are missing.
                                                    if (delegate != null) {
                                                        asyncManager.executeOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                delegate.handleMapDataReady(mergedMap);
                                                            }
                                                        });
                                                    }
                                                    callback.handleCompleted();
                                                }
                                            });
                                        } else {
                                            if (delegate != null) {
                                                asyncManager.executeOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        delegate.handleMapDataReady(mergedMap);
                                                    }
                                                });
                                            }
                                            callback.handleCompleted();
                                        }
                                    }
                                });
                            } else {
                                // A null merged map keeps the current map, but user points are
                                // still loaded and the delegate still gets the current map.
                                loadUserDefinedMapObjectsIfNecessary(MapContentProvider.this.publisherId, MapContentProvider.this.map, MapContentProvider.this.mapView, new CompletedCallback() {
                                    @Override
                                    public void handleCompleted() {
                                        if (delegate != null) {
                                            asyncManager.executeOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    delegate.handleMapDataReady(MapContentProvider.this.map);
                                                }
                                            });
                                        }
                                        callback.handleCompleted();
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    // On merge failure the delegate is not told about map data; the chain simply
                    // moves on to loading statuses.
                    callback.handleCompleted();
                }
            });
        }
    }

    /**
     * Needs both a map and a delegate; a failure is ignored, so the delegate only ever hears about
     * non-null summaries.
     */
    private void loadTrailHubActivitySummary() {
        // Load trail hub activity summary for this map
        if (map != null && delegate != null) {
            trailHubDatasource.loadActivitySummary(map, new TrailHubDatasource.TrailHubDatasourceCallback() {
                @Override
                public void handleActivitySummaryReceived(TrailHubActivitySummary activitySummary) {
                    if (activitySummary != null && delegate != null) {
                        // Called directly on the thread the datasource calls back on, unlike
                        // banners, which are posted to the main thread.
                        delegate.handleTrailHubActivitySummaryReceived(activitySummary);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                }
            });
        }
    }

    /**
     * Either handleBannerGroupLoaded or handleNoBannerGroupAvailableForMap is posted, except on a
     * success with a null group, where neither is called.
     */
    private void loadBanners() {
        // Load banner group for this map
        if (mapBundleId != null && map != null && delegate != null) {
            bannerDatasource.loadMapBanners(mapBundleId, map.getId(), false, new BannerDatasource.BannerDatasourceCallback() {
                @Override
                public void handleSuccess(final BannerGroup bannerGroup) {
                    if (bannerGroup != null && delegate != null) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                delegate.handleBannerGroupLoaded(bannerGroup);
                            }
                        });
                    }
                }

                @Override
                public void handleFailure(final OndagoError ondagoError) {
                    if (delegate != null) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                delegate.handleNoBannerGroupAvailableForMap(ondagoError);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shared locations start whether or not events load, so live positions still show even when
     * estimated positions cannot be computed.
     */
    private void loadEventsAndStartReceivingSharedLocations() {
        if (mapBundleId != null && map != null) {
            eventDatasource.loadEvents(mapBundleId, map.getId(), true, new EventDatasource.EventReceivedCallback() {
                @Override
                public void handleSuccess(List<Event> events, java.util.Map<Event, GPSDocument> gpsDocumentByEvent) {
                    // Both fields are replaced together, so findEvent and getGPSDocumentForEvent
                    // use the same event objects as keys.
                    MapContentProvider.this.events = events;
                    MapContentProvider.this.gpsDocumentByEvent = gpsDocumentByEvent;
                    startReceivingSharedLocations();
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    startReceivingSharedLocations();
                }
            });
        } else {
            startReceivingSharedLocations();
        }
    }

    private void startReceivingSharedLocations() {
        // Start listening to shared locations
        if (mapBundleId != null && map != null) {
            // Same "bundleId/mapId" form as the factory registry keys, e.g. bundle "B" and map "M"
            // give "B/M".
            String shareId = mapBundleId + "/" + map.getId();
            shareLocationManager.startListeningToSharedLocations(shareId, false, -1, 60000, shareLocationReceivedCallback, null);
        }
    }

    private void stopReceivingSharedLocations() {
        shareLocationManager.stopListeningToSharedLocations(shareLocationReceivedCallback);
    }

    /**
     * Builds an overlay path for one status partial, copying icon and style fields from the
     * parent. The id joins parent and partial ids, e.g. parent "t1" and partial "p3" give "t1_p3",
     * which makes a repeated load produce an equal id.
     */
    private MapObject createMapObjectFromMapObjectStatusPartial(final MapObjectStatus status, MapStyle mapStyle, MapObject parentMapObject, Map map) {
        MapObject object = new MapObject();
        object.setType("path", parentMapObject.isOfMultiGeometry());
        object.setId(parentMapObject.getId() + "_" + status.getMapObjectId());
        object.setName(parentMapObject.getName());
        object.setInteractive(true);
        object.setActionable(true);
        object.setIconUrl(parentMapObject.getIconUrl());
        object.setIconBitmap(parentMapObject.getIconBitmap());
        object.setIconFilename(parentMapObject.getIconFilename());
        object.setStyle(parentMapObject.getStyle());
        object.setSelectedStyle(parentMapObject.getSelectedStyle());

        // The partial carries only its own status, and mapStyle, when given, becomes its status
        // style.
        object.setStatus(ArrayUtils.newList(new MapObjectStatus[]{status}));
        if (mapStyle != null) {
            object.setStatusStyle(new MultiValue<MapStyle>(mapStyle));
        }

        // Decode polyline
        String polylineStr = status.getPolyline();
        // Without an encoded polyline the object has no path commands, origin or size.
        if (polylineStr != null) {
            EncodedPolyline encodedPolyline = new EncodedPolyline(polylineStr);
            List<Location> decodedLocations = encodedPolyline.decodePath();

            if (decodedLocations != null) {
                MapProjectionImpl mapProjection = map.getProjectionImplementation();
                List<BezierPathCommand> pathCommands = new ArrayList<>();
                for (Location location : decodedLocations) {
                    Point point = mapProjection.locationToPoint(location);
                    // First command uses code 0 and every later one code 1, one command per
                    // decoded location in order.
                    if (pathCommands.size() == 0) {
                        pathCommands.add(new BezierPathCommand(0, point));
                    } else {
                        pathCommands.add(new BezierPathCommand(1, point));
                    }
                }

                // The object's origin becomes the corner BezierPathUtils computes from the
                // commands, and translateCommands is given the negated corner; with a corner at
                // (10, 5) the offset passed is (-10, -5).
                Point leftPoint = BezierPathUtils.getTopLeftCorner(pathCommands);
                object.setOrigin(leftPoint);
                object.setSize(BezierPathUtils.getSize(pathCommands));

                Point newOriginPoint = new Point(-leftPoint.getX(), -leftPoint.getY());
                BezierPathUtils.translateCommands(pathCommands, newOriginPoint);

                object.setPathCommands(pathCommands);
            }
        }

        // Fixed z-order for all partial overlays.
        object.setZOrder(9999);

        return object;
    }

    /**
     * Returns null when no position can be found; callers then skip the location entirely and draw
     * nothing for it.
     */
    private MapObject getOrCreateMapObjectFromSharedLocation(SharedLocation sharedLocation) {
        // Retrieve location if possible
        Location location;
        // Estimated locations are projected from their event's GPS track; when that fails, the
        // track's last waypoint is used instead.
        if (sharedLocation.isEstimatedLocation()) {
            location = estimateLocation(sharedLocation);
            if (location == null) {
                location = getLastLocationFromGPS(sharedLocation);
            }
        } else {
            location = sharedLocation.getLocation();
        }

        if (location != null) {
            // A map object already attached to the shared location is reused and only has its
            // styles and location filled in below.
            MapObject mapObject = sharedLocation.getMapObject();
            if (mapObject == null) {
                // Create new map object
                mapObject = new MapObject();
                mapObject.setType("point", false);
                mapObject.setId(forgeMapObjectIdFromSharedLocation(sharedLocation));
                mapObject.setName(new MultiValue<String>(sharedLocation.getUserDisplayName()));
                mapObject.setInteractive(true);
                mapObject.setActionable(true);

                // Icon precedence: the location's own icon URL, then a generated avatar of size
                // 40, then the "default_icon" filename.
                if (sharedLocation.getIconUrl() != null) {
                    mapObject.setIconUrl(sharedLocation.getIconUrl());
                } else {
                    GenericBitmap sharedLocationGenericBitmap = GenericBitmapUtils.getSharedLocationAvatar(genericBitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 40, true);
                    if (sharedLocationGenericBitmap != null) {
                        mapObject.setIconBitmap(sharedLocationGenericBitmap);
                    } else {
                        mapObject.setIconFilename(new MultiValue<String>("default_icon"));
                        mapObject.setSelectedIconFilename(mapObject.getIconFilename());
                    }
                }

                if (sharedLocation.isEstimatedLocation()) {
                    mapObject.setSummary(new MultiValue<String>(resourceManager.getString("estimated_location")));
                }
            } else if (mapObject.isInteractive()) {
                mapObject.setActionable(true);
            }

            // Styles are filled only when unset, so a style set on a reused object survives later
            // updates.
            if (mapObject.getStyle() == null) {
                if (sharedLocation.getStyle() != null) {
                    mapObject.setStyle(new MultiValue<MapStyle>(sharedLocation.getStyle()));
                } else {
                    // Map Style, in case not set on sharedLocation:
                    MapStyle style = defaultSharedLocationStyle(sharedLocation);
                    mapObject.setStyle(new MultiValue<MapStyle>(style));
                }
            }

            if (mapObject.getSelectedStyle() == null) {
                if (sharedLocation.getSelectedStyle() != null) {
                    mapObject.setSelectedStyle(new MultiValue<MapStyle>(sharedLocation.getSelectedStyle()));
                } else if (sharedLocation.getStyle() != null) {
                    mapObject.setSelectedStyle(mapObject.getStyle());
                } else {
                    // We have a default style, but apply avatar instead
                    MapStyle style = defaultSharedLocationStyle(sharedLocation);
                    mapObject.setSelectedStyle(new MultiValue<MapStyle>(style));
                }
            }

            // The location is applied on every call, which is how a reused object follows the
            // person's new position.
            mapObject.setLocation(location);

            return mapObject;
        }

        return null;
    }

    /**
     * Uses a size 25 avatar when one can be produced, centred by offsetting half its size, so a 50
     * by 40 bitmap gets an offset of (25, 20).
     */
    private MapStyle defaultSharedLocationStyle(SharedLocation sharedLocation) {
        MapStyle style = new MapStyle();
        GenericBitmap bitmap = GenericBitmapUtils.getSharedLocationAvatar(genericBitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 25, true);
        if (bitmap != null) {
            style.setImageBitmap(bitmap);
            style.setSelectedImageBitmap(bitmap);
            style.setOriginOffset(new Point(bitmap.getSize().getWidth() / 2.0F, bitmap.getSize().getHeight() / 2.0F));
            style.setSize(bitmap.getSize());
        } else {
            // Color generated by hashing
            String forgedColorHash = sharedLocation.getEventId() + sharedLocation.getAttendeeId() + sharedLocation.getOwnerId();
            Color fillColor = Color.generateColorFromWords(forgedColorHash);
            style.setFillColor(fillColor);
            style.setStrokeColor(new Color("#FFFFFF"));
            style.setStrokeWidth(2);
            style.setRadius(8.0F);
            style.setOriginOffset(new Point(7.0, 7.0));
        }
        // Pulse colors and width are set in both branches.
        style.setPulseStrokeColor(new Color("#0000FF99"));
        style.setPulseStrokeFill(new Color("#0000FF99"));
        style.setPulseStrokeWidth(1);

        return style;
    }

    /**
     * The returned id is used both when the object is created and when its view is removed, so the
     * two must stay the same; a null id formats as "null".
     */
    private String forgeMapObjectIdFromSharedLocation(SharedLocation sharedLocation) {
        return String.format("%s", sharedLocation.getId());
    }

    /**
     * Returns null when the event, its GPS document or a waypoint at the computed distance is
     * missing, which sends the caller to the last-waypoint fallback.
     */
    private Location estimateLocation(SharedLocation sharedLocation) {
        Event event = findEvent(sharedLocation);
        if (event != null) {
            GPSDocument gpsDocument = getGPSDocumentForEvent(event);
            if (gpsDocument != null) {
                double travelledDistance = computeTravelledDistance(event, sharedLocation);

                // The search result is compared with NOT_FOUND_RESULT through equals, so the
                // result is never assumed to hold a location.
                GPSDocumentManager.SearchResult searchResult = gpsDocumentManager.getWaypointsFromStartAt(gpsDocument, travelledDistance);
                if (!searchResult.equals(GPSDocumentManager.NOT_FOUND_RESULT)) {
                    return searchResult.getLocation();
                }
            }
        }
        return null;
    }

    /**
     * Used only as a fallback for estimated locations; returns null under the same conditions as
     * estimateLocation, but on the last waypoint.
     */
    private Location getLastLocationFromGPS(SharedLocation sharedLocation) {
        Event event = findEvent(sharedLocation);
        if (event != null) {
            GPSDocument gpsDocument = getGPSDocumentForEvent(event);
            if (gpsDocument != null) {

                GPSDocumentManager.SearchResult searchResult = gpsDocumentManager.getLastWaypoint(gpsDocument);
                if (!searchResult.equals(GPSDocumentManager.NOT_FOUND_RESULT)) {
                    return searchResult.getLocation();
                }
            }
        }
        return null;
    }

    /**
     * Linear scan comparing ids through ObjectUtils.areValuesEqual; returns null until events have
     * loaded.
     */
    private Event findEvent(SharedLocation sharedLocation) {
        if (events != null) {
            String eventId = sharedLocation.getEventId();
            for (Event event : events) {
                if (ObjectUtils.areValuesEqual(event.getId(), eventId)) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Looks up by the Event object itself, so it only hits for events from the same load as the
     * map.
     */
    private GPSDocument getGPSDocumentForEvent(Event event) {
        return gpsDocumentByEvent.get(event);
    }

    // Compute travelled distance, only consider elapsed time
    private double computeTravelledDistance(Event event, SharedLocation sharedLocation) {
        // Time is handled in whole seconds since the epoch, matching the gun time and split
        // timestamps.
        double travelledDistance = 0;
        long now = System.currentTimeMillis() / 1000;
        long gunTimeInSeconds = event.getGunTimeInSeconds();

        // Event didn't start yet and no split was received
        boolean handleAsBeforeEventStart = false;
        // Zero distance is used only when a gun time is set, it has not passed yet, and neither
        // split timestamp is positive; e.g. gun time 1000, now 900, no splits gives 0 metres.
        if (gunTimeInSeconds != 0 && now <= gunTimeInSeconds
                && sharedLocation.getCurrentSplitTimestampInSeconds() <= 0 && sharedLocation.getLastSplitTimestampInSeconds() <= 0) {
            handleAsBeforeEventStart = true;
        }
        if (!handleAsBeforeEventStart) {
            // Distance travelled with the current and last times we received
            double currentSplitDistance = sharedLocation.getCurrentSplitDistanceInMeters();
            // The assumed speed is the event default plus the location's random offset, so walkers
            // of the same event spread out instead of sitting on one point.
            double travelledDistanceSinceCurrentSplit = GPSUtils.computeTravelledDistanceSinceCurrentSplit(now, currentSplitDistance, sharedLocation.getCurrentSplitTimestampInSeconds(), sharedLocation.getLastSplitDistanceInMeters(), sharedLocation.getLastSplitTimestampInSeconds(), event.getDefaultSpeedInKmH() + sharedLocation.getEstimatedSpeedRandom());
            // Result is the last known split distance plus the extra distance GPSUtils computes
            // from the elapsed time; e.g. 5000 m at the split and 1200 m since then gives 6200 m
            // along the track.
            travelledDistance = currentSplitDistance + travelledDistanceSinceCurrentSplit;
        }
        return travelledDistance;
    }

    /**
     * Diffs the new list against the previous one: views of vanished or hidden locations are
     * removed, the others are created or updated in place. View changes are posted to the main
     * thread, and each runnable re-checks mapView since stop() may have run first.
     */
    private boolean updateDisplayedSharedLocations(final List<SharedLocation> sharedLocations) {
        // On the first update the old and new lists are the same, so the removal pass only drops
        // locations flagged as not visible.
        if (this.currentLocations == null) {
            // Default to current shared locations if no previous one
            this.currentLocations = sharedLocations;
        }

        boolean updated = false;

        if (mapView != null) {
            // Tag location if still present, otherwise we'll remove it

            // For all former locations obtained, check if we still have a corresponding
            // new one. If we don't, we will remove it. Otherwise, we keep it for
            // efficiency (avoid needlessly removing and adding the map objects)
            for (final SharedLocation currentLocation : currentLocations) {
                // Removal is keyed on the previous entry's id and visibility; a location still
                // present but now hidden on the new side is also removed through
                // isContainingLocationWithId.
                if (!isContainingLocationWithId(currentLocation.getId(), sharedLocations) || !currentLocation.isVisible()) {
                    // Didn't find a corresponding location or not visible, remove it
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mapView != null) {
                                mapView.removeMapObjectView(forgeMapObjectIdFromSharedLocation(currentLocation));
                            }
                        }
                    });
                }
            }

            // Overwrite current locations with updated ones
            for (SharedLocation sharedLocation : sharedLocations) {
                // A location tied to no specific map is always drawn; one shared on a map is drawn
                // only while visible.
                if (sharedLocation.getSharedOnMapId() == null || sharedLocation.isVisible()) {
                    final MapObject mapObject = getOrCreateMapObjectFromSharedLocation(sharedLocation);
                    if (mapObject != null) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mapView != null) {
                                    MapObjectView mapObjectView = mapView.getMapObjectView(mapObject.getId());
                                    if (mapObjectView == null) {
                                        // Create it
                                        MapObjectViewFactory mapObjectViewFactory = getMapObjectViewFactory();
                                        mapObjectView = mapObjectViewFactory.createViewFromMapObject(mapObject, map);
                                        if (mapObjectView != null) {
                                            // Shared-location views are set not occludable, while
                                            // status partial overlays are set occludable.
                                            mapObjectView.setOccludable(false);
                                            mapView.addMapObjectView(mapObjectView);
                                        }
                                    } else {
                                        mapView.updateMapObjectView(mapObjectView, mapObject);
                                    }
                                }
                            }
                        });
                        // Set as soon as an object was built, before the posted runnable has
                        // touched the view.
                        updated = true;
                    }
                }
            }
            // Only replaced while a view exists; with no view, the old list is kept for the next
            // comparison.
            currentLocations = sharedLocations;
        }
        return updated;
    }

    /**
     * Uses the same visibility rule as the drawing pass, so a location that would not be drawn
     * does not count as present; a null id is never found.
     */
    private boolean isContainingLocationWithId(String id, List<SharedLocation> sharedLocations) {
        if (id != null) {
            for (SharedLocation sharedLocation : sharedLocations) {
                if (id.equals(sharedLocation.getId()) && (sharedLocation.getSharedOnMapId() == null || sharedLocation.isVisible())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up a factory registered for the current bundle and map, falling back to the default
     * one when nothing is registered or no map is set.
     */
    private MapObjectViewFactory getMapObjectViewFactory() {
        MapObjectViewFactory mapObjectViewFactory = null;
        if (map != null) {
            mapObjectViewFactory = mapObjectFactoriesByMapId.get(mapBundleId + "/" + map.getId());
        }
        if (mapObjectViewFactory == null) {
            mapObjectViewFactory = defaultMapObjectViewFactory;
        }
        return mapObjectViewFactory;
    }

    /**
     * Later registrations for the same pair replace earlier ones; e.g. ("B", "M") is stored under
     * "B/M".
     */
    public void registerMapObjectViewFactoryForMap(String mapBundleId, String mapId, MapObjectViewFactory mapObjectViewFactory) {
        mapObjectFactoriesByMapId.put(mapBundleId + "/" + mapId, mapObjectViewFactory);
    }

    /**
     * Tries the list's own id lookup first, then searches children depth first and returns the
     * first match; null id, null list or empty list give null.
     */
    private MapObject findMapObject(String mapObjectId, IndexedList<MapObject> mapObjects) {
        MapObject mapObject = null;

        if (mapObjectId != null && mapObjects != null && !mapObjects.isEmpty()) {

            // Faster
            mapObject = mapObjects.findById(mapObjectId);
            if (mapObject == null) {
                for (MapObject object : mapObjects) {
                    List<MapObject> children = object.getChildren();
                    if (children != null && !children.isEmpty()) {
                        mapObject = findMapObject(mapObjectId, object.getChildren());
                        if (mapObject != null) {
                            break;
                        }
                    }
                }
            }

        }

        return mapObject;
    }


    /**
     * Collects every descendant of the given objects, but not the top-level objects themselves, so
     * statuses can only match nested objects.
     */
    private IndexedList<MapObject> flattenMapObjects(List<MapObject> mapObjects) {
        IndexedList<MapObject> allMapObjects = new IndexedList<>();
        if (mapObjects != null) {
            for (MapObject mapObject : mapObjects) {
                addMapObjectChildrenToList(mapObject, allMapObjects);
            }
        }
        return allMapObjects;
    }

    /**
     * Adds a node's direct children, then recurses into each child that has children of its own,
     * giving a parent-before-descendants order.
     */
    private void addMapObjectChildrenToList(MapObject mapObject, IndexedList<MapObject> allMapObjects) {
        if (mapObject != null) {
            List<MapObject> children = mapObject.getChildren();
            if (children != null && !children.isEmpty()) {
                allMapObjects.addAll(children);
                for (MapObject child : children) {
                    List<MapObject> subChildren = child.getChildren();
                    if (subChildren != null && !subChildren.isEmpty()) {
                        addMapObjectChildrenToList(child, allMapObjects);
                    }
                }
            }
        }
    }

    /**
     * When a load is already running the call returns at once and the callback is never run. On
     * success, statuses are re-applied from scratch: old statuses are cleared, each status is
     * matched by id, and partials become overlay children.
     */
    private void loadMapObjectsStatus(final Map map, final CompletedCallback callback) {
        if (!loadingTrailStatus) {
            loadingTrailStatus = true;

            mapObjectStatusService.loadMapObjectStatuses(publisherId, mapBundleId, map, null, false, null, 0L, new MapObjectStatusService.MapObjectStatusCallback() {
                @Override
                public void handleSuccess(final List<MapObjectStatus> statusList, final boolean loadedFromCache, final boolean isComplete, final long requestTimestamp) {
                    asyncManager.executeOnce(new AsyncManagerTask() {
                        @Override
                        protected void doExecute() {
                            // Apply status to map objects and map objects children
                            final List<MapObject> objectsToRefresh = new ArrayList<>();

                            final List<MapObject> mapObjectsToAdd = new ArrayList<MapObject>();

                            // Flattened once so each status lookup is a single findById over all
                            // nested objects.
                            IndexedList<MapObject> allMapObjects = flattenMapObjects(map.getObjects());
                            // Clearing first keeps statuses from an earlier load from piling up on
                            // the same objects.
                            resetMapObjectStatus(allMapObjects);

                            MapStyle noPathStatusStyle = null;
                            if (map.getNoStatusPathDefaultStyleId() != null) {
                                // Optional fallback style for paths that end up with no status
                                // style at all.
                                noPathStatusStyle = map.getStyle(map.getNoStatusPathDefaultStyleId());
                            }

                            if (statusList != null) {
                                for (final MapObjectStatus status : statusList) {
                                    final String mapObjectId = status.getMapObjectId();
                                    if (mapObjectId != null) {
                                        MapObject object = allMapObjects.findById(mapObjectId);
                                        if (object != null) {
                                            String styleId = status.getStyleId();
                                            if (styleId != null) {
                                                MapStyle mapStyle = map.getStyle(styleId);
                                                if (mapStyle != null) {
                                                    object.setStatusStyle(new MultiValue<MapStyle>(mapStyle));
                                                }
                                            }

                                            if (object.getStatus() == null) {
                                                object.setStatus(new ArrayList<MapObjectStatus>());
                                            }

                                            // An object may receive several statuses; each is
                                            // appended to its list.
                                            object.getStatus().add(status);

                                            objectsToRefresh.add(object);

                                            // Add partials
                                            final List<MapObjectStatus> partials = status.getPartials();
                                            if (partials != null && partials.size() > 0) {
                                                for (MapObjectStatus partial : partials) {
                                                    String partialStyleId = partial.getStyleId();
                                                    MapStyle partialMapStyle = null;

                                                    if (partialStyleId != null) {
                                                        partialMapStyle = map.getStyle(partialStyleId);
                                                    } else if (object.getStatusStyle() != null) {
                                                        partialMapStyle = object.getStatusStyle().get("default");
                                                    }

                                                    MapObject partialOverlayMapObject = createMapObjectFromMapObjectStatusPartial(partial, partialMapStyle, object, map);
                                                    // Overlays are not interactive, so taps land on the
                                                    // parent path rather than on its partials.
                                                    partialOverlayMapObject.setInteractive(false);
                                                    // equals compares ids, so this drops the same
                                                    // partial added by an earlier load.
                                                    object.getChildren().remove(partialOverlayMapObject);
                                                    object.addChild(partialOverlayMapObject);

                                                    // The partial status is also appended to the
                                                    // parent's status list, next to the parent's own
                                                    // status.
                                                    object.getStatus().add(partial);

                                                    mapObjectsToAdd.add(partialOverlayMapObject);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (noPathStatusStyle != null) {
                                // Apply style
                                for (MapObject mapObject : allMapObjects) {
                                    // Applies only to path objects that allow it and still have no
                                    // status style after all statuses were applied.
                                    if ("path".equals(mapObject.getType()) && mapObject.canApplyStatusDefaultStyle() && (mapObject.getStatusStyle() == null || mapObject.getStatusStyle().isEmpty())) {
                                        mapObject.setStatusStyle(new MultiValue<MapStyle>(noPathStatusStyle));
                                        objectsToRefresh.add(mapObject);
                                    }
                                }
                            }

                            // Update map objects having received a state change
                            for (MapObject object : objectsToRefresh) {
                                if (mapView != null) {
                                    MapObjectView mapObjectView = mapView.getMapObjectView(object.getId());
                                    if (mapObjectView != null) {
                                        // Existing views are only invalidated here, on the async
                                        // task rather than the main thread, so they redraw with
                                        // the new status.
                                        mapObjectView.invalidateMapObject();
                                    }
                                }
                            }

                            // New overlay views are created on the main thread; an overlay already
                            // shown under the same id is updated instead.
                            asyncManager.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (MapObject mapObject : mapObjectsToAdd) {
                                        if (mapView != null) {
                                            MapObjectView mapObjectView = mapView.getMapObjectView(mapObject.getId());
                                            if (mapObjectView == null) {
                                                // Create it
                                                MapObjectViewFactory mapObjectViewFactory = getMapObjectViewFactory();
                                                mapObjectView = mapObjectViewFactory.createViewFromMapObject(mapObject, map);
                                                if (mapObjectView != null) {
                                                    mapObjectView.setOccludable(true);
                                                    mapView.addMapObjectView(mapObjectView);
                                                }
                                            } else {
                                                mapView.updateMapObjectView(mapObjectView, mapObject);
                                            }
                                        }
                                    }
                                }
                            });

                            // Cleared before the callback so the next step in the chain may start
                            // another status load.
                            loadingTrailStatus = false;

                            if (callback != null) {
                                callback.handleCompleted();
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError ondagoError, int httpErrorCode) {
                    // A failed load also clears the guard and continues the chain, leaving
                    // existing statuses untouched.
                    loadingTrailStatus = false;
                    if (callback != null) {
                        callback.handleCompleted();
                    }
                }
            });
        }
    }

    /**
     * Only objects with a non-null status list are touched; their status style is cleared together
     * with it.
     */
    private void resetMapObjectStatus(List<MapObject> allMapObjects) {
        for (MapObject mapObject : allMapObjects) {
            if (mapObject.getStatus() != null) {
                mapObject.getStatus().clear();
                mapObject.setStatusStyle(null);
            }
        }
    }

    /**
     * Signed in users get their saved points placed under a "my_points" layer and drawn. With no
     * user the callback runs right away; with a null map or view nothing runs, not even the
     * callback.
     */
    private void loadUserDefinedMapObjectsIfNecessary(final String publisherId, final Map map, final MapView mapView, final CompletedCallback callback) {
        if (map != null && mapView != null) {
            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            if (authenticatedUser == null) {
                // No user, so no user-defined map objects to load
                callback.handleCompleted();
                return;
            }
            mapObjectService.loadMapObjects(authenticatedUser.getUID(), publisherId, mapBundleId, map, null, new BaseOndagoAPIService.ReadCallback<List<MapObject>>() {
                @Override
                public void handleSuccess(final List<MapObject> userDefinedMapObjects) {
                    MapObjectViewFactory mapObjectViewFactory = getMapObjectViewFactory();

                    MapObject myPointLayer = null;
                    // Makes sure the map has a top-level object list before the layer is searched
                    // for or inserted.
                    if (map.getObjects() == null) {
                        map.setObjects(new IndexedList<MapObject>());
                    }
                    for (MapObject mapObject : map.getObjects()) {
                        if ("my_points".equals(mapObject.getId())) {
                            if (mapObject.getChildren() != null) {
                                // An existing layer is emptied so a reload does not duplicate the
                                // points from the previous load.
                                mapObject.getChildren().clear();
                            }
                            myPointLayer = mapObject;
                            break;
                        }
                    }

                    if (myPointLayer == null) {
                        myPointLayer = new MapObject();
                        myPointLayer.setId("my_points");
                        myPointLayer.setType("layer", false);
                        myPointLayer.setName(new MultiValue<String>(new TextResource("en", "My points", "fr", "Mes points")));
                        myPointLayer.setVisibleInSelector(true);
                        myPointLayer.setInteractive(true);
                        myPointLayer.setActionable(true);
                        // A new layer is placed first in the top-level list.
                        map.getObjects().add(0, myPointLayer);
                    }

                    if (map != null && mapView != null) {
                        for (MapObject userDefinedMapObject : userDefinedMapObjects) {
                            userDefinedMapObject.setActionable(true);

                            // Each user point becomes a child of the layer and gets its own view,
                            // not occludable, added straight to the view.
                            myPointLayer.addChild(userDefinedMapObject);

                            MapObjectView mapObjectView = mapObjectViewFactory.createViewFromMapObject(userDefinedMapObject, map);
                            mapObjectView.setOccludable(false);
                            mapView.addMapObjectView(mapObjectView);

                            // Remove from objects of the map
                            map.getObjects().remove(userDefinedMapObject);
                        }
                    }

                    // Keeps an empty layer out of the map when the user has no saved points.
                    if (myPointLayer.getChildren().size() == 0) {
                        map.getObjects().remove(myPointLayer);
                    }

                    // Remove layer from map if empty
                    if (myPointLayer.getChildren().size() == 0) {
                        map.getObjects().remove(myPointLayer);
                    }

                    // Runs on both success and failure, so the chain always continues once the
                    // service answers.
                    callback.handleCompleted();
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleCompleted();
                }
            });
        }
    }

    /**
     * Callbacks toward the screen showing the map; handleMapDataReady can come from the merge path
     * or from refreshMapObjects, and the threads differ by path.
     */
    public interface MapContentProviderDelegate {
        void handleTrailHubActivitySummaryReceived(TrailHubActivitySummary activitySummary);

        void handleBannerGroupLoaded(BannerGroup bannerGroup);

        void handleNoBannerGroupAvailableForMap(OndagoError ondagoError);

        void handleMapDataReady(Map map);

        void handleMapObjectStatusLoaded();
    }
}
