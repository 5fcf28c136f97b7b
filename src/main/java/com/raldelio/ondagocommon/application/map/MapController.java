/*
 * Coordinates one map screen. It loads a bundle's map definition in the background and builds a
 * widget for every map object, recursing into children. It hands those widgets to the native
 * controller and keeps selection, visibility, Z-order, the user-position marker and the audio
 * playlist in step with user events. The expected order is setup, handleMapOpened (which registers
 * for access-code events and creates the widgets), then handleControllerBecomeActive and
 * handleControllerBecomeInactive around each time the screen is shown. The allMapWidgets registry
 * is the lookup table for nearly every operation. The class also acts as the content-provider
 * delegate, adding, updating and removing widgets as live content arrives.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeAddedEvent;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.ui.MapObjectListView;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.audio.AudioManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.map.MapContentProvider;
import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.controller.map.MapView;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.event.EventBusListener;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.GPSManagerEvent;
import com.raldelio.ondagocommon.model.AudioPlaylist;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.model.trailhub.TrailHubActivitySummary;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.SocialManager;
import com.raldelio.ondagocommon.ui.NativeTabBar;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControl;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControlDelegate;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselAccessCodeFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselDateFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselLocationFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselPremiumFilter;
import com.raldelio.ondagocommon.ui.map.ZOrderOrganizer;
import com.raldelio.ondagocommon.ui.trailhub.TrailHubActivitySummaryControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays four roles at once: the map view driven by the native layer, the delegate of
 * MapContentProvider, the banner carousel delegate, and the listener for added access codes.
 */
@Deprecated
public class MapController implements MapView, MapContentProvider.MapContentProviderDelegate, BannerCarouselControlDelegate, EventBusListener<AccessCodeAddedEvent> {

    // inject
    private final GPSManager gpsManager;
    private final AssetManager assetManager;
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;
    private final NetworkManager networkManager;
    private final Environment environment;
    private final NavigationManager navigationManager;
    private final ApplicationConfiguration applicationConfig;
    private final AsyncManager asyncManager;
    private final NewNotificationManager notificationManager;
    private final AudioManager audioManager;
    private final FileManager fileManager;
    private final SocialManager socialManager;
    private final CameraManager cameraManager;
    private final AnalyticsManager analyticsManager;
    private final AuthenticationManager authenticationManager;
    private final EventBus eventBus;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    /**
     * Platform-side counterpart that performs the view work requested here: adding, showing,
     * hiding, selecting and centering widgets, zoom, panels and playlist buttons.
     */
    private final NativeMapController nativeController;
    private final AccessCodeManager accessCodeManager;

    // repos
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleItemDatasource mapBundleItemDatasource;
    private final MapDatasource mapDatasource;
    private final MapWidgetFactory factory;

    // UI
    private float mapWidth;
    /**
     * Map content size and on-screen control size in pixels, all written by setSize.
     * computeMinZoom divides by the map size, so setSize must run before any zoom is computed.
     */
    private float mapHeight;
    private float controlWidth;
    private float controlHeight;

    // data
    private MapBundle mapBundle;
    /**
     * mapBundle, mapBundleItem and map are filled by the four-argument setup.
     * handleControllerBecomeActive, handleEvent and the disclaimer step read mapBundle's id, so
     * that setup must have completed first.
     */
    private MapBundleItem mapBundleItem;
    private MultiValue<String> mapBundleName;
    private Map map;
    /**
     * Projection used for every location-to-point conversion: the user marker, widget origins and
     * distances. It is set only by the five-argument setup.
     */
    private MapProjectionImpl projectionImpl;
    /**
     * Written only by the five-argument setup. It keys analytics, notifications, deep-link
     * matching and photo sharing, so those read null until that setup runs.
     */
    private String mapBundleId;
    /**
     * Marker for the GPS fix. It is created lazily and recreated by addUserPositionWidget, so
     * other code must re-read the field rather than keep a copy.
     */
    private MapWidgetWithHeading userPositionWidget;
    /**
     * Selection requested before the object is available. handleMapDataReady consumes it, and
     * while it is non-null any automatic centering on the user position is skipped so the
     * requested object stays in view.
     */
    private String mapObjectIdToSelectOnOpening;
    private boolean editMapObjectToSelectOnOpening;
    private TrailHubActivitySummary trailHubActivitySummary;
    /**
     * Current selection. Null means nothing is selected. selectMapWidgets compares it with the
     * incoming list to avoid replaying the selection for the same widgets.
     */
    private List<MapWidget> selectedMapWidgets;

    // flags & vars
    private boolean lockedOnUserPosition = true;
    /**
     * Decides whether activation starts or only resumes the content provider, and whether the map
     * locks onto the user position.
     */
    private boolean firstTimeActivated = true;
    /**
     * Ensures the default tab or object list opens only the first time tabs are prepared.
     */
    private boolean defaultTabAlreadyShown = false;
    /**
     * Remembers a pause made by the user before going to background, so returning to foreground
     * does not resume audio the user had paused.
     */
    private boolean audioPlaylistPausedBeforeInBackground;
    /**
     * One-shot request from the map definition to center on the user once a position exists.
     * Whichever of handleMapVisible or the location listener centers first clears it.
     */
    private boolean centerOnUserPositionWhenAppearing;
    private ZOrderOrganizer zOrderOrganizer;

    /**
     * Kept so handleControllerBecomeInactive can remove exactly the listeners registered by the
     * last activation that added them.
     */
    private GPSManager.GPSManagerLocationListener gpsManagerLocationListener;
    private GPSManager.GPSManagerOrientationListener gpsManagerOrientationListener;
    private final MapContentProvider mapContentProvider;

    /**
     * Registry of every widget currently on the map, searched linearly by object identity or id.
     * After a rebuild, freshly created widgets come before older ones.
     */
    private List<MapWidget> allMapWidgets;

    /**
     * Only stores dependencies and creates the empty registry and Z-order organizer. GPS listeners
     * are attached per activation, not here.
     */
    public MapController(

            NetworkManager networkManager,
            AudioManager audioManager,
            NewNotificationManager notificationManager,
            ResourceManager resourceManager,
            AsyncManager asyncManager,
            CameraManager cameraManager,
            SocialManager socialManager,
            MapWidgetFactory factory,
            MapBundleDatasource mapBundleDatasource,
            MapBundleItemDatasource mapBundleItemDatasource,
            MapDatasource mapDatasource,
            NativeMapController nativeController,
            Environment environment,
            AnalyticsManager analyticsManager,
            NavigationManager navigationManager,
            MapContentProvider mapContentProvider,
            SettingsManager settingsManager,
            GPSManager gpsManager,
            AuthenticationManager authenticationManager,
            FileManager fileManager,
            FeatureAvailabilityManager featureAvailabilityManager,
            EventBus eventBus,
            AssetManager assetManager,
            ApplicationConfiguration applicationConfig,
            AccessCodeManager accessCodeManager
    ) {

        // inject
        this.networkManager = networkManager;
        this.audioManager = audioManager;
        this.notificationManager = notificationManager;
        this.resourceManager = resourceManager;
        this.asyncManager = asyncManager;
        this.cameraManager = cameraManager;
        this.socialManager = socialManager;
        this.factory = factory;
        this.nativeController = nativeController;
        this.analyticsManager = analyticsManager;
        this.navigationManager = navigationManager;
        this.mapContentProvider = mapContentProvider;
        this.settingsManager = settingsManager;
        this.gpsManager = gpsManager;
        this.authenticationManager = authenticationManager;
        this.fileManager = fileManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.eventBus = eventBus;
        this.assetManager = assetManager;
        this.applicationConfig = applicationConfig;
        this.accessCodeManager = accessCodeManager;

        this.environment = environment;
        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleItemDatasource = mapBundleItemDatasource;
        this.mapDatasource = mapDatasource;

        // Starts empty so addAllMapWidgets and findMapWidgetForMapObject can work on it before any
        // content arrives.
        this.allMapWidgets = new ArrayList<>();
        this.zOrderOrganizer = new ZOrderOrganizer();
        // run-time listeners are added any time the controller becomes active and removed any time it becomes inactive
    }

    /**
     * Must be called before computeMinZoom, which divides the control size by the map size.
     */
    public void setSize(float widthPixels, float heightPixels, float cw, float ch) {
        this.mapWidth = widthPixels;
        this.mapHeight = heightPixels;
        this.controlWidth = cw;
        this.controlHeight = ch;
    }

    /**
     * Chooses the smallest allowed zoom. Example: control 400x800 and map 2000x1000 give ratios
     * 0.2 and 0.8. With full zoom-out allowed the minimum 0.2 lets the whole map fit inside the
     * control. Otherwise the maximum 0.8 keeps the control always covered. A positive map minZoom
     * above the computed value, such as 1.0, wins. A minZoom of 0 counts as unset.
     */
    public float computeMinZoom(Map map) {
        float minXZoom = controlWidth / mapWidth;
        float minYZoom = controlHeight / mapHeight;
        float minZoom = map.isAllowFullZoomOut() ? Math.min(minXZoom, minYZoom) : Math.max(minXZoom, minYZoom);
        if (map.getMinZoom() > 0f && map.getMinZoom() > minZoom) {
            return map.getMinZoom();
        } else {
            // stop from zooming too much
            return minZoom;
        }
    }

    /**
     * Clamps the configured start zoom to the minimum. Example: an initial zoom of 0.5 against a
     * computed minimum of 0.8 yields 0.8.
     */
    public float computeInitialZoom(Map map) {
        return Math.max(computeMinZoom(map), map.getInitialZoom());
    }

    /**
     * Reloads bundle, map item and map definition in the background behind a loading notification,
     * then hands the result to the native UI. This overload does not set mapBundleId, so
     * handleDeepLink only matches once the five-argument setup has run.
     */
    public void setup(final String mapBundleId, final String mapId, final String mapObjectId, final DeepLinkInfo deepLinkInfo) {
        notificationManager.showLoadingNotification(resourceManager.loading());
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // mapBundle is always reassigned, possibly to null. mapBundleItem and map are only
                // assigned when the bundle is found, so otherwise they keep their earlier values.
                mapBundle = mapBundleDatasource.searchLocallyInstalledBundleWithId(mapBundleId);
                if (mapBundle != null) {
                    mapBundleItem = mapBundleItemDatasource.searchLocallyMapBundleItemWithId(mapBundle, mapId);
                    if (mapBundleItem != null) {
                        map = mapDatasource.loadMapDefinition(mapBundle, mapBundleItem);
                    } else {
                        // the map Id wasn't found, fall back to the first locally available item of the bundle
                        List<MapBundleItem> mapBundleItems = mapBundleItemDatasource.loadLocalItemsForBundle(mapBundle);
                        // In this fallback, map is loaded from the first local item while
                        // mapBundleItem stays null. initializeUI therefore receives a map without
                        // its item.
                        if (mapBundleItems != null && mapBundleItems.size() > 0) {
                            map = mapDatasource.loadMapDefinition(mapBundle, mapBundleItems.get(0));
                        }
                    }
                }
            }

            @Override
            public void postExecute() {
                super.postExecute();
                // Receives whatever the background step produced, including null bundle, item or
                // map.
                nativeController.initializeUI(mapBundle, mapBundleItem, map);
                // A pending selection is only recorded when an id is given. A reload from
                // handleEvent passes null and so keeps any earlier pending id.
                if (mapObjectId != null) {
                    mapObjectIdToSelectOnOpening = mapObjectId;
                    editMapObjectToSelectOnOpening = deepLinkInfo != null && deepLinkInfo.isForEdition();
                }
                notificationManager.hideAllNotifications();
                // Runs after the loading notification is hidden, so a deep link that opens panels
                // is not covered by it.
                if (deepLinkInfo != null) {
                    handleDeepLink(deepLinkInfo);
                }
            }
        });
    }

    /**
     * Stores identity, display name, map and projection. It must precede handleMapOpened, which
     * reads map, mapBundleId and projectionImpl.
     */
    public void setup(String mapBundleId, MultiValue<String> mapBundleName, Map map, float initialZoom, String mapObjectId) {
        this.mapBundleId = mapBundleId;
        this.mapBundleName = mapBundleName;
        this.map = map;
        this.projectionImpl = map.getProjectionImplementation();
    }

    public void handleMapOpened() {
        // mapBundle may still be null if only the five-argument setup ran, so publisher and
        // localized bundle name fall back to null for analytics.
        String publisherId = mapBundle != null ? mapBundle.getPublisherId() : null;
        String mapBundleFullName = mapBundle != null ? mapBundle.getName().get(settingsManager.getContentDisplayLanguage()) : null;
        analyticsManager.logMapIsOpened(mapBundleId, map.getId(), publisherId, mapBundleFullName, null, null);

        // An initial zoom of 0 keeps the native default. Any other value is clamped through
        // computeInitialZoom.
        if (map.getInitialZoom() != 0f) {
            nativeController.setZoom(computeInitialZoom(map));
        }
        if (map.getInitialContentOffset() != null) {
            nativeController.setContentOffset(map.getInitialContentOffset());
        }
        if (map.isInitiallyCenteredOnUserPosition()) {
            this.centerOnUserPositionWhenAppearing = true;
        }
        // create and add the map widgets in the background
        addAllMapWidgets(new DoneCallback() {
            @Override
            public void handleDone() {
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeController.handleControllerReady();
                    }
                });
            }
        });
        AudioPlaylist audioPlaylist = map.getAudioPlaylist();
        if (audioPlaylist != null) {
            nativeController.addAudioPlaylistControls();
            if (audioPlaylist.isAutoplay()) {
                startAudioPlaylist(audioPlaylist);
            }
        }
        // Tabs are rebuilt now, and again in handleMapDataReady when provider data arrives.
        nativeController.invalidateMapTabs();
        // show and hide the credits button accordingly
        MultiValue<String> creditsDocumentFileNameMV = map.getCreditsDocumentFileName();
        if (creditsDocumentFileNameMV != null) {
            // The credits file name is picked for the current locale from the multi-language
            // value.
            String creditsDocumentFileName = creditsDocumentFileNameMV.get(environment.currentLocale());
            nativeController.showCreditsDocument(creditsDocumentFileName);
        } else {
            nativeController.hideCreditsDocument();
        }
        // The same notification list is offered for three trigger names, letting each notification
        // fire on opening, on a date or on a date and time.
        List<Notification> appNotifications = notificationManager.loadNotificationsForMap(mapBundleId, map.getId());
        notificationManager.showPopupNotifications("mapOpened", appNotifications);
        notificationManager.showPopupNotifications("date", appNotifications);
        notificationManager.showPopupNotifications("dateTime", appNotifications);
        // listen for added access codes to retry access to the map
        eventBus.register(AccessCodeAddedEvent.class, this);
        if (map.getDisclaimer() != null) {
            // Reads mapBundle's id, so this step relies on the four-argument setup having loaded
            // the bundle.
            navigationManager.navigateToDisclaimerIfNecessary(mapBundle.getId(), map.getDisclaimer());
        }
    }

    /**
     * Stops the whole audio manager and stops listening for access codes. It undoes the playback
     * and registration started in handleMapOpened.
     */
    public void handleMapClosed() {
        // stop the audio started from the map context
        audioManager.stop();
        // stop listening for added access codes
        eventBus.unregister(AccessCodeAddedEvent.class, this);
    }

    /**
     * One-shot centering for maps that open on the user. The marker already exists here because
     * handleMapOpened created it. A pending object selection takes precedence.
     */
    public void handleMapVisible() {
        // handleControllerBecomeActive first call won't center on position.  We must add the map widget first.
        if (centerOnUserPositionWhenAppearing && mapObjectIdToSelectOnOpening == null) {
            nativeController.centerMapOnMapWidget(userPositionWidget, true, true);
            centerOnUserPositionWhenAppearing = false;
        }
    }

    /**
     * Any scale change, including a manual pinch, releases the lock on the user position.
     */
    public void handleChangeScale(float newScale) {
        // e.g. user manually moved the map, turning off locked onto user position
        updateLockOnUserPosition(false);
    }

    /**
     * Resets the accuracy indicator and hides the marker until a fix arrives. Only when the flag
     * is true does it register fresh location and heading listeners. On the first activation it
     * locks onto the user and starts the content provider; later activations unlock and resume it.
     */
    public void handleControllerBecomeActive(final boolean copyHeightPositionLastBecomeActive) {
        // Resets the accuracy indicator to a fixed large value before any fix arrives.
        nativeController.adjustGPSAccuracyIndicator(50000);
        if (this.userPositionWidget != null) {
            nativeController.hideWidget(this.userPositionWidget, false);
        }
        if (copyHeightPositionLastBecomeActive) {
            gpsManagerLocationListener = gpsManager.addLocationListener(new GPSManager.GPSManagerLocationListener() {
                @Override
                public void handleGPSAvailability(boolean available) {
                    // Without GPS the indicator is set to Double.MAX_VALUE, the same value used
                    // when GPS is reported disabled.
                    nativeController.adjustGPSAccuracyIndicator(available ? 500 : Double.MAX_VALUE);
                }

                @Override
                public void handleNewLocationReceived(Location location, double oldAccuracy, double newAccuracy, boolean significantUpdate) {
                    // A fix always makes the marker visible, creating it first if needed. The
                    // in-rect check below can still reposition it.
                    if (userPositionWidget != null) {
                        nativeController.showWidget(userPositionWidget, false);
                    } else {
                        addUserPositionWidget();
                        nativeController.showWidget(userPositionWidget, false);
                    }
                    if (location != null && userPositionWidget != null) {
                        // move marker
                        Point newUserWidgetOrigin = projectionImpl.locationToPoint(location);
                        // keep the user position object in sync with the marker
                        MapObject userPositionObject = userPositionWidget.getMapObject();
                        if (userPositionObject != null) {
                            userPositionObject.setOrigin(newUserWidgetOrigin);
                        }
                        // Fixes outside the map bounds are not drawn at the new point and never
                        // trigger centering.
                        if (isInMapRect(newUserWidgetOrigin)) {
                            nativeController.showWidget(userPositionWidget, newUserWidgetOrigin);

                            // center the map on the user position if supposed to be locked on it...
                            if (lockedOnUserPosition || centerOnUserPositionWhenAppearing) {
                                if (mapObjectIdToSelectOnOpening == null) {
                                    nativeController.centerMapOnMapWidget(userPositionWidget, true, true);
                                }
                                centerOnUserPositionWhenAppearing = false;
                            }
                        }
                    }

                    nativeController.adjustGPSAccuracyIndicator(newAccuracy);
                }
            }, GPSManager.GPSAccuracy.HIGH);
            gpsManagerOrientationListener = gpsManager.addOrientationListener(new GPSManager.GPSManagerOrientationListener() {
                // orientation change callback
                @Override
                public void handleNewHeadingReceived(double heading, double oldAccuracy) {
                    Location lastLocation = gpsManager.getLastKnownLocation() != null ? gpsManager.getLastKnownLocation().getLocation() : null;
                    // Turns the compass heading into a map heading by adding the projection's
                    // rotation from north at the last fix. Example: 350 plus 20 gives 370, and
                    // (370 + 360) % 360 = 10. A sum of -30 gives 330.
                    if (userPositionWidget != null && lastLocation != null && map != null && map.getProjectionImplementation() != null) {
                        heading += map.getProjectionImplementation().rotationFromNorthAtLocation(lastLocation);
                        heading = (heading + 360) % 360;
                        userPositionWidget.setHeading(heading, oldAccuracy);
                    }
                }

                // bearing change callback
                @Override
                public void handleNewBearingReceived(double bearing, double accuracy) {
                }
            });
        }
        // Locks onto the user only on the first activation. Every later activation starts
        // unlocked.
        updateLockOnUserPosition(firstTimeActivated);
        if (this.firstTimeActivated) {
            // The first activation starts the provider with this class as both view and delegate.
            // Later activations only resume it with the same arguments.
            this.mapContentProvider.start(mapBundle.getPublisherId(), mapBundle.getId(), this.map, this, this);
            this.firstTimeActivated = false;
            // When GPS is off at first activation, an event announces it, the indicator shows no
            // accuracy and any marker is hidden.
            if (!gpsManager.isGPSAvailable()) {
                eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.GPS_DISABLED, true));
                nativeController.adjustGPSAccuracyIndicator(Double.MAX_VALUE);
                if (userPositionWidget != null) {
                    nativeController.hideWidget(userPositionWidget, false);
                }
            }
        } else {
            this.mapContentProvider.resume(mapBundle.getPublisherId(), mapBundle.getId(), this.map, this, this);
        }
    }

    /**
     * Removes the listeners stored from the last activation that registered them and stops the
     * content provider, pairing with handleControllerBecomeActive.
     */
    public void handleControllerBecomeInactive() {
        // remove any gps listeners
        gpsManager.removeLocationListener(gpsManagerLocationListener);
        gpsManager.removeOrientationListener(gpsManagerOrientationListener);
        this.mapContentProvider.stop();
    }

    // Events

    public void handleMapWidgetsTouched(List<MapWidget> mapWidgets, Point origin) {
        // limit to widgets that, parent or not, are interactive
        List<MapWidget> actionableMapWidgets = new ArrayList<MapWidget>();
        // Keeps only widgets whose object is interactive. Touching always closes panels and trail
        // conditions and releases the user-position lock.
        if (mapWidgets != null) {
            for (MapWidget mw : mapWidgets) {
                if (mw.getMapObject() != null && mw.getMapObject().isInteractive()) {
                    actionableMapWidgets.add(mw);
                }
            }
        }
        hidePanels(true, true);
        updateLockOnUserPosition(false);

        // A touch on nothing interactive deselects, but only if something was selected, which
        // avoids hiding an already hidden detail.
        if (actionableMapWidgets.size() == 0) {
            // deselected current selection and close the detail view
            if (selectedMapWidgets != null) {
                selectMapWidgets(null, false, origin, false);
            }
        } else {
            // Touched widgets are replaced by their actionable widgets without duplicates, so two
            // touched children of one parent select that parent once.
            selectMapWidgets(getActionableMapWidgets(actionableMapWidgets), true, origin, false);
        }
    }

    public void handleMapScrolled() {
        // Scrolling closes panels with animation but leaves trail conditions showing, unlike a
        // touch.
        hidePanels(false, true);
        updateLockOnUserPosition(false);
    }

    /**
     * Toggles the lock. A locked map is simply unlocked. An unlocked map closes panels, centers on
     * the marker and locks. Before the marker exists this does nothing.
     */
    public void handleCenterMapOnUserPositionActionTouched() {
        if (userPositionWidget != null) {
            if (lockedOnUserPosition) {
                updateLockOnUserPosition(false);
            } else {
                hidePanels(false, false);
                nativeController.centerMapOnMapWidget(userPositionWidget, true, true);
                updateLockOnUserPosition(true);
            }
        }
    }

    public void handleListPointsActionTouched() {
        updateLockOnUserPosition(false);
        // Toggles the object list. Opening it first deselects the current selection and hides
        // trail conditions, then lists every top-level object of the map.
        if (map != null) {
            MapObjectListView mapObjectListView = nativeController.getMapObjectListView();
            if (mapObjectListView.isVisible()) {
                mapObjectListView.hide(true);
            } else {
                if (selectedMapWidgets != null) {
                    // With selection false and a non-empty list, only the first widget's highlight
                    // is reset, then the detail and indicator are hidden and the selection
                    // cleared.
                    selectMapWidgets(selectedMapWidgets, false, null, false);
                }
                hideTrailConditions();
                mapObjectListView.show(map.getObjects(), true);
            }
        }
    }

    public void handleMapObjectSelected(MapObject mapObject, boolean centerOnIt, boolean intentionToEdit) {
        // Only interactive objects that are not of type layer can be selected. Selection unlocks
        // from the user, closes panels and selects the object's widget.
        if (mapObject.isInteractive() && !mapObject.getType().equals("layer")) {
            this.updateLockOnUserPosition(false);
            this.hidePanels(true, false);
            MapWidget mapWidget = findMapWidgetForMapObject(mapObject);
            // support selection of map objects that haven't been already mapped, e.g. allow searching anything in a map and display a pin
            // for anything not added as part of the initial setup, a map widget has to be added to display it
            if (mapWidget == null && mapObject.getOrigin() == null && mapObject.getLocation() != null) {
                mapWidget = factory.createWidget(mapObject, map);
                mapWidget.setMapObject(mapObject);
                Point point = map.getProjectionImplementation().locationToPoint(mapObject.getLocation());
                mapObject.setOrigin(point);
                nativeController.addMapWidget(mapWidget, point, false);
                allMapWidgets.add(mapWidget);
            }
            if (centerOnIt) {
                // The second argument is false for editable objects and true otherwise.
                nativeController.centerMapOnMapWidget(mapWidget, !mapObject.isEditable(), true);
            }
            selectMapWidgets(ArrayUtils.newList(mapWidget), true, null, intentionToEdit);
        }
    }

    /**
     * Adds the object's widget to the selection set without highlighting it or opening a detail.
     * Duplicates are skipped and unknown widgets are ignored.
     */
    public void flagMapObjectAsSelected(MapObject mapObject) {
        if (mapObject.isInteractive() && !mapObject.getType().equals("layer")) {
            this.updateLockOnUserPosition(false);
            this.hidePanels(true, false);
            MapWidget mapWidget = findMapWidgetForMapObject(mapObject);
            if (mapWidget != null) {
                if (selectedMapWidgets == null) {
                    selectedMapWidgets = new ArrayList<>();
                }

                if (!selectedMapWidgets.contains(mapWidget)) {
                    selectedMapWidgets.add(mapWidget);
                }
            }
        }
    }

    public void handleNavigateLinkToMapObject(MapObject mapObject) {
        // Only visible, non-layer objects with a link navigate. Panels close and the lock is
        // released first.
        if (mapObject != null && !mapObject.isHidden() && !mapObject.getType().equals("layer") && mapObject.getLinkTo() != null) {
            this.updateLockOnUserPosition(false);
            this.hidePanels(true, false);
            navigationManager.navigateToURL(mapObject.getLinkTo(), false);
        }
    }

    public void handleMapObjectVisibilityChanged(MapObject mapObject, boolean visible) {
        // The object's hidden flag is written first. For a layer, each direct child widget is
        // updated, and setMapWidgetVisiblity continues down the tree and skips children without
        // widgets.
        mapObject.setHidden(!visible);
        if (mapObject.isLayer()) {
            for (MapObject mo : mapObject.getChildren()) {
                MapWidget mapWidget = findMapWidgetForMapObject(mo);
                setMapWidgetVisiblity(mapWidget, visible, false);
            }
        } else {
            MapWidget mapWidget = findMapWidgetForMapObject(mapObject);
            if (mapWidget != null) {
                setMapWidgetVisiblity(mapWidget, visible, false);
            }
        }
    }

    /**
     * Delegates the full detail screen for the object to the native side.
     */
    public void handleShowMoreForMapObject(MapObject mapObject) {
        nativeController.navigateToMapObjectDetail(mapObject);
    }

    public void handleAudioPlaylistPlayPauseButtonTouched() {
        // Three states: paused resumes and shows the pause button, stopped restarts the map's
        // playlist from the start, and playing pauses and shows the play button.
        if (audioManager.isPaused()) {
            audioManager.resume();
            nativeController.displayAudioPlaylistPauseButton();
        } else if (audioManager.isStopped()) {
            startAudioPlaylist(map.getAudioPlaylist());
        } else {
            audioManager.pause();
            nativeController.displayAudioPlaylistPlayButton();
        }
    }

    public void handleEnteringBackgroundMode() {
        // Records whether the user had already paused before pausing unconditionally for
        // background mode.
        this.audioPlaylistPausedBeforeInBackground = audioManager.isPaused();
        this.audioManager.pause();
    }

    public void handleLeavingBackgroundMode() {
        // Resumes only audio paused by entering background. Example: a user pause sets the flag,
        // so audio stays paused on return.
        if (audioManager.isPaused() && !audioPlaylistPausedBeforeInBackground) {
            audioManager.resume();
        }
    }

    public void handleSharePhotoTouched() {
        // Uses mapBundleId from the five-argument setup together with the current map id.
        navigationManager.navigateToShareInformation(mapBundleId, map.getId(), null);
    }

    public void handlePrepareMapTabs(NativeTabBar tabBar) {
        // hide the map object list when there are no map objects
        if (map != null && map.getObjects().size() == 0) {
            nativeController.hideMapObjectListMenuItem();
        }
        addTabsIfNecessary(tabBar);
        openDefaultTabIfNecessary();
    }

    public void handleTabSelected(Tab tab) {
        // Toggles a tab. Touching the visible tab hides every panel with animation, including
        // trail conditions. Otherwise the others close without animation before the tab is shown.
        if (nativeController.getMapTabContentView().isVisible(tab)) {
            hidePanels(true, true);
        } else {
            hidePanels(true, false);
            nativeController.getMapTabContentView().show(tab, true);
        }
    }

    public boolean handleDeepLink(DeepLinkInfo deepLinkInfo) {
        // Accepts only links for this bundle and map. A null mapBundleId, as before the
        // five-argument setup, rejects every link with false.
        if (mapBundleId == null || !mapBundleId.equals(deepLinkInfo.getMapBundleId())
                || !map.getId().equals(deepLinkInfo.getMapId())) {
            return false;
        }

        hidePanels(true, true);
        // A known object is selected and centered at once. An unknown one is stored as pending and
        // the provider is asked to refresh, so handleMapDataReady can select it when it appears.
        if (deepLinkInfo.getMapObjectId() != null) {
            MapObject mapObject = findMapObjectById(deepLinkInfo.getMapObjectId());
            if (mapObject != null) {
                handleMapObjectSelected(mapObject, true, deepLinkInfo.isForEdition());
            } else {
                mapObjectIdToSelectOnOpening = deepLinkInfo.getMapObjectId();
                editMapObjectToSelectOnOpening = deepLinkInfo.isForEdition();
                mapContentProvider.refreshMapObjects();
            }
        }

        nativeController.setupRoutingFromDeepLinkIfNecessary(deepLinkInfo);

        // Routing is set up in every accepted case. The result is false for share-location and
        // receive-shared-location links and true for all other accepted links.
        return !(deepLinkInfo.isForShareLocation() || deepLinkInfo.isForReceiveSharedLocationForEvent());
    }

    /**
     * Clears the unselected object's highlight before applying the selected one. When both share
     * one actionable widget, it therefore ends up selected.
     */
    public void handleMultiMapObjectSelectionChange(MapObject selected, MapObject unselected) {
        if (unselected != null) {
            MapWidget unselectedMapWidget = findMapWidgetForMapObject(unselected);
            if (unselectedMapWidget != null) {
                updateSelectionState(unselectedMapWidget.getActionableMapWidget(), false);
            }
        }

        MapWidget selectedMapWidget = findMapWidgetForMapObject(selected);
        if (selectedMapWidget != null) {
            updateSelectionState(selectedMapWidget.getActionableMapWidget(), true);
        }
    }

    public void handleShareLocationButtonSelected() {
        // Bundles that allow location sharing for events open the share-or-receive dialog.
        // Otherwise a deep link to this bundle and map is built for the location selector.
        if (mapBundle != null && mapBundle.isAllowShareLocationForEvents()) {
            navigationManager.navigateToShareOrReceiveLocationsDialog(mapBundle.getId(), map.getId(), true);
        } else if (mapBundle != null && map != null) {
            DeepLinkingBuilder deepLinkingBuilder = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(mapBundle.getId()).forMap(map.getId());

            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            if (authenticatedUser != null) {
                // The signed-in user's UID is placed in the link as its map object id. Without a
                // signed-in user the link has no object.
                String localMapObjectId = authenticatedUser.getUID();
                deepLinkingBuilder.forMapObject(localMapObjectId);
            }

            // The provider's shared locations are split by visibility under the keys true and
            // false.
            HashMap<Boolean, List<SharedLocation>> sharedLocationsByVisibility = mapContentProvider.getSharedLocationsByVisiblity();
            List<SharedLocation> visibleLocations = sharedLocationsByVisibility.get(true);
            List<SharedLocation> hiddenLocations = sharedLocationsByVisibility.get(false);

            navigationManager.navigateToShareYourLocationSelector(mapBundle.getId(), map.getId(), deepLinkingBuilder.build(), visibleLocations, hiddenLocations);
        }
    }

    // Private methods

    private interface DoneCallback {
        /**
         * Called once, from inside the widget task, after all widgets were added and the Z-order
         * set up.
         */
        void handleDone();
    }

    /**
     * Rebuilds the registry in a background task, re-adds every widget in drawing order inside one
     * native transaction, then resets the Z-order. The marker is created on the calling thread
     * right after the task is scheduled, and only when none exists yet.
     */
    private void addAllMapWidgets(final DoneCallback callback) {
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // Widgets added earlier, for example by the content provider or a search
                // selection, are kept after the freshly created ones, so they are added again to
                // the native view too.
                List<MapWidget> originalMapWidgets = allMapWidgets;
                allMapWidgets = createMapWidgets(map);
                if (originalMapWidgets != null && originalMapWidgets.size() > 0) {
                    allMapWidgets.addAll(originalMapWidgets);
                }
                // Z-order is handled by iterating over the model objects, kept in the same order as the map widgets
                List<MapWidget> orderedMapWidgets = new ArrayList<>();
                List<MapObject> mapObjects = new ArrayList<>();
                // Builds the drawing order. Paths go to the front, keeping their own relative
                // order, and everything else follows. Example: [pin A, path P1, pin B, path P2]
                // becomes [P1, P2, A, B]. Widgets without an object stay in the registry but are
                // not ordered or added.
                int iPath = 0;
                // Iterating a copy keeps the loop independent of additions made to allMapWidgets
                // while it runs.
                for (MapWidget mapWidget : new ArrayList<>(allMapWidgets)) {
                    if (mapWidget.getMapObject() != null) {
                        // if path: insert at the beginning so that it will be drawn underneath other elements
                        // but insert at the end of paths so that paths are drawn with the same order than in the list
                        if (mapWidget.getMapObject().isPath()) {
                            mapObjects.add(iPath, mapWidget.getMapObject());
                            orderedMapWidgets.add(iPath, mapWidget);
                            iPath++;
                        } else {
                            mapObjects.add(mapWidget.getMapObject());
                            orderedMapWidgets.add(mapWidget);
                        }
                    }
                }
                // Every add is bracketed by the start and commit calls so the native layer can
                // apply them as one batch.
                nativeController.startAddWidgetTransaction();
                for (MapWidget widget : orderedMapWidgets) {
                    nativeController.addMapWidget(widget, getOrigin(widget.getMapObject()), false);
                }
                nativeController.commitAddWidgetTransaction();
                // re-apply the Z-order to support the case where we are adding annotations to the current map
                zOrderOrganizer.setup(mapObjects, nativeController);
                // zOrderOrganizer receives objects in the same order as the widgets, so its notion
                // of original position matches the drawing order.
                callback.handleDone();
            }
        });

        // Runs even when map has no objects, so the marker always exists after handleMapOpened.
        if (this.userPositionWidget == null) {
            addUserPositionWidget();
        }
    }

    private void startAudioPlaylist(AudioPlaylist audioPlaylist) {
        // A null playlist does nothing. Returning true from the termination callback replays a
        // looping playlist. A non-looping one ends and the play button is restored.
        if (audioPlaylist != null) {
            audioManager.play(audioPlaylist, new AudioManager.AudioManagerCallback() {
                @Override
                public boolean handlePlaylistTerminated(AudioPlaylist playlist) {
                    if (playlist.isLoop()) {
                        return true;
                    } else {
                        nativeController.displayAudioPlaylistPlayButton();
                        return false;
                    }
                }

                @Override
                public void handleUnableToReadAudioFile(AudioPlaylist playlist, String fileName) {
                    // An unreadable file stops playback and removes the controls altogether rather
                    // than skipping to another track.
                    audioManager.stop();
                    nativeController.removeAudioPlaylistControls();
                }
            });
            // Shows the pause button as soon as play is requested, without waiting for playback to
            // begin.
            nativeController.displayAudioPlaylistPauseButton();
        }
    }

    /**
     * Replaces the marker so it is added after other widgets. Without a last known fix it is
     * placed at (-100, -100), which fails isInMapRect, so the marker starts hidden.
     */
    private void addUserPositionWidget() {
        // delete and re-add to make sure this is always on top of the object stack
        if (this.userPositionWidget != null) {
            nativeController.removeMapWidget(this.userPositionWidget);
        }
        userPositionWidget = factory.createUserPositionWidget(userPositionMapObject());
        Location location = (gpsManager.getLastKnownLocation() != null) ? gpsManager.getLastKnownLocation().getLocation() : null;
        Point currentOrigin = null;
        if (location != null) {
            // projectionImpl must be set, by the five-argument setup, whenever a last known fix
            // exists.
            currentOrigin = projectionImpl.locationToPoint(location);
        } else {
            currentOrigin = new Point(-100, -100);
        }

        nativeController.addMapWidget(userPositionWidget, currentOrigin, true);
        if (!isInMapRect(currentOrigin)) {
            nativeController.hideWidget(userPositionWidget, false);
        }
    }

    /**
     * Widgets are built for the map's top-level objects and, recursively, all their descendants.
     */
    private List<MapWidget> createMapWidgets(Map map) {
        return createMapWidgets(map.getObjects());
    }

    /**
     * Produces widgets in depth-first pre-order: each parent is followed by its descendants. The
     * factory may return null for an object, yet that object's children are still processed, with
     * a null parent widget.
     */
    public List<MapWidget> createMapWidgets(List<MapObject> mapObjects) {
        List<MapWidget> trailMapWidgets = new ArrayList<>();
        for (MapObject mo : new ArrayList<>(mapObjects)) {
            MapWidget mapWidget = factory.createWidget(mo, this.map);
            if (mapWidget != null) {
                mapWidget.setMapObject(mo);
                trailMapWidgets.add(mapWidget);
            }
            if (mo.hasChildren()) {
                trailMapWidgets.addAll(createMapWidgets(mo, mapWidget));
            }
        }
        return trailMapWidgets;
    }

    /**
     * Same walk for a parent's children. Each widget records its parent widget so selection can
     * resolve the actionable widget.
     */
    private List<MapWidget> createMapWidgets(MapObject mapObject, MapWidget parentWidget) {
        List<MapWidget> trailMapWidgets = new ArrayList<>();

        // iterate over a copy of the children
        for (MapObject mo : new ArrayList<>(mapObject.getChildren())) {
            // Hiding cascades before widgets exist. A hidden layer hides its child, and when that
            // child's own children are visited it is already hidden, so grandchildren are hidden
            // too.
            if (mapObject.isHidden()) {
                mo.setHidden(true);
            }
            MapWidget mapWidget = factory.createWidget(mo, this.map);
            if (mapWidget != null) {
                mapWidget.setMapObject(mo);
                mapWidget.setParentMapWidget(parentWidget);
                trailMapWidgets.add(mapWidget);
            }
            if (mo.hasChildren()) {
                trailMapWidgets.addAll(createMapWidgets(mo, mapWidget));
            }
        }

        return trailMapWidgets;
    }

    /**
     * Uses the object's stored origin, else its projected location, else (0, 0). The computed
     * origin is not written back to the object.
     */
    private Point getOrigin(MapObject mapObject) {
        Point originPoint = mapObject.getOrigin();
        if (originPoint == null) {
            Location location = mapObject.getLocation();
            originPoint = location != null ? projectionImpl.locationToPoint(location) : new Point(0, 0);
        }

        return originPoint;
    }

    /**
     * Appends the other map's styles and objects to the current map, skipping whichever list is
     * null.
     */
    private void merge(Map map) {
        if (map.getStyles() != null) {
            for (MapStyle mapStyle : map.getStyles()) {
                this.map.addStyle(mapStyle);
            }
        }
        if (map.getObjects() != null) {
            for (MapObject mapObject : map.getObjects()) {
                this.map.addObject(mapObject);
            }
        }
    }

    /**
     * Uses the object's own location, or converts its pixel origin back through the projection,
     * then asks the GPS manager for the distance from the current fix.
     */
    private float calculateDistanceToMapObject(MapObject mapObject) {
        Location location = mapObject.getLocation();
        if (location == null) {
            location = projectionImpl.pointToLocation(mapObject.getOrigin());
        }
        return gpsManager.getDistanceTo(location);
    }

    /**
     * Distance from the current fix to a map pixel position, used for the selection detail.
     */
    private float calculateDistanceToPoint(Point point) {
        Location location = projectionImpl.pointToLocation(point);
        return gpsManager.getDistanceTo(location);
    }

    /**
     * Builds the synthetic object behind the user marker: a 30 by 30 blue dot with a white stroke
     * of width 4. The origin offset of (15, 15) is half its size.
     */
    private MapObject userPositionMapObject() {
        MapObject myPositionMapObject = new MapObject();
        MapStyle myPositionStyle = new MapStyle();
        myPositionStyle.setFillColor(new Color("#0000FF"));
        myPositionStyle.setStrokeColor(new Color("#FFFFFF"));
        myPositionStyle.setStrokeWidth(4);
        myPositionStyle.setOriginOffset(new Point(15, 15));
        myPositionStyle.setSize(new Size(30, 30));
        myPositionMapObject.setStyle(new MultiValue<>(myPositionStyle));
        return myPositionMapObject;
    }

    private boolean isInMapRect(Point origin) {
        // Bounds are half-open. With a map 1000 wide, x = 999 is inside, 1000 is outside, and so
        // is the off-map placeholder at -100.
        return origin.x >= 0 && origin.y >= 0 && origin.x < map.getSize().width && origin.y < map.getSize().height;
    }

    /**
     * Branches on selection. Selecting a non-empty list replaces the current selection, highlights
     * only its first widget and opens the detail. Selecting an empty or null list only shows the
     * detail. Deselecting resets highlights, hides detail and indicator, and clears the selection.
     */
    private void selectMapWidgets(List<MapWidget> mapWidgets, final boolean selection, Point origin, boolean intentionToEdit) {
        if (selection) {
            float distance = 0f;
            if (mapWidgets != null && mapWidgets.size() > 0) {
                // prevent selection animation being re-played for the same set of selected widgets
                if (selectedMapWidgets == null || !mapWidgets.equals(selectedMapWidgets)) {
                    // deselect current selection, note that the annotation control might have already de-selected current selection
                    if (selectedMapWidgets != null) {
                        for (MapWidget mapWidget : selectedMapWidgets) {
                            updateSelectionState(mapWidget, false);
                        }
                        nativeController.hideMapSelectionIndicator();
                        nativeController.hideMapWidgetDetail(false);
                    }
                    hidePanels(true, false);
                    MapWidget mapWidget = mapWidgets.get(0);
                    updateSelectionState(mapWidget, true);
                    // Editable objects get no selection indicator. For the others, the indicator
                    // call may return a new origin that is then used for the distance.
                    if (mapWidget != null && (mapWidget.getMapObject() == null ||
                            !mapWidget.getMapObject().isEditable())) {
                        origin = nativeController.showMapSelectionIndicatorForWidget(mapWidget, origin);
                    }

                    if (origin != null) {
                        distance = calculateDistanceToPoint(origin);
                    }
                    // The third argument is whether nothing was selected before. It must be
                    // computed before the assignment that follows overwrites the selection.
                    nativeController.showMapWidgetDetail(mapWidgets, distance, selectedMapWidgets == null, intentionToEdit);
                    selectedMapWidgets = mapWidgets;
                }
            } else {
                if (origin != null) {
                    distance = calculateDistanceToPoint(origin);
                }

                // Shows the detail for an empty or null list without storing or clearing a
                // selection.
                nativeController.showMapWidgetDetail(mapWidgets, distance, selectedMapWidgets == null, intentionToEdit);
            }
        } else {
            // With widgets passed, only the first is reset. Otherwise every currently selected
            // widget is reset.
            if (mapWidgets != null && mapWidgets.size() > 0) {
                updateSelectionState(mapWidgets.get(0), false);
            } else if (selectedMapWidgets != null) {
                for (MapWidget mapWidget : selectedMapWidgets) {
                    updateSelectionState(mapWidget, false);
                }
            }
            nativeController.hideMapWidgetDetail(true);
            nativeController.hideMapSelectionIndicator();

            selectedMapWidgets = null;
        }
    }

    private void updateSelectionState(MapWidget mapWidget, boolean isSelected) {
        // Selecting forces the widget and its descendants visible, with their hidden flags
        // updated, marks the whole subtree selected and raises it. Deselecting unmarks it and
        // restores its Z position but leaves visibility unchanged.
        if (isSelected) {
            setMapWidgetVisiblity(mapWidget, true, true);
            nativeController.setSelectedWidget(mapWidget, true);

            // mutate icons of all the children
            setWidgetContentSelected(mapWidget, true);
            // re-order in Z when already highlighted
            bringToFront(mapWidget);
        } else {
            nativeController.setSelectedWidget(mapWidget, false);

            // mutate icons of all the children
            setWidgetContentSelected(mapWidget, false);
            sendToOriginalZOrder(mapWidget);
        }
    }

    /**
     * Raises the object of the actionable widget, not of the widget itself, so a touched child
     * lifts its whole parent.
     */
    private void bringToFront(MapWidget mapWidget) {
        if (mapWidget != null && mapWidget.getActionableMapWidget() != null && mapWidget.getActionableMapWidget().getMapObject() != null) {
            zOrderOrganizer.bringToFront(mapWidget.getActionableMapWidget().getMapObject());
        }
    }

    /**
     * Returns the actionable widget's object to the slot recorded by zOrderOrganizer.setup.
     */
    private void sendToOriginalZOrder(MapWidget mapWidget) {
        if (mapWidget != null && mapWidget.getActionableMapWidget() != null && mapWidget.getActionableMapWidget().getMapObject() != null) {
            zOrderOrganizer.sendToOriginalPosition(mapWidget.getActionableMapWidget().getMapObject());
        }
    }

    /**
     * Applies the selected state to every descendant that has a widget. A child without a widget
     * ends the walk on that branch, because the recursive call receives null.
     */
    private void setWidgetContentSelected(MapWidget mapWidget, boolean isSelected) {
        if (mapWidget != null) {
            MapObject mapObject = mapWidget.getMapObject();
            if (mapObject != null && mapObject.hasChildren()) {
                for (MapObject mo : mapObject.getChildren()) {
                    MapWidget childMapWidget = findMapWidgetForMapObject(mo);
                    if (childMapWidget != null) {
                        nativeController.setSelectedWidget(childMapWidget, isSelected);
                    }
                    setWidgetContentSelected(childMapWidget, isSelected);
                }
            }
        }
    }

    private void updateLockOnUserPosition(boolean lock) {
        // Every change of the lock goes through here so the flag and the native lock button state
        // cannot diverge.
        this.lockedOnUserPosition = lock;
        nativeController.updateLockOnUserPositionStatus(lock);
    }

    private void hidePanels(boolean hideTrails, boolean animate) {
        // The object list and tab content always close. Trail conditions close only when asked.
        nativeController.getMapObjectListView().hide(animate);
        nativeController.getMapTabContentView().hide(animate);
        if (hideTrails) {
            hideTrailConditions();
        }
    }

    /**
     * Depth-first search for the first object with the given id. A matching object's children are
     * not searched. The id must be non-null because it is the receiver of equals.
     */
    private MapObject findMapObjectById(String id) {
        MapObject mapObject = null;
        for (MapObject mo : new ArrayList<>(map.getObjects())) {
            if (id.equals(mo.getId())) {
                mapObject = mo;
            } else if (mo.getChildren() != null && mo.getChildren().size() > 0) {
                // look for a deeper match
                mapObject = findMapObjectById(id, mo);
            }
            if (mapObject != null) {
                break;
            }
        }
        return mapObject;
    }

    /**
     * Same search below one object. Here children are read without a null check.
     */
    private MapObject findMapObjectById(String id, MapObject rootMapObject) {
        MapObject mapObject = null;
        for (MapObject mo : new ArrayList<>(rootMapObject.getChildren())) {
            if (id.equals(mo.getId())) {
                mapObject = mo;
            } else if (mo.getChildren().size() > 0) {
                mapObject = findMapObjectById(id, mo);
            }
            if (mapObject != null) {
                break;
            }
        }
        return mapObject;
    }

    /**
     * Returns the first registry entry holding the same object instance or an object with the same
     * non-null id. After a rebuild, fresh widgets precede old ones and so are found first. A null
     * object returns null.
     */
    public MapWidget findMapWidgetForMapObject(MapObject mapObject) {
        if (mapObject != null) {
            String mapObjectId = mapObject.getId();
            for (MapWidget mw : new ArrayList<MapWidget>(allMapWidgets)) {
                if (mw.getMapObject() == mapObject
                        || (mapObjectId != null && mw.getMapObject() != null
                        && mapObjectId.equals(mw.getMapObject().getId()))) {
                    return mw;
                }
            }
        }
        return null;
    }

    /**
     * There can be several map widgets per map object. Returns all the widgets whose actionable
     * widget belongs to the given map object.
     */
    public List<MapWidget> findMapWidgetsForRootMapObject(MapObject mapObject) {
        // Requires the given object to have a non-null id and scans the live registry rather than
        // a copy.
        List<MapWidget> widgets = new ArrayList<>();
        if (mapObject != null) {
            for (MapWidget mw : allMapWidgets) {
                if (mw.getActionableMapWidget() != null && mw.getActionableMapWidget().getMapObject() != null &&
                        mapObject.getId().equals(mw.getActionableMapWidget().getMapObject().getId())) {
                    widgets.add(mw);
                }
            }
        }
        return widgets;
    }

    // check for hidden at any level of the parent chain
    private boolean isForcedHidden(MapObject mapObject) {
        // Walks up the parent chain until a hidden ancestor or the root is reached. Example: a
        // visible pin inside a hidden layer reports hidden.
        boolean hidden = mapObject.isHidden();
        while (!hidden && mapObject.getParent() != null) {
            mapObject = mapObject.getParent();
            hidden = mapObject.isHidden();
        }
        return hidden;
    }

    /**
     * Writes the hidden flag on the object, shows or hides the widget natively, then repeats for
     * each child that has a registered widget. Null widgets are ignored, which ends that branch.
     */
    private void setMapWidgetVisiblity(MapWidget mapWidget, boolean show, boolean animated) {
        if (mapWidget != null) {
            if (mapWidget.getMapObject() != null) {
                // keep the object visibility in sync
                mapWidget.getMapObject().setHidden(!show);
            }
            // now make it happen on native view
            if (show) {
                nativeController.showWidget(mapWidget, animated);
            } else {
                nativeController.hideWidget(mapWidget, animated);
            }
            if (mapWidget.getMapObject() != null && mapWidget.getMapObject().hasChildren()) {
                for (MapObject child : mapWidget.getMapObject().getChildren()) {
                    MapWidget childMW = findMapWidgetForMapObject(child);
                    setMapWidgetVisiblity(childMW, show, animated);
                }
            }
        }
    }

    private void ensureMapObjectVisibleAtZoom(MapObject mapObject) {
        // Raises the zoom to the object's minimum when the current zoom is lower. Example: minZoom
        // 2.0 with current 1.5 sets 2.0. A minZoom of 0 means none.
        float minZoomToSet = mapObject.getMinZoom();
        if (minZoomToSet > 0f && nativeController.getZoom() < minZoomToSet) {
            nativeController.setZoom(minZoomToSet);
        }
    }

    private void addTabsIfNecessary(NativeTabBar tabBar) {
        if (tabBar != null) {
            // Clears before adding, so repeated tab preparation never duplicates tabs.
            tabBar.removeAllTabs();
            if (map != null) {
                List<Tab> tabs = map.getTabs();
                if (tabs != null) {
                    for (Tab tab : tabs) {
                        tabBar.addTab(tab);
                    }
                }
            }
        }
    }

    private void openDefaultTabIfNecessary() {
        // Runs once. When both are configured, the object list takes precedence over the default
        // tab.
        if (map != null
                && (map.getOpenMapOnTab() != null || map.isOpenMapObjectListByDefault())
                && !defaultTabAlreadyShown) {
            if (map.isOpenMapObjectListByDefault()) {
                handleListPointsActionTouched();
            } else if (map.getOpenMapOnTab() != null) {
                nativeController.getMapTabContentView().show(map.getOpenMapOnTab(), true);
            }
            defaultTabAlreadyShown = true;
        }
    }

    private List<MapWidget> getActionableMapWidgets(List<MapWidget> mapWidgets) {
        // De-duplicates actionable widgets in first-seen order and drops widgets that have none.
        List<MapWidget> actionableMapWidgets = new ArrayList<>();
        for (MapWidget mapWidget : mapWidgets) {
            MapWidget actionableMapWidget = mapWidget.getActionableMapWidget();
            if (actionableMapWidget != null && !actionableMapWidgets.contains(actionableMapWidget)) {
                actionableMapWidgets.add(actionableMapWidget);
            }
        }
        return actionableMapWidgets;
    }

    public boolean isTrailsConditionsAvailable() {
        // Conditions become available once the provider has delivered a summary.
        return this.trailHubActivitySummary != null;
    }

    public void showTrailConditions() {
        // Shows the received summary in a popover control through the notification manager.
        if (isTrailsConditionsAvailable()) {
            TrailHubActivitySummaryControl control = new TrailHubActivitySummaryControl(navigationManager);
            control.setSummary(trailHubActivitySummary);
            notificationManager.showPopoverNotificationWithControl(control, 0);
        }
    }

    public void hideTrailConditions() {
        // Hides every popover, and only once a summary exists.
        if (isTrailsConditionsAvailable()) {
            notificationManager.hideAllPopoverNotifications();
        }
    }

    private void showBanners(final BannerGroup bannerGroup) {
        // Null groups are ignored. The carousel filters banners by location, date, access code and
        // premium status, disables manual scrolling and reports display, touch and empty events
        // back to this class.
        if (bannerGroup != null) {
            BannerCarouselControl control = new BannerCarouselControl(navigationManager, networkManager, settingsManager, environment, featureAvailabilityManager, assetManager);
            control.addBannerFilter(new BannerCarouselLocationFilter(gpsManager), false);
            control.addBannerFilter(new BannerCarouselDateFilter(), false);
            control.addBannerFilter(new BannerCarouselAccessCodeFilter(accessCodeManager), false);
            control.addBannerFilter(new BannerCarouselPremiumFilter(featureAvailabilityManager), false);
            control.setDelegate(this);
            control.setBannerGroup(bannerGroup, false, null);
            control.setAllowManualScroll(false);

            nativeController.showBannerCarouselControl(control);
        }
    }

    // MapContentProvider delegate

    @Override
    public MapObjectView getMapObjectView(String mapObjectId) {
        // Looks the object up by id, then its widget. The cast requires the widget to implement
        // MapObjectView. Unknown ids or objects without widgets return null.
        MapObject mapObject = findMapObjectById(mapObjectId);
        if (mapObject != null) {
            MapWidget w = findMapWidgetForMapObject(mapObject);
            if (w != null) {
                return (MapObjectView) w;
            }
        }
        return null;
    }

    /**
     * Swaps the widget's model and repositions it using the new object's origin or projected
     * location.
     */
    @Override
    public void updateMapObjectView(MapObjectView mapObjectView, MapObject mapObject) {
        MapWidget mw = (MapWidget) mapObjectView;
        mw.setMapObject(mapObject);
        nativeController.updateMapWidget(mw, getOrigin(mw.getMapObject()));
    }

    @Override
    public void addMapObjectView(MapObjectView mapObjectView) {
        // Replaces any object with the same id in the map model before adding the new one, so
        // lookups by id find the incoming object. The widget joins the registry and is drawn.
        MapWidget mw = (MapWidget) mapObjectView;
        MapObject mapObject = mw.getMapObject();
        if (mapObject != null) {
            if (mapObject.getId() != null) {
                map.removeObject(mapObject.getId(), false);
            }
            map.addObject(mw.getMapObject());
        }
        allMapWidgets.add(mw);
        nativeController.addMapWidget(mw, getOrigin(mw.getMapObject()), false);
    }

    @Override
    public void removeMapObjectView(String mapObjectId) {
        // Removes the widget from the native view and the registry, then the object from the map.
        // An unknown id changes nothing.
        MapObject mapObject = findMapObjectById(mapObjectId);
        if (mapObject != null) {
            MapWidget mw = findMapWidgetForMapObject(mapObject);
            if (mw != null) {
                nativeController.removeMapWidget(mw);
                allMapWidgets.remove(mw);
            }
            if (mapObject.getId() != null) {
                map.removeObject(mapObject.getId(), false);
            }
        }
    }

    @Override
    public void handleTrailHubActivitySummaryReceived(TrailHubActivitySummary trailHubActivitySummary) {
        // Stores the summary, shows it at most once per delay window for this bundle, and saves a
        // timestamp after showing so the next check fails until the window expires. The conditions
        // action is added every time.
        this.trailHubActivitySummary = trailHubActivitySummary;
        if (notificationManager.isCustomNotificationDelayExpired(mapBundleId, "trailHubSummary", "onceADay")) {
            this.showTrailConditions();
            notificationManager.saveCustomNotificationTimestamp(mapBundleId, "trailHubSummary");
        }
        nativeController.addTrailsConditionsAction();
    }

    /**
     * A null group is ignored by showBanners.
     */
    @Override
    public void handleBannerGroupLoaded(BannerGroup bannerGroup) {
        this.showBanners(bannerGroup);
    }

    /**
     * Tabs are rebuilt and any pending selection is retried. The pending id is cleared only once
     * the object is found, so later data deliveries try again.
     */
    @Override
    public void handleMapDataReady(Map map) {
        nativeController.invalidateMapTabs();
        // select the map object requested on opening once it is available
        if (mapObjectIdToSelectOnOpening != null) {
            MapObject mapObject = findMapObjectById(mapObjectIdToSelectOnOpening);
            if (mapObject != null) {
                // make sure that the map object is seen
                ensureMapObjectVisibleAtZoom(mapObject);
                handleMapObjectSelected(mapObject, true, editMapObjectToSelectOnOpening);
                mapObjectIdToSelectOnOpening = null;
                editMapObjectToSelectOnOpening = false;
            }
        }
    }

    @Override
    public void handleMapObjectStatusLoaded() {
        // Asks the native side to redraw the map after object statuses were loaded.
        nativeController.invalidateMap();
    }

    @Override
    public void handleNoBannerGroupAvailableForMap(OndagoError error) {
    }

    // Banner Carousel Control

    @Override
    public void handleBannerDisplayed(Banner banner) {
        // Logs each displayed banner with the bundle and map ids.
        if (banner != null) {
            analyticsManager.logMapBanner("bannerAppeared", mapBundleId, map.getId(), banner.getId());
        }
    }

    @Override
    public void handleBannerTouched(Banner banner) {
        // Logs each touched banner with the bundle and map ids.
        if (banner != null) {
            analyticsManager.logMapBanner("bannerTouched", mapBundleId, map.getId(), banner.getId());
        }
    }

    @Override
    public void handleEmptyCarousel(BannerCarouselControl carouselControl) {
        // A carousel whose filters leave nothing to show is removed from the screen.
        nativeController.hideBannerCarouselControl(carouselControl);
    }

    // An access code was added, retry loading the map.
    @Override
    public void handleEvent(AccessCodeAddedEvent event) {
        // A non-null access code reruns the four-argument setup for the current bundle and map,
        // without a deep link and without changing any pending selection.
        if (event.getAccessCode() != null) {
            // reload the map so it can refresh
            setup(mapBundle.getId(), map.getId(), null, null);
        }
    }
}
