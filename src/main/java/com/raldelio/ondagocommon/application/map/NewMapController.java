/*
 * Drives one map screen from first load to teardown. setup builds the helper controllers (map
 * tools, data manager, map actions, feature availability, hamburger menu) around the supplied
 * view, records the map identity in MapContext and calls loadMapSpec. When the MapSpecLoader
 * succeeds, an optional startup video plays first. Then integrations and the data manager are set
 * up and handleMapSpecLoaded installs the spec, the buttons and the map-control callbacks that add
 * layers, replay any deep link and run the opening action. State shared across these steps
 * includes mapSpec, controllerState, the follow-user and drive-mode flags and a pending deep link.
 * unsetup undoes the registrations, and the static inner listeners reach back only through
 * WeakOuter.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.action.MapActionController;
import com.raldelio.ondagocommon.application.map.config.MapConfiguration;
import com.raldelio.ondagocommon.application.map.detail.DetailController;
import com.raldelio.ondagocommon.application.map.detail.DetailResources;
import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.application.recordedactivity.RecordActivityController;
import com.raldelio.ondagocommon.application.routing.RoutingController;
import com.raldelio.ondagocommon.application.video.VideoController;
import com.raldelio.ondagocommon.application.video.VideoResources;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EnableDisableFeatureEvent;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.event.EventBusListener;
import com.raldelio.ondagocommon.event.LockDeviceOrientationEvent;
import com.raldelio.ondagocommon.event.RefreshMapDataEvent;
import com.raldelio.ondagocommon.event.UnlockDeviceOrientationEvent;
import com.raldelio.ondagocommon.event.UpdateMapActionIconUrlEvent;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSLocation;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.GPSRecorder;
import com.raldelio.ondagocommon.gps.GPSRecorderState;
import com.raldelio.ondagocommon.gps.beacon.EvoualaDatasourceGPSBeaconOutputStream;
import com.raldelio.ondagocommon.gps.beacon.GPSBeacon;
import com.raldelio.ondagocommon.gps.beacon.GPSBeaconOutputStream;
import com.raldelio.ondagocommon.gps.beacon.UrlEncodedGPSBeaconOutputStream;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapActionFactory;
import com.raldelio.ondagocommon.map.MapDataManager;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.loader.MapSpecLoader;
import com.raldelio.ondagocommon.map.message.MapMessageOrganizer;
import com.raldelio.ondagocommon.map.message.MapMessageView;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.GenericNewMapControlStyle;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.model.implementation.RecordedActivityMapElement;
import com.raldelio.ondagocommon.map.stream.GPSRecorderStateMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.RecordedActivityMapDataStream;
import com.raldelio.ondagocommon.map.tileset.MapTilesetCreator;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Integration;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.SharedRecordedActivity;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.model.tab.HtmlTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.DeepLinkingParser;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.operation.OperationFactory;
import com.raldelio.ondagocommon.operation.OperationManager;
import com.raldelio.ondagocommon.platform.WeakOuter;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.routing.RouteEncoder;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityResources;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.IntegrationService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.service.PublisherService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControl;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControlDelegate;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselAccessCodeFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselDateFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselLocationFilter;
import com.raldelio.ondagocommon.ui.banner.filter.BannerCarouselPremiumFilter;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.WebControl;
import com.raldelio.ondagocommon.ui.control.newmap.MapboxStyleLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.userappreview.UserAppReviewManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements MapUI so that map actions, the action controller and the tool controller can open and
 * close panels and query the map through this one object. Implements DeepLinkReceiver so that
 * navigation can offer incoming links, which this class claims only when they point at the map it
 * is showing.
 */
public class NewMapController implements MapUI, DeepLinkReceiver {

    // === CENTER ON USER LOCATION STATE VALUES ===
    public static final int CENTER_ON_USER_INACTIVE = 0;
    /**
     * Together with CENTER_ON_USER_INACTIVE above, these are the only values
     * stateFollowUserLocation takes. toggleFollowUserLocation steps through them and picks the
     * matching center-on-user button image. centerOnUserLocationMovedMap and toggleDriveMode force
     * the value back to inactive.
     */
    public static final int CENTER_ON_USER_LOCATION = 1;
    public static final int CENTER_ON_USER_LOCATION_AND_HEADING = 2;

    /**
     * Passed as the auto-dismiss delay to the MapMessageOrganizer that setup creates. The same
     * organizer is shared with the map tool controller and the features availability handler, so
     * all their messages use this delay.
     */
    private static final int MESSAGE_AUTO_DISMISS_DELAY = 3000;

    /**
     * Lifecycle of the controller. It stays VANILLA until the spec has loaded and any startup
     * video has finished, and becomes STARTED at the end of that callback. pause moves STARTED to
     * PAUSED, resume moves PAUSED back to STARTED, and unsetup sets UNLOADED. A deep link that
     * arrives while VANILLA is refused, and one that arrives while PAUSED is stored for later.
     */
    public enum State {
        VANILLA,
        STARTED,
        PAUSED,
        UNLOADED
    }

    /**
     * View contract the controller drives. It extends the action and edit-workflow view
     * interfaces, so setup can pass the same object to MapActionController and
     * EditMapWorkflowController. Members used here but not declared below, such as
     * confirmAddPointButton or unlockDetailPanel, come from those parent interfaces.
     */
    public interface NewMapView extends MapActionController.MapActionView, EditMapWorkflowController.MapView {

        NewMapControl mapControl();
        WebControl creditsWebControl();
        DetailController.DetailView<MapElement> detailView();
        RoutingController.RoutingView routingView();

        public ButtonControl addButton();
        public ButtonControl centerOnUserLocationButton();
        public ButtonControl driveModeButton();
        public ButtonControl centerOnUserLocationDriveModeButton();
        public ButtonControl backButton();
        public ButtonControl checkInOnSocialMediaButton();
        public ButtonControl hamburgerMenuButton();
        public ButtonControl layersButton();
        public ButtonControl routingButton();
        public ButtonControl searchButton();
        public ButtonControl zoomInButton();
        public ButtonControl zoomOutButton();
        public ButtonControl terrainReportButton();
        public ButtonControl emergencyButton();
        public ButtonControl recordActivityButton();
        public ButtonControl bookingButton();

        /**
         * May return null when no button was created for the action, so every caller in this class
         * checks the result before using it.
         */
        public ButtonControl getCustomActionButton(MapAction<?> customAction);
        /**
         * Creates the button asynchronously. The callback receives the new ButtonControl, or null,
         * and setupCustomActions only wires a click listener when it is non-null.
         */
        public void addCustomAction(MapAction<?> customAction, ActionIconLoadedCallback callback);
        /**
         * Called by unsetup only after each custom button has had its listener cleared and has
         * been hidden.
         */
        public void removeCustomActions();

        public LoadingIndicatorControl loadingIndicator();
        public LabelControl loadingMessageLabel();
        public AlertWithOkButtonControl errorAlert();
        public AlertWithButtonsControl okAlert();

        public BannerCarouselView bannerCarouselView();

        public MapMessageView mapMessageView();

        /**
         * Chosen by adjustLayoutForDriveModeIfNecessary when drive mode is off. The drive-mode
         * variant below is used when it is on.
         */
        public void layoutForOrientation(boolean landscapeOrientation);
        public void layoutDriveModeForOrientation(boolean landscapeOrientation);
        public void setHamburgerTracking(boolean enabled);
        public void adjustButtonsSizeAndPositionForDriveMode(boolean driveModeActive);
        public void centerOnUserLocationDriveModeButtonAdjustUI(boolean active);

        public void showHamburgerMenu(HamburgerMenuController hamburgerMenuController);
        public void hideHamburgerMenu();
        public void showLayersPanel(MapSpec mapSpec, ActionCompletedCallback callback);
        public void hideLayersPanel();
        public void showSearchPanel(MapSpec mapSpec, ActionCompletedCallback callback);
        public void hideSearchPanel();
        public void openDetailPanel();
        public void previewDetailPanel();
        public void closeDetailPanel(boolean animated);
        public void openGPSRecorderPanel(String mapBundleId, String mapId, RecordActivityController.RecordActivityListener listener, ActionCompletedCallback callback);
        public void openGPSRecorderPanelPreview();
        /**
         * Consulted before any close of the recorder panel. When it returns false,
         * closeGPSRecorderPanelIfPossible minimizes the panel instead, and executeBack asks the
         * user to discard the recording.
         */
        public boolean canCloseGPSRecorderPanel();
        public void closeGPSRecorderPanel();
        public void expandGPSRecorderPanel();
        public void minimizeGPSRecorderPanel();
        public void minimizeOrRestoreGPSRecorderPanel();
        public void collapseGPSRecorderPanel();
        public void openRecordActivityPanel(String mapBundleId, String mapId, String recordedActivityId, boolean shared, RecordActivityController.RecordActivityListener listener, ActionCompletedCallback callback);
        public void openRecordActivityPanelPreview();
        /**
         * Returns false while the panel holds something that cannot be dropped.
         * closeRecordActivityPanelIfPossible, and through it search centering and
         * recorded-activity deep links, then refuse to act.
         */
        public boolean canCloseRecordActivityPanel();
        public boolean totallyCollapseRecordActivityPanel();
        public void closeRecordActivityPanel();
        public void expandRecordActivityPanel();
        public void minimizeOrRestoreRecordActivityPanel();
        public void collapseRecordActivityPanel();
        public void showHTMLPanel(String localFilePath, boolean showButtons, ActionCompletedCallback callback);
        public void hideHTMLPanel();
        public void showDynamicViewPanel(DynamicViewTab tab, ActionCompletedCallback callback);
        public void hideDynamicViewPanel();
        public void showMapTilesetListPanel();
        public void hideMapTilesetListPanel();

        public void showBannerCarousel();
        public void hideBannerCarousel();

        /**
         * Called once at the end of the layer-loading callback in onReady, after layers,
         * configurations, deep link centering and the opening action have been started.
         */
        public void loadMapState();

        public boolean areSidePanelsClosed();
        public boolean isGPSPanelOpen();
        public boolean isDeviceInLandscapeMode();
        /**
         * Invoked from the event bus listener for LockDeviceOrientationEvent, which passes the
         * orientation named in the event.
         */
        public void lockDeviceOrientation(Environment.DeviceOrientation desiredDeviceOrientation);
        public void unlockDeviceOrientation();

    }


    // === EVENT BUS LISTENER TO DISABLE OR ENABLE BUTTON ===
    private EventBusListener<EnableDisableFeatureEvent> visibilityButtonEventEventBusListener = new EventBusListener<EnableDisableFeatureEvent>() {
        // Maps a feature id from EnableDisableFeatureEvent to one map button and shows or hides
        // it. Ids that match no case are ignored. This listener is registered in setup and again
        // in each loadMapSpec, and is removed and set to null in unsetup.
        @Override
        public void handleEvent(EnableDisableFeatureEvent event) {
            // Each case checks that both the view and the button exist before toggling, so an
            // event that arrives with no view set or with the button absent does nothing.
            switch (event.getFeatureId()) {
                case "mapBack":
                    if (view!=null && view.backButton() != null) {
                        if (event.isEnabled()) {
                            view.backButton().show(false);
                        } else {
                            view.backButton().hide(false);
                        }
                    }
                    break;
                case "mapHamburgerMenu":
                    if (view!=null && view.hamburgerMenuButton() != null) {
                        if (event.isEnabled()) {
                            view.hamburgerMenuButton().show(false);
                        } else {
                            view.hamburgerMenuButton().hide(false);
                        }
                    }
                    break;
                case "mapSearch":
                    if (view!=null && view.searchButton() != null) {
                        if (event.isEnabled()) {
                            view.searchButton().show(false);
                        } else {
                            view.searchButton().hide(false);
                        }
                    }
                    break;
                case "mapLayers":
                    if (view!=null && view.layersButton() != null) {
                        if (event.isEnabled()) {
                            view.layersButton().show(false);
                        } else {
                            view.layersButton().hide(false);
                        }
                    }
                    break;
                case "mapCenterOnUserLocation":
                    if (view!=null && view.centerOnUserLocationButton() != null) {
                        if (event.isEnabled()) {
                            view.centerOnUserLocationButton().show(false);
                        } else {
                            view.centerOnUserLocationButton().hide(false);
                        }
                    }
                    break;
                case "mapRouting":
                    if (view!=null && view.routingButton() != null) {
                        if (event.isEnabled()) {
                            view.routingButton().show(false);
                        } else {
                            view.routingButton().hide(false);
                        }
                    }
                    break;
                // This toggles the add button directly. It does not go through the canAddData
                // check that setupButtons and the action-visibility callback apply, so a later
                // setupButtons call can override it.
                case "addMapObject":
                    if (view!=null && view.addButton() != null) {
                        if (event.isEnabled()) {
                            view.addButton().show(false);
                        } else {
                            view.addButton().hide(false);
                        }
                    }
                    break;
                // This feature id controls the record-activity button.
                // closeGPSRecorderPanelIfPossible and setupButtons can show that button again on
                // their own conditions.
                case "mapRecordMyRide":
                    if (view!=null && view.recordActivityButton() != null) {
                        if (event.isEnabled()) {
                            view.recordActivityButton().show(false);
                        } else {
                            view.recordActivityButton().hide(false);
                        }
                    }
                    break;
            }
        }
    };


    // === EVENT BUS LISTENER TO REFRESH MAP DATA ===
    private EventBusListener<RefreshMapDataEvent> refreshMapDataEventBusListener = new EventBusListener<RefreshMapDataEvent>() {
        @Override
        public void handleEvent(RefreshMapDataEvent event) {
            // Ignored until a spec is loaded. mapSpec stays null until handleMapSpecLoaded runs.
            if (mapSpec != null) {
                // Asks the spec to reload its data streams. Nothing else is refreshed here; layers
                // are rebuilt only through the spec's refresh callback or refreshMapTileset.
                mapSpec.reloadMapDataStreams();
            }
        }
    };

    // === EVENT BUS LISTENER TO UPDATE A MAP ACTION ICON ===
    private EventBusListener<UpdateMapActionIconUrlEvent> updateMapActionIconUrlEventBusListener = new EventBusListener<UpdateMapActionIconUrlEvent>() {
        // Replaces the icon of the first custom action whose id matches the event. An event is
        // acted on only when it carries both an action id and a URL.
        @Override
        public void handleEvent(UpdateMapActionIconUrlEvent event) {
            String actionId = event.getActionId();
            String url = event.getUrl();
            if (actionId != null && url != null) {
                // Reads the custom actions from the current mapSpec, which handleMapSpecLoaded
                // sets.
                List<MapAction<?>> customActions = mapSpec.getCustomActions();
                if (customActions != null) {
                    for (MapAction customAction : customActions) {
                        if (actionId.equals(customAction.getId())) {
                            ButtonControl buttonControl = view.getCustomActionButton(customAction);
                            if (buttonControl != null) {
                                // The new image is built from the URL at 40 by 40. When the view
                                // has no button for the action, the image is not applied.
                                buttonControl.setImage(bitmapFactory.createFromUrl(url, 40, 40, false, true, null));
                            }
                            // Stops at the first match, so a second custom action with the same id
                            // keeps its old icon.
                            break;
                        }
                    }
                }
            }
        }
    };


    // === EVENT BUS LISTENERS TO LOCK OR UNLOCK DEVICE ORIENTATION ===
    private EventBusListener<LockDeviceOrientationEvent> lockDeviceOrientationEventBusListener = new EventBusListener<LockDeviceOrientationEvent>() {
        // Forwards the requested orientation to the view. The view owns the platform call that
        // locks the orientation.
        @Override
        public void handleEvent(LockDeviceOrientationEvent event) {
            view.lockDeviceOrientation(event.getDesiredOrientation());
        }
    };

    /**
     * Releases any orientation lock through the view. It is registered and unregistered together
     * with the lock listener.
     */
    private EventBusListener<UnlockDeviceOrientationEvent> unlockDeviceOrientationEventBusListener = new EventBusListener<UnlockDeviceOrientationEvent>() {
        @Override
        public void handleEvent(UnlockDeviceOrientationEvent event) {
            view.unlockDeviceOrientation();
        }
    };


    private final AccessCodeManager accessCodeManager;
    private final AsyncManager asyncManager;
    private final MapSpecLoaderFactory mapSpecLoaderFactory;
    /**
     * The only collaborator that is not final. setup picks it through mapSpecLoaderFactory once
     * the Evouala server name and application id are known, and both loadMapSpec and
     * refreshMapTileset use it.
     */
    private MapSpecLoader mapSpecLoader;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final NavigationManager navigationManager;
    private final GPSManager gpsManager;
    private final UserAppReviewManager userAppReviewManager;
    private final NewNotificationManager notificationManager;
    private final AnalyticsManager analyticsManager;
    private final NetworkManager networkManager;
    private final SettingsManager settingsManager;
    private final Environment environment;
    private final IAPManager iapManager;
    private final AssetManager assetManager;
    private final FileLocator fileLocator;
    private final ActionsManager actionsManager;
    private final MapBundleDatasource mapBundleDatasource;
    private final AlertManager alertManager;
    private final GPSBeacon gpsBeacon;
    private final MapActionFactory mapActionFactory;
    private final MapService mapService;
    private final PublisherService publisherService;
    /**
     * Fully qualified because java.lang.SecurityManager is visible in every Java file, so the
     * simple name would be ambiguous.
     */
    private final com.raldelio.ondagocommon.security.SecurityManager securityManager;
    private final IntegrationService integrationService;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final FeatureAvailabilityManager featuresAvailabilityManager;
    private final OperationManager operationManager;
    private final OperationFactory operationFactory;
    private final MapTilesetCreator mapTilesetCreator;
    private final OfflineDataStorage offlineDataStorage;
    private final GPSRecorder gpsRecorder;
    private final GPSTracker gpsTracker;
    private final AuthenticationManager authenticationManager;
    private final BookingService bookingService;
    private final FileManager fileManager;
    private final Proj4 proj4;
    private final GenericBitmapFactory bitmapFactory;
    private final UserManager userManager;
    private final AppStateManager appStateManager;
    private final EventBus eventBus;

    /**
     * Created in setup from the view's message view. It is handed to MapToolController and
     * NewMapFeaturesAvailabilityHandler and exposed through getMessageOrganizer, so all map
     * messages share one queue.
     */
    private MapMessageOrganizer messageOrganizer;

    private NewMapController.State controllerState = NewMapController.State.VANILLA;

    /**
     * Set by setup. Most methods dereference it without a check, so setup must run before any
     * other public method except the constructor.
     */
    private NewMapView view;

    private MapDataManager mapDataManager;
    /**
     * Null until handleMapSpecLoaded runs, and replaced by refreshMapTileset. Several listeners
     * and button handlers check it for null because they can fire before loading has finished.
     */
    private MapSpec mapSpec;
    /**
     * Starts as the caller's value. setup fills it from the installed map bundle when the caller
     * passed null.
     */
    private String publisherId;
    private String mapBundleId;
    private String mapId;
    private String recordedActivityId;
    private boolean sharedRecordedActivity;
    private String routeId;
    private Integer evoualaApplicationId;

    private MapToolController mapToolController;
    private MapActionController mapActionController;
    private HamburgerMenuController hamburgerMenuController;
    /**
     * Last visibleButton flag reported by MapActionController for each action id. A missing key
     * means that action has not reported yet. setupButtons uses that to keep the emergency and
     * terrain report buttons hidden, and canAddData treats a missing "addMapObject" entry as
     * allowed.
     */
    private final Map<String, Boolean> mapActionsVisiblity = new HashMap<>();

    private EditMapWorkflowController editMapWorkflowController;

    private NewMapFeaturesAvailabilityHandler featuresAvailabilityHandler;

    /**
     * Lets onStyleFullyloaded apply the spec's saved state and initial layer visibility only on
     * the first style load. Later style reloads only register styles again.
     */
    private boolean firstLoad = true;

    /**
     * Set once the correct hamburger menu code has been entered, and never reset afterwards, so
     * the prompt is skipped for the rest of this controller's life.
     */
    private boolean hamburgerMenuUnlock = false;
    private int stateFollowUserLocation = CENTER_ON_USER_INACTIVE;
    /**
     * True while drive mode is on. It decides the layout, whether the record button may reappear,
     * and whether the detail panel's routing button must first leave drive mode.
     */
    private boolean isDriveModeActivated = false;

    /**
     * Built with a WeakOuter around this controller, so the detail controller only reaches the map
     * through it. unsetup clears the WeakOuter after detaching it from the detail view.
     */
    private final DetailController.DetailContainerController<MapElement> detailContainerController = new DetailContainerControllerImpl(new WeakOuter<>(this));
    private final DetailController.DetailListener<MapElement> detailListener = new DetailListenerImpl(new WeakOuter<>(this));

    private BannerCarouselControl bannerCarouselControl;

    /**
     * Built by setupIntegrations when the loaded integration enables the GPS beacon. While it is
     * null, the appearing and disappearing hooks neither start nor stop the beacon.
     */
    private GPSBeaconOutputStream evoualaGPSBeaconOutputStream;

    /**
     * Mirrors the GPS tracker's "isCurrentlyRunning" field into the hamburger button's tracking
     * indicator and ignores every other field. The observer is given this controller as its outer
     * object and casts it back on each update.
     */
    private BaseObserver<ObjectData<?, ?>> gpsTrackerObserver = new BaseObserver<ObjectData<?, ?>>(this) {
        @Override
        public void next(ObjectData<?, ?> object) {
            if ("isCurrentlyRunning".equals(object.getFieldName())) {
                ((NewMapController) getOuter()).view.setHamburgerTracking((Boolean) object.getNewValue());
            }
        }
    };


    /**
     * Raw deep link string passed to setup. When it is null, loadMapSpec builds one from the ids
     * below, so startup centering always goes through processDeepLink.
     */
    private String deepLink;
    private String mapObjectId;
    /**
     * A link accepted while the spec was missing or the controller was paused. resume or the end
     * of layer loading replays it once and then clears it. A newer link overwrites an older one
     * that is still pending.
     */
    private DeepLinkInfo deepLinkToProcess;

    /**
     * Ensures resume runs initialize on the custom action buttons only once per controller, even
     * across several pause and resume cycles.
     */
    private boolean mapActionsInitialized = false;
    /**
     * Email of the last non-anonymous user seen by loadMapSpec. It is compared with the current
     * user to spot an account switch, which hides the hamburger menu or triggers a full reload
     * after resume.
     */
    private String lastUserEmail;

    private boolean allowStartupVideoPlayback;

    /**
     * Static listener implementation behind a WeakOuter. It is added to the authentication manager
     * in setup, and removed and cleared in unsetup.
     */
    private final AuthenticationManager.AuthenticationListener authenticationListener = new AuthenticationListenerImpl(new WeakOuter<>(this));


    /**
     * Only stores the injected collaborators. No view work or registration happens until setup.
     */
    public NewMapController(
            AsyncManager asyncManager,
            MapSpecLoaderFactory mapSpecLoaderFactory,
            ResourceManager resourceManager,
            MapActionFactory mapActionFactory,
            ApplicationConfiguration appConfig,
            NavigationManager navigationManager,
            SettingsManager settingsManager,
            AccessCodeManager accessCodeManager,
            AnalyticsManager analyticsManager,
            GPSManager gpsManager,
            UserAppReviewManager userAppReviewManager,
            NewNotificationManager notificationManager,
            NetworkManager networkManager,
            Environment environment,
            IAPManager iapManager,
            AssetManager assetManager,
            FileLocator fileLocator,
            ActionsManager actionsManager,
            MapService mapService,
            PublisherService publisherService,
            com.raldelio.ondagocommon.security.SecurityManager securityManager,
            MapBundleDatasource mapBundleDatasource,
            AlertManager alertManager,
            GPSBeacon gpsBeacon,
            IntegrationService integrationService,
            EvoualaRestAPIService evoualaRestAPIService,
            FeatureAvailabilityManager featuresAvailabilityManager,
            OperationManager operationManager,
            OperationFactory operationFactory,
            MapTilesetCreator mapTilesetCreator,
            OfflineDataStorage offlineDataStorage,
            GPSRecorder gpsRecorder,
            GPSTracker gpsTracker,
            AuthenticationManager authenticationManager,
            BookingService bookingService,
            FileManager fileManager,
            Proj4 proj4,
            GenericBitmapFactory bitmapFactory,
            UserManager userManager,
            AppStateManager appStateManager,
            EventBus eventBus) {
        this.accessCodeManager = accessCodeManager;
        this.asyncManager = asyncManager;
        this.mapSpecLoaderFactory = mapSpecLoaderFactory;
        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.navigationManager = navigationManager;
        this.gpsManager = gpsManager;
        this.userAppReviewManager = userAppReviewManager;
        this.notificationManager = notificationManager;
        this.analyticsManager = analyticsManager;
        this.networkManager = networkManager;
        this.settingsManager = settingsManager;
        this.environment = environment;
        this.iapManager = iapManager;
        this.assetManager = assetManager;
        this.fileLocator = fileLocator;
        this.actionsManager = actionsManager;
        this.mapBundleDatasource = mapBundleDatasource;
        this.alertManager = alertManager;
        this.gpsBeacon = gpsBeacon;
        this.mapActionFactory = mapActionFactory;
        this.mapService = mapService;
        this.publisherService = publisherService;
        this.securityManager = securityManager;
        this.integrationService = integrationService;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.featuresAvailabilityManager = featuresAvailabilityManager;
        this.operationManager = operationManager;
        this.operationFactory = operationFactory;
        this.mapTilesetCreator = mapTilesetCreator;
        this.offlineDataStorage = offlineDataStorage;
        this.gpsRecorder = gpsRecorder;
        this.gpsTracker = gpsTracker;
        this.authenticationManager = authenticationManager;
        this.bookingService = bookingService;
        this.fileManager = fileManager;
        this.proj4 = proj4;
        this.bitmapFactory = bitmapFactory;
        this.userManager = userManager;
        this.appStateManager = appStateManager;
        this.eventBus = eventBus;
    }

    /**
     * Entry point for a map inside an installed map bundle. It forwards to the private setup with
     * no Evouala server name or application id.
     */
    public void setup(NewMapView view, MapToolController.MapToolViewAccessor mapToolViewAccessor, String publisherId, String mapBundleId, String mapId, String mapObjectId, String recordedActivityId, boolean shared, String routeId, String deepLink, boolean allowStartupVideoPlayback) {
        setup(view, mapToolViewAccessor, publisherId, mapBundleId, mapId, mapObjectId, recordedActivityId, shared, null, null, routeId, deepLink, allowStartupVideoPlayback);
    }

    /**
     * Entry point for an Evouala application. Publisher, bundle, map and map object ids are all
     * null, so the map is located only by server name and application id.
     */
    public void setup(NewMapView view, MapToolController.MapToolViewAccessor mapToolViewAccessor, String evoualaServerName, Integer evoualaApplicationId, String recordedActivityId, boolean shared, String routeId, String deepLink, boolean allowStartupVideoPlayback) {
        setup(view, mapToolViewAccessor, null, null, null, null, recordedActivityId, shared, evoualaServerName, evoualaApplicationId, routeId, deepLink, allowStartupVideoPlayback);
    }

    /**
     * Order matters here. The message organizer comes first because the tool controller and the
     * features handler need it. The map context and publisher id are resolved before the hamburger
     * menu and the spec loader are built, and listeners are registered only after loading has been
     * started.
     */
    private void setup(NewMapView view, MapToolController.MapToolViewAccessor mapToolViewAccessor, String publisherId, String mapBundleId, String mapId, String mapObjectId, String recordedActivityId, boolean shared, String evoualaServerName, Integer evoualaApplicationId, String routeId, String deepLink, boolean allowStartupVideoPlayback) {
        this.view = view;
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.evoualaApplicationId = evoualaApplicationId;
        this.allowStartupVideoPlayback = allowStartupVideoPlayback;
        this.deepLink = deepLink;
        this.mapObjectId = mapObjectId;
        this.routeId = routeId;
        this.recordedActivityId = recordedActivityId;
        this.sharedRecordedActivity = shared;
        // Tied to the view's message view, so it must be created after the view field is set and
        // before any controller that posts messages.
        messageOrganizer = new MapMessageOrganizer(view.mapMessageView(), asyncManager, MESSAGE_AUTO_DISMISS_DELAY);

        // Setup controllers that will be used to handle the interaction between the view and the user actions
        mapToolController = new MapToolController(
                mapToolViewAccessor,
                operationManager,
                operationFactory,
                resourceManager,
                mapTilesetCreator,
                alertManager,
                view.mapControl(),
                messageOrganizer);
        // The tool controller is set up immediately. The data manager below is only constructed
        // now and gets its own setup inside the spec-loaded callback, once the publisher id and
        // bitmap repository are known.
        mapToolController.setup();

        mapDataManager = new MapDataManager(
                mapActionFactory,
                resourceManager,
                appConfig,
                analyticsManager,
                asyncManager,
                gpsManager,
                bitmapFactory,
                alertManager,
                evoualaRestAPIService);
        // Receives this controller as its MapUI, so map actions run through the show and hide
        // methods implemented below.
        mapActionController = new MapActionController(
                view,
                mapService,
                resourceManager,
                appConfig,
                publisherService,
                securityManager,
                alertManager,
                this,
                analyticsManager,
                gpsManager);
        featuresAvailabilityHandler = new NewMapFeaturesAvailabilityHandler(
                messageOrganizer,
                view.mapControl(),
                resourceManager,
                navigationManager,
                featuresAvailabilityManager);

        // Load the data required to setup the map
        if (evoualaServerName == null && authenticationManager.getAuthenticatedUser() != null) {
            // When no server name was given, the signed-in user's Evouala server name is used. An
            // anonymous or absent user leaves it null.
            evoualaServerName = authenticationManager.getAuthenticatedUser().getEvoualaServerName();
        }
        // Publishes the identity of the open map as a shared instance. Analytics calls read the
        // server name back from it, and proceedWithBack clears it.
        MapContext.createInstance(
                MapContext.newBuilder()
                        .setPublisherId(publisherId)
                        .setMapBundleId(mapBundleId)
                        .setMapId(mapId)
                        .setEvoualaApplicationId(evoualaApplicationId)
                        .setEvoualaServerName(evoualaServerName));
        // Looks the bundle up among the installed bundles. The result is null for an Evouala
        // application or a bundle that is not installed.
        MapBundle mapBundle = loadMapBundle(mapBundleId);
        // Only fills publisherId when the caller did not provide one. The MapContext created above
        // still holds the caller's value.
        if (publisherId == null && mapBundle != null) {
            this.publisherId = mapBundle.getPublisherId();
        }


        // Built here with the map ids, but its menu view is attached later through
        // setupHamburgerMenuController.
        hamburgerMenuController = new HamburgerMenuController(
                appConfig,
                mapActionController,
                navigationManager,
                analyticsManager,
                settingsManager,
                accessCodeManager,
                fileLocator,
                actionsManager,
                environment,
                resourceManager,
                iapManager,
                alertManager,
                mapBundleId,
                mapId,
                gpsTracker,
                bookingService,
                fileManager);

        // Starts the tracker observer. unsetup unsubscribes and clears it.
        gpsTracker.subscribe(gpsTrackerObserver);

        // The loader is chosen once per setup with the resolved server name and application id.
        // Later reloads from resume or refreshMapTileset reuse it.
        mapSpecLoader = mapSpecLoaderFactory.getLoaderForMap(true, evoualaServerName, evoualaApplicationId);

        // Starts the asynchronous load. The listener registrations below happen right away, before
        // the spec arrives.
        loadMapSpec();

        featuresAvailabilityManager.addListener(featuresAvailabilityHandler, null);

        authenticationManager.addAuthenticationListener(authenticationListener);

        eventBus.register(EnableDisableFeatureEvent.class, visibilityButtonEventEventBusListener);

    }

    /**
     * Shows the loading state, then asks the loader for the spec. On success it chains the startup
     * video, integrations, data manager setup, deep link building and handleMapSpecLoaded. It also
     * sets up the map action controller and registers the event bus listeners, both synchronously.
     * resume calls it again when the signed-in account changes.
     */
    private void loadMapSpec() {
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        // Anonymous users count as having no email, so signing out leaves lastUserEmail untouched.
        String currentUserEmail = user != null && !user.isAnonymous() ? user.getEmail() : null;
        if (currentUserEmail != null) {
            // The hamburger menu is only hidden when one real account replaces another. The first
            // sign-in, when lastUserEmail is still null, keeps it open.
            if (lastUserEmail != null && !lastUserEmail.equals(currentUserEmail)) {
                this.view.hideHamburgerMenu();
            }
            lastUserEmail = currentUserEmail;
        }
        // Notify that we are loading
        hideButtons();
        // The map is hidden and a spinner with a loading label is shown. handleMapSpecLoaded or
        // handleFailure reverses this.
        this.view.mapControl().hide(false);
        this.view.loadingIndicator().show(true);
        this.view.loadingMessageLabel().setText(resourceManager.getString(NewMapResources.LOADING_DATA));
        this.view.loadingMessageLabel().show(true);
        mapSpecLoader.loadMapSpec(publisherId, mapBundleId, mapId, new MapSpecLoader.MapSpecLoaderCallback() {
            @Override
            public void handleSuccess(MapSpec spec) {
                // The view is checked again because the callback can arrive after the screen has
                // gone away.
                if (view != null) {
                    // The startup video, or the decision to skip it, always comes first.
                    // Everything else waits for handleDone.
                    navigateToStartupVideoIfRequired(spec, new VideoController.OnVideoFinishCallback() {
                        @Override
                        public void handleDone() {
                            // Starts loading the integration asynchronously. It does not block the
                            // steps below.
                            setupIntegrations();

                            // Setup the data manager and the map controller
                            mapDataManager.setup(NewMapController.this, spec.getPublisherId(), mapBundleId, mapId, spec.getBitmapRepository());
                            // A caller-supplied deep link is used as is. Otherwise one is built
                            // that targets the same map with at most one of: map object, recorded
                            // activity (shared or not), or route, in that priority. For example,
                            // with bundle b, map m and map object o, it targets b, m and o even
                            // when a route id is also set.
                            String finalDeepLink = deepLink;
                            if (finalDeepLink == null) {
                                DeepLinkingBuilder builder = DeepLinkingBuilder.create(appConfig.getBaseAppDomain());
                                if (mapBundleId != null && mapId != null) {
                                    builder.forMapBundle(mapBundleId).forMap(mapId);
                                } else if (evoualaApplicationId != null) {
                                    builder.forApplication(evoualaApplicationId.toString());
                                }
                                if (mapObjectId != null) {
                                    builder.forMapObject(mapObjectId);
                                } else if (recordedActivityId != null) {
                                    if (sharedRecordedActivity) {
                                        builder.forSharedRecordedActivity(recordedActivityId);
                                    } else {
                                        builder.forRecordedActivity(recordedActivityId);
                                    }
                                } else if (routeId != null) {
                                    builder.forRoute(routeId);
                                }
                                finalDeepLink = builder.build();
                            }
                            // Runs with the built link, so centering on the requested object goes
                            // through the same processDeepLink path as an external link.
                            handleMapSpecLoaded(spec, finalDeepLink);

                            // STARTED is set only here, after the spec is installed. pause and
                            // resume have no effect before this point.
                            controllerState = NewMapController.State.STARTED;
                        }
                    });
                }
            }

            // On failure the buttons are still wired, but with mapSpec null every spec-dependent
            // button stays hidden. The back button is forced visible so the user can leave the
            // error state.
            @Override
            public void handleFailure(OndagoError error) {
                // Hide spinner and show error message
                setupButtons();
                view.mapControl().hide(true);
                view.loadingIndicator().hide(true);
                view.loadingMessageLabel().hide(true);
                view.backButton().show(true);
                view.errorAlert().show(resourceManager.getString(NewMapResources.ERROR_AN_ERROR_HAS_OCCURRED), resourceManager.getString(NewMapResources.ERROR_LOADING_MAP_SPEC));
            }
        });

        // Initialize the availability of features
        featuresAvailabilityManager.addListener(featuresAvailabilityHandler, null);

        // Setup the map action controller
        setupMapActionController();

        // These registrations run on every loadMapSpec call, including the reload after resume
        // detects an account switch. They sit next to setupMapActionController above, which reads
        // the bundle's flags before the spec has arrived.
        eventBus.register(EnableDisableFeatureEvent.class, visibilityButtonEventEventBusListener);
        eventBus.register(RefreshMapDataEvent.class, refreshMapDataEventBusListener);
        eventBus.register(UpdateMapActionIconUrlEvent.class, updateMapActionIconUrlEventBusListener);
        eventBus.register(LockDeviceOrientationEvent.class, lockDeviceOrientationEventBusListener);
        eventBus.register(UnlockDeviceOrientationEvent.class, unlockDeviceOrientationEventBusListener);
    }

    /**
     * Has an effect only in STARTED. In VANILLA, PAUSED or UNLOADED nothing happens.
     */
    public void pause() {
        if (controllerState.equals(NewMapController.State.STARTED)) {
            // Pause the data manager refresh timer
            mapDataManager.pause();
            controllerState = NewMapController.State.PAUSED;
        }
    }

    /**
     * The data refresh, custom action initialization, deferred deep link and recorded-activity
     * sync run only when coming back from PAUSED. The hamburger visibility refresh and the
     * tracking indicator at the end run on every call.
     */
    public void resume() {
        if (controllerState.equals(NewMapController.State.PAUSED)) {
            mapDataManager.resume();


            // Re-reads the location feature flag, because availability may have changed while the
            // screen was paused.
            view.mapControl().setUserLocationVisible(featuresAvailabilityManager.isUserLocationVisible());
            // Execute button initialization for custom actions
            if (mapSpec != null && !mapActionsInitialized) {
                // Initializes the custom action buttons once, passing each its button but no
                // callback. Actions without a button are skipped.
                List<MapAction<?>> customActions = mapSpec.getCustomActions();
                if (customActions != null) {
                    for (MapAction<?> customAction : customActions) {
                        ButtonControl button = view.getCustomActionButton(customAction);
                        if (button != null) {
                            customAction.initialize(this, button, null);
                        }
                    }
                }
                // Set even when the spec has no custom actions, so the loop is never tried again.
                mapActionsInitialized = true;
            }
            // The state goes back to STARTED before the stored link is replayed.
            controllerState = NewMapController.State.STARTED;

            if (deepLinkToProcess != null) {
                processDeepLink(deepLinkToProcess);
                deepLinkToProcess = null;
            }
            // Reconciles recorded activities with the online database. On success the synced
            // elements are unselected. Failures are ignored.
            RecordedActivityMapDataStream recordedActivityStream = mapSpec.getRecordedActivityMapDataStream();
            if (recordedActivityStream != null) {
                recordedActivityStream.syncDataWithOnlineDatabase(new BaseOndagoAPIService.ReadCallback<List<RecordedActivityMapElement>>() {
                    @Override
                    public void handleSuccess(List<RecordedActivityMapElement> recordedActivities) {
                        mapDataManager.unselectMapElements(UnsafeCastUtils.cast(recordedActivities));
                        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
                        // Detects an account switch while paused. If user A was last seen and user
                        // B is now signed in, the whole spec is reloaded. Anonymous users never
                        // trigger a reload.
                        if (user != null && !user.isAnonymous() && lastUserEmail != null && !lastUserEmail.equals(user.getEmail())) {
                            loadMapSpec();
                        }
                    }
                    @Override
                    public void handleFailure(OndagoError error) {
                    }
                });
            }
        }
        hamburgerMenuController.refreshButtonVisibility();
        view.setHamburgerTracking(gpsTracker.isRunning());
    }

    /**
     * Releases everything setup and handleMapSpecLoaded attached. Pass changingOrientation as true
     * to keep the layers on the map control, so a rotated view can reuse them.
     */
    public void unsetup(boolean changingOrientation) {
        if (mapToolController != null) {
            mapToolController.unsetup();
            mapToolController = null;
        }

        // Unregister all the layers' data source first so they do not trigger a refresh when they are removed
        if (mapSpec != null) {
            List<NewMapControlLayer<?>> layers = mapSpec.getLayers();
            if (layers != null) {
                for (NewMapControlLayer layer : layers) {
                    layer.setDataListener(null);
                }
            }
            // Cleared so that a late spec refresh does not call reloadLayers on a control that is
            // being torn down.
            mapSpec.setRefreshCallback(null);
        }

        // Remove the layers from the control
        if (!changingOrientation) {
            // The control is reset and emptied only when the screen is really closing, not on an
            // orientation change.
            view.mapControl().reset();
            view.mapControl().removeAllLayers();
        }
        // Removes the listeners that onReady added. The ready callback is cleared too, so a late
        // ready event is dropped.
        view.mapControl().removeListener(mapDataManager);
        view.mapControl().removeListener(featuresAvailabilityHandler);
        view.mapControl().setOnReadyCallback(null);

        // Unregister the detail view callbacks
        view.detailView().getController().setDetailContainerController(null);
        // With both detail hooks removed, the detail view no longer calls back into this
        // controller.
        view.detailView().getController().setDetailListener(null);

        // Unregister the action button callbacks
        view.addButton().setClickListener(null);
        view.backButton().setClickListener(null);
        view.centerOnUserLocationButton().setClickListener(null);
        view.checkInOnSocialMediaButton().setClickListener(null);
        view.emergencyButton().setClickListener(null);
        view.hamburgerMenuButton().setClickListener(null);
        view.layersButton().setClickListener(null);
        view.routingButton().setClickListener(null);
        view.searchButton().setClickListener(null);
        view.terrainReportButton().setClickListener(null);
        view.zoomInButton().setClickListener(null);
        view.zoomOutButton().setClickListener(null);
        view.bookingButton().setClickListener(null);
        view.recordActivityButton().setClickListener(null);
        // Custom action buttons are detached and hidden one by one before the view drops them all.
        if (mapSpec != null) {
            List<MapAction<?>> customActions = mapSpec.getCustomActions();
            if (customActions != null) {
                for (MapAction<?> customAction : customActions) {
                    if (view.getCustomActionButton(customAction) != null) {
                        view.getCustomActionButton(customAction).setClickListener(null);
                        view.getCustomActionButton(customAction).hide(false);
                    }
                }
                view.removeCustomActions();
            }
        }

        // Edition Panel
        view.confirmAddPointButton().setClickListener(null);
        view.confirmRemovePointButton().setClickListener(null);
        view.cancelButton().setClickListener(null);


        // The data manager is released before the spec's configurations and the spec itself are
        // unloaded.
        mapDataManager.unsetup();
        if (mapSpec != null) {
            // Mirrors the setup calls made in the loadLayers callback, one unsetup per
            // configuration.
            List<MapConfiguration> configurations = mapSpec.getConfigurations();
            if (configurations != null) {
                for (MapConfiguration c : configurations) {
                    c.unsetup();
                }
            }

            // Make sure the opening action is cancelled and stops executing
            MapAction openingAction = mapSpec.getOpeningAction();
            if (openingAction != null) {
                openingAction.stop();
            }

            // Unloads the spec and stops its refresh timer. mapSpec keeps its reference, so
            // getters still return the old spec afterwards.
            mapSpec.unload();
            mapSpec.stopRefreshTimer();
        }

        // Unregister all listeners
        ((DetailListenerImpl) detailListener).clear();
        // Clears the WeakOuter inside the detail container controller, which was detached from the
        // detail view above.
        if (detailContainerController != null) {
            ((DetailContainerControllerImpl) detailContainerController).clear();
        }
        featuresAvailabilityManager.removeListener(featuresAvailabilityHandler);
        // The tracker observer is unsubscribed, cleared and set to null. unsetup dereferences it
        // without a check.
        gpsTracker.unsubscribe(gpsTrackerObserver);
        gpsTrackerObserver.clear();
        gpsTrackerObserver = null;
        authenticationManager.removeAuthenticationListener(authenticationListener);
        ((AuthenticationListenerImpl) authenticationListener).clear();

        // UNLOADED makes the state-gated parts of pause and resume do nothing from now on.
        controllerState = NewMapController.State.UNLOADED;

        // Unregisters the five listeners that setup and loadMapSpec registered. Only the
        // visibility listener field is set to null afterwards.
        eventBus.unregister(EnableDisableFeatureEvent.class, visibilityButtonEventEventBusListener);
        eventBus.unregister(RefreshMapDataEvent.class, refreshMapDataEventBusListener);
        eventBus.unregister(UpdateMapActionIconUrlEvent.class, updateMapActionIconUrlEventBusListener);
        eventBus.unregister(LockDeviceOrientationEvent.class, lockDeviceOrientationEventBusListener);
        eventBus.unregister(UnlockDeviceOrientationEvent.class, unlockDeviceOrientationEventBusListener);
        visibilityButtonEventEventBusListener = null;
    }

    public MapDataManager getDataManager() {
        return mapDataManager;
    }

    @Override
    public MapSpec getMapSpec() {
        return mapSpec;
    }

    /**
     * May hold the publisher read from the installed bundle rather than the value passed to setup.
     */
    public String getPublisherId() {
        return publisherId;
    }

    /***************************************************************************************************************************
     * MapUI INTERFACE
     ***************************************************************************************************************************/

    @Override
    public NewMapControl mapControl() {
        return view.mapControl();
    }

    @Override
    public ButtonControl routingButton() {
        return view.routingButton();
    }

    @Override
    public ButtonControl layersButton() {
        return view.layersButton();
    }

    @Override
    public MapMessageView messageView() {
        return view.mapMessageView();
    }

    @Override
    public void hideHamburgerMenuPanel() {
        view.hideHamburgerMenu();
    }

    /**
     * Passes the current spec so the search panel can search its content.
     */
    @Override
    public void showSearchPanel(ActionCompletedCallback callback) {
        view.showSearchPanel(mapSpec, callback);
    }

    @Override
    public void hideSearchPanel() {view.hideSearchPanel();}

    @Override
    public void hideLayersPanel() {
        view.hideLayersPanel();
    }

    /**
     * Requires a loaded spec; it delegates to the spec's element factory.
     */
    @Override
    public MapElementFactory mapElementFactory() {
        return mapSpec.getMapElementFactory();
    }

    @Override
    public DetailController<MapElement> detailController() {
        return view.detailView().getController();
    }

    @Override
    public EditMapWorkflowController editMapWorkflowController() {
        return editMapWorkflowController;
    }

    @Override
    public void openDetailPanel() {
        view.openDetailPanel();
    }

    /**
     * The GPS recorder panel is closed first, or only minimized if it cannot close, so the detail
     * preview has room.
     */
    @Override
    public void previewDetailPanel() {
        closeGPSRecorderPanelIfPossible();
        view.previewDetailPanel();
    }

    @Override
    public void hideDetailPanel(boolean forceClose) {
        // The forceClose flag is forwarded as the view's animated argument.
        view.closeDetailPanel(forceClose);
    }

    @Override
    public void showRoutingPanel(Route route, ActionCompletedCallback callback) {
        // Gives the routing view the map ids, the route (null for a new one), the spec's
        // third-party OSRM service URL and the data manager. The callback runs synchronously right
        // after.
        view.routingView().setup(mapBundleId, mapId, route, mapSpec.getThirdPartyOSRMServiceUrl(), mapDataManager);
        if (callback != null) {
            callback.handleCompleted();
        }
    }

    @Override
    public void hideRouteListPanel() {
        view.routingView().hideRouteList();
    }

    @Override
    public void showRecordActivityPanel(String mapBundleId, String mapId, String recordedActivityId, boolean shared, final ActionCompletedCallback callback) {
        // The GPS recorder panel is minimized first so both panels are not fully open at once. The
        // listener is created with forRecordedActivity true.
        view.minimizeGPSRecorderPanel();

        view.openRecordActivityPanel(
                mapBundleId,
                mapId,
                recordedActivityId,
                shared,
                new DefaultRecordActivityListener(view, true),
                callback);
    }

    @Override
    public boolean hideRecordActivityPanel() {
        // Returns false when the record activity panel refuses to close.
        return closeRecordActivityPanelIfPossible();
    }

    @Override
    public void showGPSRecorderPanel(String mapBundleId, String mapId, final ActionCompletedCallback callback) {
        // Hide the record button while the recorder panel is open
        view.recordActivityButton().hide(false);

        // A fresh DefaultRecordActivityListener in recorder mode (forRecordedActivity false) is
        // created for each opening.
        view.openGPSRecorderPanel(
                mapBundleId,
                mapId,
                new DefaultRecordActivityListener(view, false),
                callback);
    }

    @Override
    public void hideGPSRecorderPanel() {
        closeGPSRecorderPanelIfPossible();
    }

    /**
     * Builds the folder HTML content is resolved against: the bundle installation path plus a
     * detail folder. For a selected map object whose first HtmlTab with a resource points to
     * "assets/details/42/page.html", the result is the bundle path plus "assets/details/42/".
     * Without such a tab it is "/assets/details/<element id>/". With nothing selected it is the
     * bundle path alone, and with no bundle it is null.
     */
    @Override
    public String getBasePathForHTMLContent() {
        if (mapBundleId != null) {
            String basePath = fileManager.getMapBundleInstallationPath(mapBundleId);

            MapElement mapElement = mapDataManager.getCurrentlySelectedMapElement();
            if (mapElement != null) {
                String detailPath = "/assets/details/"+mapElement.getId()+"/";
                if (mapElement instanceof MapObjectMapElement) {
                    MapObject mapObject = ((MapObjectMapElement)mapElement).getMapObject();
                    List<Tab> tabs = mapObject.getTabs();
                    if (tabs != null && tabs.size() > 0) {
                        for (Tab tab : tabs) {
                            if (tab instanceof HtmlTab) {
                                ExternalResource resource = ((HtmlTab) tab).getResource();
                                if (resource != null) {
                                    String filename = resource.getValue().getDefaultValue();
                                    // Keeps everything up to and including the last slash. A file
                                    // name with no slash gives -1 + 1 = 0, so the detail path
                                    // becomes empty.
                                    detailPath = filename.substring(0, filename.lastIndexOf("/")+1);
                                    break;
                                }
                            }
                        }
                    }
                }
                return basePath + detailPath;
            } else {
                return basePath;
            }
        }
        return null;
    }

    @Override
    public void showHTMLPanel(String htmlContent, boolean isModal, ActionCompletedCallback callback) {
        view.showHTMLPanel(htmlContent, isModal, callback);
    }

    @Override
    public void hideHTMLPanel() {
        view.hideHTMLPanel();
    }

    @Override
    public void showDynamicViewPanel(DynamicViewTab tab, ActionCompletedCallback callback) {
        view.showDynamicViewPanel(tab, callback);
    }

    @Override
    public void hideDynamicViewPanel() {
        view.hideDynamicViewPanel();
    }

    @Override
    public void showMapTilesetListPanel() {
        view.showMapTilesetListPanel();
    }

    @Override
    public void hideMapTilesetListPanel() {
        view.hideMapTilesetListPanel();
    }


    /**
     * Shows an OK alert with an optional do-not-show-again button. The button is labeled with the
     * formatted duration, and a duration of zero or less removes the button.
     */
    @Override
    public void showOKWithDoNotShowAgainAlert(String title, String message, long millisecondsToDoNotShowAgain, AlertWithButtonsControl.OnCloseListener closeListener) {
        view.okAlert().setOnCloseListener(closeListener);

        String duration = resourceManager.formatMillisecondsToDuration(millisecondsToDoNotShowAgain, false, false);
        String doNotShowButtonTag = resourceManager.getFormattedString(NewMapResources.DO_NOT_SHOW_FOR_THE_NEXT_X_BUTTON, new Object[]{duration});
        view.okAlert().show(title, message, resourceManager.getString(NewMapResources.OK_BUTTON), millisecondsToDoNotShowAgain <= 0 ? null : doNotShowButtonTag, null);
    }

    public void centerMapOnMapElement(MapElement mapElement, boolean select, boolean withEdition, boolean showDetail) {
        // Uses the spec's base OSM zoom, and tells the data manager whether the element belongs to
        // a tileset by checking for an associated tileset id.
        mapDataManager.centerMapOnMapElement(mapElement, mapSpec.getBaseOSMZoom(), select, withEdition, mapElement.getAssociatedTilesetId() != null, showDetail);
    }

    public void centerMapOnSearchableObject(SearchableObject searchableObject, boolean select, boolean withEdition) {
        // Centering only happens if the record activity panel can be closed; otherwise a short
        // toast asks the user to close the current selection.
        if (closeRecordActivityPanelIfPossible()) {
            mapDataManager.centerOnSearchableObject(searchableObject, mapSpec.getBaseOSMZoom(), select, withEdition);
        } else {
            alertManager.showToastAlert(NewMapResources.CLOSE_CURRENT_SELECTION, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
        }
    }

    /**
     * Counterpart of handleDisappearingFromScreen. It may prompt for an app review, restarts the
     * beacon only when it is activated and a stream exists, and resumes the spec's geofence and
     * data stream refreshes.
     */
    public void handleAppearingOnScreen() {
        userAppReviewManager.checkForReview(false);
        if (appConfig.isGpsBeaconActivated()) {
            if (evoualaGPSBeaconOutputStream != null) {
                gpsBeacon.start(evoualaGPSBeaconOutputStream);
            }
        }
        if (mapSpec != null) {
            mapSpec.resumeGeofenceRefresh();
            mapSpec.resumeMapDataStreamRefresh();
        }
    }

    public void handleDisappearingFromScreen() {
        if (appConfig.isGpsBeaconActivated()) {
            if (evoualaGPSBeaconOutputStream != null) {
                gpsBeacon.stop(evoualaGPSBeaconOutputStream);
            }
        }
        if (mapSpec != null) {
            mapSpec.pauseGeofenceRefresh();
            mapSpec.pauseMapDataStreamRefresh();
        }
    }


    @Override
    public boolean isDeviceInLandscapeMode() {
        return view.isDeviceInLandscapeMode();
    }

    public void handleScreenOrientationChanged(boolean landscapeOrientation) {
        // Only prompts for a subscription when landscape is not available. It does not change the
        // layout itself.
        if (landscapeOrientation && !featuresAvailabilityManager.isLandscapeModeAvailable()) {
            // Landscape mode is not available, offer to subscribe
            showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_USE_LANDSCAPE));
        }
    }

    public boolean isLandscapeOrientationAllowed() {
        return featuresAvailabilityManager.isLandscapeModeAvailable();
    }

    public boolean isSkipAskQuitMap() {
        return appConfig.isSkipAskQuitMap();
    }

    public void adjustLayoutForDriveModeIfNecessary(boolean landscapeOrientation) {
        // In drive mode the drive camera is toggled before the drive-mode layout is applied for
        // the new orientation.
        if (isDriveModeActivated) {
            mapControl().toggleDriveModeCamera();
            view.layoutDriveModeForOrientation(landscapeOrientation);
        } else {
            view.layoutForOrientation(landscapeOrientation);
        }
    }


    @Override
    public ButtonControl centerOnUserLocation() {
        return view.centerOnUserLocationButton();
    }

    @Override
    public ButtonControl driveModeButton() {
        return view.driveModeButton();
    }

    @Override
    public boolean areSidePanelsClosed() {
        return view.areSidePanelsClosed();
    }

    @Override
    public boolean isWithinMapBounds(Location location) {
        // A null location or a missing spec gives false. A spec without both corners is treated as
        // unbounded, so every location is inside. isLocationWithinMapBounds below uses the
        // projection instead.
        if (location != null && mapSpec != null) {
            Location topLeftCorner = mapSpec.getTopLeftCorner();
            Location bottomRightCorner = mapSpec.getBottomRightCorner();
            if (topLeftCorner != null && bottomRightCorner != null) {
                return GPSUtils.isWithinBounds(location, topLeftCorner, bottomRightCorner);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void centerOnUserLocationMovedMap(boolean gpsRecorderActive) {
        // Runs when the user moves the map while following. An active recorder stops following
        // completely and resets the state to inactive. Otherwise following restarts without
        // heading and the button shows the none image, while stateFollowUserLocation keeps its
        // value.
        if (stateFollowUserLocation != CENTER_ON_USER_INACTIVE) {
            if(gpsRecorderActive) {
                mapControl().stopFollowUserLocation();
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationNone());
                stateFollowUserLocation = CENTER_ON_USER_INACTIVE;
            } else {
                mapControl().toggleFollowUserLocation(false, getMapSpec().getBaseOSMZoom());
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationNone());
            }
        }
        // In drive mode the center button's UI is set active only when the recorder is not
        // running.
        if (isDriveModeActivated) {
            view.centerOnUserLocationDriveModeButtonAdjustUI(!gpsRecorderActive);
        }
    }

    @Override
    public boolean isCurrentlyEditingShape() {
        // editMapWorkflowController exists only after handleMapSpecLoaded, so these editing
        // queries need a loaded spec.
        return editMapWorkflowController.isCurrentlyEditing();
    }

    @Override
    public boolean isCurrentlyEditingAnnotation() {
        return editMapWorkflowController.isCurrentlyEditingAnnotation();
    }

    @Override
    public MapMessageOrganizer getMessageOrganizer() {
        return messageOrganizer;
    }

    @Override
    public ProjectionProxy getProjectionProxy() {
        return mapSpec.getProjectionProxy();
    }

    @Override
    public Location getSelectionIndicatorLocation() {
        return view.mapControl().getSelectorIndicatorLocation();
    }

    /**
     * Reloads the spec with the same loader and ids, replaces mapSpec, rebuilds the layers and
     * sets up the new configurations again. Unlike loadMapSpec, it leaves the loading UI, the
     * buttons and the map-control callbacks alone.
     */
    @Override
    public void refreshMapTileset() {
        // Reload the whole map spec
        mapSpecLoader.loadMapSpec(publisherId, mapBundleId, mapId, new MapSpecLoader.MapSpecLoaderCallback() {
            @Override
            public void handleSuccess(MapSpec spec) {
                NewMapController.this.mapSpec = spec;

                loadLayers(mapControl(), () -> {
                    List<MapConfiguration> configurations = mapSpec.getConfigurations();
                    if (configurations != null) {
                        for (MapConfiguration c : configurations) {
                            c.setup();
                        }
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError error) {
            }
        });
    }

    @Override
    public void setMapUserInterfaceListener(MapInteractionListener listener) {

    }

    @Override
    public boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo) {
        // Links are refused while VANILLA. A link is claimed when it names the same bundle and
        // map, or this controller's Evouala application id. It is processed now only when a spec
        // exists and the controller is not paused; otherwise it is stored in deepLinkToProcess.
        if (deepLinkInfo != null && !controllerState.equals(NewMapController.State.VANILLA)) {
            if (ObjectUtils.areValuesEqual(deepLinkInfo.getMapBundleId(), mapBundleId) && ObjectUtils.areValuesEqual(deepLinkInfo.getMapId(), mapId)) {
                if (mapSpec != null && !controllerState.equals(NewMapController.State.PAUSED)) {
                    processDeepLink(deepLinkInfo);
                } else {
                    deepLinkToProcess = deepLinkInfo;
                }
                return true;
            }
            // This branch needs a non-null application id, so bundle-based maps are matched only
            // by the check above.
            if (evoualaApplicationId != null && ObjectUtils.areValuesEqual(deepLinkInfo.getApplicationId(), evoualaApplicationId)) {
                if (mapSpec != null && !controllerState.equals(NewMapController.State.PAUSED)) {
                    processDeepLink(deepLinkInfo);
                } else {
                    deepLinkToProcess = deepLinkInfo;
                }
                return true;
            }
        }
        return false;
    }

    /***************************************************************************************************************************
     * PRIVATE METHODS
     ***************************************************************************************************************************/

    private void setupIntegrations() {
        // Each spec load asks for the Evouala integration again and may replace the beacon stream.
        // A beacon URL takes precedence over a datasource id. Without either, the previous stream,
        // if any, is kept.
        integrationService.loadEvoualaIntegration(new IntegrationService.LoadCallback() {
            @Override
            public void handleSuccess(Integration integration) {
                if (integration != null && integration.isGpsBeaconEnabled()) {
                    if (integration.getGpsBeaconUrl() != null) {
                        evoualaGPSBeaconOutputStream = new UrlEncodedGPSBeaconOutputStream(networkManager, offlineDataStorage, integration);
                    } else if (integration.getGpsBeaconDatasourceId() != null) {
                        evoualaGPSBeaconOutputStream = new EvoualaDatasourceGPSBeaconOutputStream(evoualaRestAPIService, asyncManager, integration);
                    }
                }
                // The beacon starts only when the app enables it and a stream was built. Load
                // failures are ignored.
                if (appConfig.isGpsBeaconActivated()) {
                    if (evoualaGPSBeaconOutputStream != null) {
                        gpsBeacon.start(evoualaGPSBeaconOutputStream);
                    }
                }
            }
            @Override
            public void handleFailure(OndagoError error) { }
        });
    }


    public void downloadMapTileset() {
        view.hideMapTilesetListPanel();
        // Closes the tileset list before the tool controller shows the download tool for the
        // current spec.
        mapToolController.showDownloadMapTilesetTool(mapSpec);
    }

    /**
     * Installs a freshly loaded spec. It wires the spec to the data manager, builds the edit
     * workflow, wires the buttons and registers the map-control lifecycle callbacks that add
     * layers once the control is ready. It then reveals the map, sets up the banners and logs the
     * opening. It returns early if the view has gone away.
     */
    private void handleMapSpecLoaded(MapSpec spec, String deepLink) {
        if (view == null) {
            return;
        }

        mapSpec = spec;
        // The data manager becomes the spec's delegate before any refresh callback or layer is set
        // up.
        mapSpec.setDelegate(mapDataManager);

        mapSpec.setRefreshCallback(new MapSpec.MapSpecRefreshCallback() {
            @Override
            public void handleSuccess(boolean hasNewContent, long newVersion) {
                // A successful background refresh rebuilds data streams and layers with
                // reloadLayers, whether or not there is new content. Refresh failures are ignored.
                reloadLayers(mapControl());
            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        });

        hamburgerMenuController.setOfflineMapsAvailable(spec.isDownloadOfflineMapsAllowed());

        // A new edit workflow controller is built for each loaded spec, since it holds the spec.
        editMapWorkflowController = new EditMapWorkflowController(
                view,
                resourceManager,
                alertManager,
                appConfig,
                mapDataManager,
                gpsManager,
                authenticationManager,
                spec);
        editMapWorkflowController.setup();

        mapDataManager.setDismissedStatusMessageDelayBeforeReshowing(spec.getMapObjectStatusWarningDelayBeforeReshowing());
        mapDataManager.setDismissedTilesetMessageDelayBeforeReshowing(spec.getTilesetDownloadDelayBeforeReshowing());
        mapDataManager.setTemporaryShapeDataStream(spec.getTemporaryShapeDataStream());
        mapDataManager.setTemporaryAnnotationDataStream(spec.getTemporaryAnnotationDataStream());
        mapDataManager.setMapEventDataStream(spec.getMapEventDataStream());

        // Now that mapSpec is set, the spec-dependent buttons (check-in, layers, add, zoom) get
        // their real visibility.
        setupButtons();

        // Register the map control callback
        mapControl().setOnReadyCallback(new NewMapControl.NewMapControlReadyCallback() {
            // Existing layers are only re-registered when the spec declares a style list, even an
            // empty one.
            @Override
            public void onReadyForRegisteringStyles() {

                List<NewMapControlStyle> styles = mapSpec.getStyles();
                if (styles != null) {
                    mapControl().registerAlreadyExistingLayers();
                }
            }

            @Override
            public void onReady() {
                // Prepares the control in order: reset, start the map loader, set the projection,
                // listeners, scroll and zoom bounds, and user location visibility. Layers are
                // loaded afterwards.
                mapControl().reset();
                view.mapControl().startupMapLoaderFromKMM();
                mapControl().setProjectionProxy(spec.getProjectionProxy());
                mapControl().addListener(mapDataManager);
                mapControl().addListener(featuresAvailabilityHandler);
                ProjectionProxy proj = getProjectionProxy();
                // The scroll bounds come from the projection's world corners. getProjectionProxy
                // reads the mapSpec field, which is the spec installed above.
                mapControl().setWorldScrollBounds(proj.getMapTopLeftCornerWorldLocation(), proj.getMapBottomRightCornerWorldLocation());
                mapControl().setOSMZoomBounds(spec.getMinOSMZoom(), spec.getMaxOSMZoom());
                mapControl().setUserLocationVisible(featuresAvailabilityManager.isUserLocationVisible());

                // Everything below waits until every layer, including the ones that follow the map
                // engine layers, has been added.
                loadLayers(mapControl(), () -> {
                    List<MapConfiguration> configurations = mapSpec.getConfigurations();
                    if (configurations != null) {
                        for (MapConfiguration c : configurations) {
                            c.setup();
                        }
                    }

                    // Center the map on the center or the user location
                    if (deepLink != null) {
                        // Parse the deep link and load the map info accordingly
                        DeepLinkInfo info = DeepLinkingParser.parse(deepLink, appConfig.getSupportedDeepLinkPrefixes(), appConfig.getDeepLinkingTransformer(), appConfig.getBaseAppDomain(), proj4);
                        processDeepLink(info);
                    } else if (deepLinkToProcess != null) {
                        // The stored link is replayed only when no link string was passed to
                        // handleMapSpecLoaded.
                        processDeepLink(deepLinkToProcess);
                        deepLinkToProcess = null;
                    } else {
                        // If the user location is available and within the bounds of the map, center the map on that location
                        if (!centerMapOnUserLocation()) {
                            mapControl().centerOnLocation(spec.getInitialCenterLocation(), (float) spec.getInitialOSMZoom(), false, null);
                        }
                    }

                    // Execute the opening action
                    if (spec.getOpeningAction() != null) {
                        ((MapAction)UnsafeCastUtils.cast(spec.getOpeningAction())).execute(NewMapController.this, null, new MapAction.MapActionCallback<Object>() {
                            // Success, dismissal and failure of the opening action all lead to
                            // finalSetupAfterMapOpens, so custom actions and startup alerts wait
                            // for the opening action to settle.
                            @Override
                            public void handleSuccess(Object result) {
                                finalSetupAfterMapOpens();
                            }

                            @Override
                            public void handleDismissed() {
                                finalSetupAfterMapOpens();
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                finalSetupAfterMapOpens();
                            }
                        });
                    }
                    else {
                        finalSetupAfterMapOpens();
                    }

                    // The credits document name is resolved through the resource manager. A null
                    // result hides the credits control.
                    String credits = resourceManager.getString(spec.getCreditsDocumentFileName());
                    if (credits != null) {
                        view.creditsWebControl().setTarget(WebControl.Target.InternalBrowser);
                        view.creditsWebControl().show(false);
                        view.creditsWebControl().setUrl(credits, false);
                    } else {
                        view.creditsWebControl().hide(false);
                    }
                    // Compass and scale are shown only on an OSM base map. Rotation follows the
                    // app configuration.
                    boolean isOSMBaseMap = spec.isOSMBaseMap();
                    view.mapControl().setCompassVisible(isOSMBaseMap);
                    view.mapControl().setScaleVisible(isOSMBaseMap);
                    view.mapControl().setAllowMapRotation(appConfig.isMapRotationActivated());
                    // The recorder is queried only after hasPendingState settles. If it is
                    // recording or paused, the recorder panel reopens so an ongoing recording
                    // stays visible.
                    gpsRecorder.hasPendingState().then((hasPendingState) -> {
                        // Open the recording activity panel if required
                        gpsRecorder.isRecordingOrPaused().then((isRecordingOrPaused) -> {
                            if (isRecordingOrPaused) {
                                showGPSRecorderPanel(mapBundleId, mapId, null);
                            }
                        });
                    });
                    view.loadMapState();
                });
            }
            @Override
            public void onStyleFullyloaded() {
                // Saved state and the initial layer visibility are applied only on the first full
                // style load. Later loads only re-register styles.
                if (firstLoad) {
                    spec.applySavedState();
                    mapDataManager.setLayersInitialVisibility(spec.getMapLayers());
                    firstLoad = false;
                }
                List<NewMapControlStyle> styles = mapSpec.getStyles();
                if (styles != null) {
                    for (NewMapControlStyle style : styles) {
                        // Only styles marked registerable are registered with the control.
                        if (style.isRegisterable()) {
                            mapControl().registerStyle(style, null);
                        }
                    }
                }
            }
        });
        // Detail callbacks are attached before the map is revealed, so a selection can open the
        // detail panel right away.
        setupDetailController();
        view.mapControl().show(true);
        view.loadingIndicator().hide(true);
        view.loadingMessageLabel().hide(true);

        // Following starts without heading when the user is inside the map.
        // stateFollowUserLocation is not changed, so the center button still starts its cycle from
        // inactive.
        if (isLocationWithinMapBounds(view.mapControl().getUserCurrentLocation())) {
            view.mapControl().toggleFollowUserLocation(false, mapSpec.getBaseOSMZoom());
        }

        if (spec.getBannerGroup() != null) {
            // The carousel and its four filters (location, date, access code, premium) are created
            // once and reused across spec reloads.
            if (bannerCarouselControl == null) {
                bannerCarouselControl = new BannerCarouselControl(view.bannerCarouselView(), navigationManager, networkManager, settingsManager, environment, featuresAvailabilityManager, assetManager);
                bannerCarouselControl.addBannerFilter(new BannerCarouselLocationFilter(gpsManager), false);
                bannerCarouselControl.addBannerFilter(new BannerCarouselDateFilter(), false);
                bannerCarouselControl.addBannerFilter(new BannerCarouselAccessCodeFilter(accessCodeManager), false);
                bannerCarouselControl.addBannerFilter(new BannerCarouselPremiumFilter(featuresAvailabilityManager), false);
            }
            // The view shows or hides the carousel only after clean-up reports whether any banner
            // is left to display.
            bannerCarouselControl.setBannerGroup(spec.getBannerGroup(), true, new BannerCarouselControl.CleanUpCompletedCallback() {
                @Override
                public void handleCleanUpCompleted() {
                    if (bannerCarouselControl.hasBannersToDisplay()) {
                        view.showBannerCarousel();
                    } else {
                        view.hideBannerCarousel();
                    }
                }
            });
            // The delegate only logs analytics for touched and displayed banners. Null banners and
            // empty carousels are ignored.
            bannerCarouselControl.setDelegate(new BannerCarouselControlDelegate() {
                @Override
                public void handleBannerTouched(Banner banner) {
                    if (banner != null) {
                        analyticsManager.logMapBanner("bannerTouched", mapBundleId, mapId, banner.getId());
                    }
                }

                @Override
                public void handleEmptyCarousel(BannerCarouselControl carouselControl) {
                }

                @Override
                public void handleBannerDisplayed(Banner banner) {
                    if (banner != null) {
                        analyticsManager.logMapBanner("bannerAppeared", mapBundleId, mapId, banner.getId());
                    }
                }
            });
        } else {
            view.hideBannerCarousel();
        }

        // The application id and the context's server name are passed as strings, or null when
        // absent.
        analyticsManager.logMapIsOpened(mapBundleId, mapId, publisherId, spec.getMapName(), evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null);
        analyticsManager.logAbsoluteMapBundle("opened", mapBundleId, null);
    }

    /**
     * Chains the post-opening steps so that alerts do not overlap. Custom action buttons and
     * opening notifications come first, then the telemetry opt-in, then the unsupported OS alert,
     * then the disclaimer. Every branch ends in showUnsupportedOSAlert.
     */
    private void finalSetupAfterMapOpens() {

        // Setup custom actions
        setupCustomActions();

        // Show opening notifications
        showMapOpeningNotifications(mapSpec.getOpeningNotifications());

        // Telemetry opt-in
        if (appConfig.isTelemetryAvailable() && !appStateManager.isTelemetryOptInAlertShown()) {
            // Accepting or refusing stores the choice and marks the alert as shown. The neutral
            // button only logs, so the opt-in is offered again on the next opening.
            alertManager.showAlertWithButtons(NewMapResources.TELEMETRY_OPT_IN_TITLE, NewMapResources.TELEMETRY_OPT_IN_MESSAGE, NewMapResources.ACCEPT_BUTTON, null, NewMapResources.REFUSE_BUTTON, new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    settingsManager.setAllowTelemetryGathering(true);
                    appStateManager.setTelemetryOptInAlertShown(true);
                    analyticsManager.logTelemetry("optAccepted");
                    showUnsupportedOSAlert();
                }

                @Override
                public void onCloseWithNeutralActionButton() {
                    analyticsManager.logTelemetry("optMoreInfo");
                    showUnsupportedOSAlert();
                }

                @Override
                public void onCloseWithCancelButton() {
                    settingsManager.setAllowTelemetryGathering(false);
                    appStateManager.setTelemetryOptInAlertShown(true);
                    analyticsManager.logTelemetry("optRefused");
                    showUnsupportedOSAlert();
                }
            });
        } else {
            showUnsupportedOSAlert();
        }
    }

    private void showUnsupportedOSAlert() {
        // The alert shows at most once, because closing it sets the flag. Either way the chain
        // ends with the disclaimer.
        if (!this.environment.isOperatingSystemVersionSupported() && !appStateManager.isUnsupportedOSVersionAlertShown()) {
            TextResource message;
            // iOS gets its own message; any other operating system gets the Android one.
            if (Environment.OperatingSystem.IOS.equals(this.environment.operatingSystem())) {
                message = NewMapResources.UNSUPPORTED_IOS_VERSION_MESSAGE;
            } else {
                message = NewMapResources.UNSUPPORTED_ANDROID_VERSION_MESSAGE;
            }
            alertManager.showAlertWithOKButton(NewMapResources.UNSUPPORTED_OS_VERSION_TITLE, message, new AlertWithOkButtonControl.OnCloseListener() {
                @Override
                public void handleClose() {
                    appStateManager.setUnsupportedOSVersionAlertShown(true);
                    navigateToDisclaimerIfNecessary();
                }
            });
        } else {
            navigateToDisclaimerIfNecessary();
        }
    }

    /**
     * Only actions with an icon get a button. For each created button, the click listener that
     * executes the action is installed before the action is initialized with it.
     */
    private void setupCustomActions() {
        if (mapSpec.getCustomActions() != null) {
            for (final MapAction<?> customAction : mapSpec.getCustomActions()) {
                if (customAction.getIcon() != null) {
                    view.addCustomAction(customAction, new ActionIconLoadedCallback() {
                        @Override
                        public void handleCompleted(ButtonControl buttonControl) {
                            if (buttonControl != null) {
                                buttonControl.setClickListener(new ButtonControl.OnClickListener() {
                                    @Override
                                    public void onClick(ButtonControl button) {
                                        customAction.execute(NewMapController.this, button, null);
                                    }
                                });
                                customAction.initialize(NewMapController.this, buttonControl, null);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the emergency and terrain report flags from the installed bundle, both false when
     * there is none. The listener turns visibility reports into hamburger entries and map buttons.
     */
    private void setupMapActionController() {
        MapBundle mapBundle = loadMapBundle(mapBundleId);
        boolean emergencyActionEnabled = mapBundle != null && mapBundle.isEmergencyActionAvailable();
        boolean terrainReportEnabled = mapBundle != null && mapBundle.isTerrainReportActionAvailable();
        mapActionController.setup(emergencyActionEnabled, terrainReportEnabled, evoualaApplicationId, publisherId, mapBundleId, mapId, new MapActionController.MapActionControllerListener() {
            @Override
            public void handleMapActionCompleted(String mapActionId) {
            }

            @Override
            public void handleMapActionFailed(String mapActionId, OndagoError error) {
            }

            @Override
            public void handleMapActionVisibilityChanged(String mapActionId, boolean visiblePanel, boolean visibleButton) {
                // Recorded before the switch, so canAddData below and later setupButtons calls see
                // the latest value.
                mapActionsVisiblity.put(mapActionId, visibleButton);

                // visiblePanel drives the hamburger menu entries, and visibleButton drives the map
                // button. "addMapObject" has no menu entry, and its button waits for a loaded
                // spec (canAddData).
                switch (mapActionId) {
                    case "emergency":
                        if (view!=null && view.emergencyButton() != null) {
                            if (visiblePanel) {
                                hamburgerMenuController.showEmergency();
                            } else {
                                hamburgerMenuController.hideEmergency();
                            }
                            if (visibleButton) {
                                view.emergencyButton().show(false);
                            } else {
                                view.emergencyButton().hide(false);
                            }
                        }
                        break;
                    case "terrainReport":
                        if (view!=null && view.terrainReportButton() != null) {
                            if (visiblePanel) {
                                hamburgerMenuController.showTerrainReport();
                            } else {
                                hamburgerMenuController.hideTerrainReport();
                            }
                            if (visibleButton) {
                                view.terrainReportButton().show(false);
                            } else {
                                view.terrainReportButton().hide(false);
                            }
                        }
                        break;
                    // The reported flags are not used directly. The button follows canAddData,
                    // which reads the entry stored above. For example, a visibleButton of false
                    // makes canAddData false, so the button hides even when the spec allows
                    // adding.
                    case "addMapObject":
                        if (view!=null && view.addButton() != null) {
                            if (mapSpec != null && canAddData()) {
                                view.addButton().show(false);
                            } else {
                                view.addButton().hide(false);
                            }
                        }
                        break;
                }
            }

            @Override
            public void handleMapActionEnabledChanged(String mapActionId, boolean enabled) {
            }
        });
    }

    private void navigateToDisclaimerIfNecessary() {
        // Only specs with a disclaimer navigate. The navigation manager decides whether it still
        // needs showing.
        if (mapSpec.getDisclaimer() != null) {
            navigationManager.navigateToDisclaimerIfNecessary(mapBundleId, mapSpec.getDisclaimer());
        }
    }

    /**
     * Hides every action button while loading. The back and hamburger buttons are left as they
     * are.
     */
    private void hideButtons() {
        view.addButton().hide(false);
        view.centerOnUserLocationButton().hide(false);
        view.checkInOnSocialMediaButton().hide(false);
        view.emergencyButton().hide(false);
        view.layersButton().hide(false);
        view.routingButton().hide(false);
        view.searchButton().hide(false);
        view.terrainReportButton().hide(false);
        view.zoomInButton().hide(false);
        view.zoomOutButton().hide(false);
        view.recordActivityButton().hide(false);
        view.bookingButton().hide(false);
        view.driveModeButton().hide(false);
        view.centerOnUserLocationDriveModeButton().hide(false);
    }

    /**
     * Drive mode keeps only the zoom buttons and the drive-mode center button, and hides custom
     * action buttons too. The drive mode button is untouched, so it stays available for leaving
     * drive mode.
     */
    private void setupButtonsForDriveMode() {
        view.addButton().hide(false);
        view.centerOnUserLocationButton().hide(false);
        view.checkInOnSocialMediaButton().hide(false);
        view.emergencyButton().hide(false);
        view.layersButton().hide(false);
        view.routingButton().hide(false);
        view.searchButton().hide(false);
        view.terrainReportButton().hide(false);
        view.recordActivityButton().hide(false);
        view.bookingButton().hide(false);
        view.hamburgerMenuButton().hide(false);
        view.backButton().hide(false);

        view.zoomInButton().show(false);
        view.zoomOutButton().show(false);
        view.centerOnUserLocationDriveModeButton().show(false);
        view.adjustButtonsSizeAndPositionForDriveMode(true);
        if (mapSpec != null) {
            List<MapAction<?>> customActions = mapSpec.getCustomActions();
            if (customActions != null) {
                for (MapAction<?> customAction : customActions) {
                    ButtonControl buttonControl = view.getCustomActionButton(customAction);
                    if (buttonControl != null) {
                        buttonControl.hide(false);
                    }
                }
            }
        }
    }

    /**
     * Wires every button's click listener and then derives its visibility from the app
     * configuration, the loaded spec and the recorded action visibility. It runs after a spec
     * loads, after a load failure and when drive mode ends.
     */
    private void setupButtons() {
        // The back button destroys the controller and sends the user back to the previous screen
        view.backButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                executeBack();
            }
        });

        // The back button is shown only when the app has a catalog to return to.
        if (appConfig.isCatalogAvailable()) {
            view.backButton().show(false);
        } else {
            view.backButton().hide(false);
        }

        // If there is a landing page active for the current publisher and the user is not signed in with a valid account, the hamburger menu and search buttons are not show to allow restricting access
        if (appConfig.isLandingPageActive() && !authenticationManager.isUserAuthenticated()) {
            view.hamburgerMenuButton().hide(false);
            view.searchButton().hide(false);
        } else {
            // The hamburger button opens the hamburger menu
            view.hamburgerMenuButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    executeHamburgerMenu();
                    analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapHamburgerButtonTouched");
                }
            });
            view.hamburgerMenuButton().show(false);

            // The search button opens the search bar
            view.searchButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    // Search opens only when content search is available. It closes the other side
                    // panels first; otherwise a subscription prompt appears.
                    if (featuresAvailabilityManager.isMapContentSearchable()) {
                        view.hideHamburgerMenu();
                        view.hideLayersPanel();
                        view.routingView().hideRouteList();
                        view.hideHTMLPanel();
                        view.hideDynamicViewPanel();
                        view.showSearchPanel(mapSpec, null);
                        analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapSearchButtonTouched");
                    } else {
                        showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_FOR_SEARCH_MAP_CONTENT));
                    }
                }
            });
            view.searchButton().show(false);
        }

        // The routing button allows switching to route edition
        view.routingButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // The route editor opens only if the current selection can be dropped. Otherwise a
                // toast asks the user to close it. The tap is logged in both cases.
                if (featuresAvailabilityManager.isRoutingEditionAvailable()) {
                    if (mapDataManager.unselectCurrentlySelectedMapElement()) {
                        view.hideHamburgerMenu();
                        view.hideLayersPanel();
                        view.hideSearchPanel();
                        view.hideHTMLPanel();
                        view.hideDynamicViewPanel();
                        closeGPSRecorderPanelIfPossible();
                        showRoutingPanel(null, null);
                    } else {
                        alertManager.showToastAlert(NewMapResources.CLOSE_CURRENT_SELECTION, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                    }
                    analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapRoutingButtonTouched");
                } else {
                    showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_FOR_ROUTE_EDITION));
                }
            }
        });
        if (appConfig.isRoutingActivated()) {
            view.routingButton().show(false);
        } else {
            view.routingButton().hide(false);
        }

        view.driveModeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // Drive mode needs user location to be available. The first time, an HTML tooltip
                // page for the content language is shown, for example
                // "drive_mode_tooltips/fr/index.html" for French, and drive mode starts when it is
                // closed.
                if (featuresAvailabilityManager.isUserLocationVisible()) {
                    String lang = settingsManager.getContentDisplayLanguage();
                    if (appStateManager.isDriveModeTooltipsAlreadySeen()) {
                        startDriveMode();
                    } else {
                        alertManager.showAlertWithOKButton("drive_mode_tooltips/" + lang + "/index.html", new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                startDriveMode();
                                appStateManager.setDriveModeTooltipsAlreadySeen(true);
                                view.driveModeButton().hideBadge(true);
                            }
                        });
                    }
                } else {
                    showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SWITCH_TO_DRIVE_MODE));
                }
            }
        });

        // Setting drive mode button image
        if (getMapSpec() != null) {
            driveModeButton().setImage(getMapSpec().getBitmapRepository().getOrCreateDriveModeInactive());
        }

        // The "new" badge stays on the drive mode button until the tooltips have been seen.
        if (appConfig.isDriveModeActivated()) {
            view.driveModeButton().show(false);
            if (!appStateManager.isDriveModeTooltipsAlreadySeen()) {
                view.driveModeButton().showBadge(resourceManager.getString(NewMapResources.NEW_LABEL_DRIVE_MODE), true);
            }
        } else {
            view.driveModeButton().hide(false);
        }

        view.centerOnUserLocationDriveModeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // The drive-mode center button toggles the drive camera and marks its UI active.
                mapControl().toggleDriveModeCamera();
                view.centerOnUserLocationDriveModeButtonAdjustUI(true);
            }
        });

        // The center on user location button centers the map on the user current location
        view.centerOnUserLocationButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // The location must be available as a feature, then GPS must be available and
                // allowed, then the location must be inside the map, before following toggles.
                // Otherwise permission is requested and a single location update is awaited. Only
                // the ALWAYS, WHEN_APP_IS_ACTIVE and ONCE grants lead anywhere.
                if (featuresAvailabilityManager.isUserLocationVisible()) {
                    if (gpsManager.isGPSAvailable() && gpsManager.isGPSUsageAllowed()) {
                        Location location = view.mapControl().getUserCurrentLocation();
                        if (location != null && isLocationWithinMapBounds(location)) {
                            toggleFollowUserLocation();
                        } else {
                            view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
                        }
                    } else {
                        // Ask for the GPS access permission
                        gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
                            @Override
                            public void handleDone(boolean allowed, GPSManager.GPSAccessPermission accessPermission) {
                                if (allowed) {
                                    // All fine, we can proceed
                                    if (GPSManager.GPSAccessPermission.ALWAYS.equals(accessPermission) || GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(accessPermission) || GPSManager.GPSAccessPermission.ONCE.equals(accessPermission)) {
                                        gpsManager.updateLastKnownLocation(new GPSManager.GPSManagerLocationListener() {
                                            @Override
                                            public void handleNewLocationReceived(Location location, double accuracy, double speed, boolean isFromCache) {
                                                if (location != null && isLocationWithinMapBounds(location)) {
                                                    toggleFollowUserLocation();
                                                } else {
                                                    view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
                                                }
                                            }

                                            @Override
                                            public void handleGPSAvailability(boolean locationAvailable) {

                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void handleNavigateToAppSettings() {

                            }
                        });
                    }
                    analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapCenterOnUserLocationButtonTouched");
                } else {
                    showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SEE_YOUR_LOCATION_ON_THE_MAP));
                }
            }
        });
        // The center button is always shown. Its click handler makes the availability checks.
        view.centerOnUserLocationButton().show(false);

        // The check-in on social media button opens the check-in screen if the user location is within the bounds of the map
        view.checkInOnSocialMediaButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // A null location reports that it is unavailable. A location inside the map with
                // GPS unavailable reports a stale location. A location outside the map reports
                // that it is not on the map. Only a fresh in-bounds location opens check-in.
                if (featuresAvailabilityManager.isCheckInOnSocialMediaAvailable()) {
                    Location location = view.mapControl().getUserCurrentLocation();
                    if (location == null) {
                        view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_AVAILABLE));
                    } else if (isLocationWithinMapBounds(location)) {
                        if (gpsManager.isGPSAvailable()) {
                            navigationManager.navigateToCheckInOnSocialMedia(mapBundleId, mapId, location);
                        } else {
                            view.errorAlert().show(resourceManager.getString(NewMapResources.OLD_LOCATION_ON_MAP_TITLE), resourceManager.getString(NewMapResources.OLD_LOCATION_ON_MAP));
                        }
                    } else {
                        view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
                    }
                    analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapCheckInOnSocialMediaButtonTouched");
                } else {
                    showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_FOR_CHECKIN_ON_SOCIAL_MEDIA));
                }
            }
        });
        if (mapSpec != null && mapSpec.isCheckInActionAvailable(true)) {
            view.checkInOnSocialMediaButton().show(false);
        } else {
            view.checkInOnSocialMediaButton().hide(false);
        }

        // The layers button opens the layers panel
        view.layersButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                view.hideHamburgerMenu();
                view.hideSearchPanel();
                view.hideHTMLPanel();
                view.hideDynamicViewPanel();
                view.showLayersPanel(mapSpec, null);
                analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapLayersButtonTouched");
            }
        });
        // The layers button appears only when the spec has at least one map layer.
        if (mapSpec != null && mapSpec.getMapLayers() != null && mapSpec.getMapLayers().size() > 0) {
            view.layersButton().show(false);
        } else {
            view.layersButton().hide(false);
        }

        // The report button executes the report action
        view.terrainReportButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                mapActionController.executeReportAction();
            }
        });


        // The emergency button executes the emergency action
        view.emergencyButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                mapActionController.executeEmergencyAction();
            }
        });

        // These buttons stay hidden until MapActionController has reported their visibility. After
        // the first report, the state set by that callback is left alone.
        if (!mapActionsVisiblity.containsKey("emergency")) {
            view.emergencyButton().hide(false);
        }
        if (!mapActionsVisiblity.containsKey("terrainReport")) {
            view.terrainReportButton().hide(false);
        }

        // The add button switches the user to edition
        view.addButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // When private objects can be added, anonymous users are asked to sign in and
                // signed-in users enter edition. Otherwise the EDIT_MAP permission for this
                // publisher, bundle and map decides between edition and a subscription prompt.
                if (featuresAvailabilityManager.isAddPrivateMapObjectAvailable()) {
                    AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
                    if (user == null || user.isAnonymous()) {
                        alertManager.showAlertWithButtons(null,
                                NewMapResources.YOU_MUST_BE_LOGGED_TO_ADD_POI,
                                NewMapResources.CONNECT_BUTTON_LABEL,
                                null,
                                NewMapResources.CONNECT_BUTTON_LATER_LABEL,
                                new AlertWithButtonsControl.OnCloseListener() {
                                    @Override
                                    public void onCloseWithPositiveActionButton() {
                                        navigationManager.navigateToUserAccountDetail();
                                    }
                                    @Override
                                    public void onCloseWithNeutralActionButton() {
                                    }
                                    @Override
                                    public void onCloseWithCancelButton() {
                                    }
                                });
                    } else {
                        analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "addPOIButtonTouched");
                        editMapWorkflowController.prepareEdition();
                    }
                } else {
                    securityManager.can(ArrayUtils.<Permission>newList(Permission.EDIT_MAP), SecurityContext.create().forPublisher(publisherId).forMapBundle(mapBundleId).forMap(mapId), new com.raldelio.ondagocommon.security.SecurityManager.CanCallback() {
                        @Override
                        public void handleCan(boolean can, Map<Permission, Boolean> permission) {
                            if (can) {
                                // User has permission to edit
                                editMapWorkflowController.prepareEdition();
                                analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "addPOIButtonTouched");
                            } else {
                                // User needs to upgrade to Pro
                                showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_ADD_PRIVATE_OBJECTS));
                            }
                        }
                    });
                }
            }
        });
        // The add button additionally needs a loaded spec that allows adding data and an action
        // visibility that is not false.
        if (mapSpec != null && canAddData()) {
            view.addButton().show(false);
        } else {
            view.addButton().hide(false);
        }

        view.zoomInButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                view.mapControl().zoomIn(1);
                analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapZoomInButtonTouched");
            }
        });
        view.zoomOutButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                view.mapControl().zoomOut(1);
                analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapZoomOutButtonTouched");
            }
        });

        // Zoom buttons are only ever shown here. When the spec hides them they keep the state
        // hideButtons gave them.
        if (mapSpec != null && mapSpec.areZoomControlButtonsVisible()) {
            view.zoomInButton().show(false);
            view.zoomOutButton().show(false);
        }


        view.recordActivityButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // A recording starts only when the recorder panel can close and the current
                // selection can be dropped. Otherwise a toast asks the user to close the
                // selection.
                if (featuresAvailabilityManager.isRecordActivityAvailable()) {
                    if (view.canCloseGPSRecorderPanel() && mapDataManager.unselectCurrentlySelectedMapElement()) {
                        showGPSRecorderPanel(mapBundleId, mapId, null);
                    } else {
                        alertManager.showToastAlert(NewMapResources.CLOSE_CURRENT_SELECTION, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                    }
                    analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapRecordActivityButtonTouched");
                } else {
                    showSubscribeToProAlert(resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_RECORD_ACTIVITY));
                }
            }
        });
        // With an active landing page the record button needs an authenticated user. It is hidden
        // while a GPS panel is open. When the feature is off its visibility is left as is.
        if (appConfig.isRecordActivityActivated() && (!appConfig.isLandingPageActive() || authenticationManager.isUserAuthenticated())) {
            if (!view.isGPSPanelOpen()) {
                view.recordActivityButton().show(false);
            } else {
                view.recordActivityButton().hide(false);
            }
        }
    }


    /**
     * First passes the back-button lock. If both activity panels can close, it leaves directly or
     * after a yes or no confirmation, depending on configuration. If either panel cannot close, it
     * asks the user to discard the changes, then closes both panels and leaves.
     */
    public void executeBack() {
        verifyIfBackNavigationPossible().then(isAllowed -> {
            if (isAllowed) {
                if (view.canCloseRecordActivityPanel() && view.canCloseGPSRecorderPanel()) {
                    if (appConfig.isSkipAskQuitMap()) {
                        proceedWithBack();
                    } else {
                        String title = resourceManager.getString(DetailResources.QUIT_MAP);
                        String message = null;
                        alertManager.showAlertWithYesNoButton(title, message, new AlertWithYesNoButtonControl.OnCloseListener() {
                            @Override
                            public void onYes() {
                                proceedWithBack();
                            }

                            @Override
                            public void onNo() {
                                // Do nothing
                            }
                        });
                    }
                } else {
                    String title = resourceManager.getString(DetailResources.DISCARD_EDITING_CHANGE_TITLE);
                    String message = resourceManager.getString(DetailResources.DISCARD_RECORD_CHANGE_MESSAGE);
                    alertManager.showAlertWithYesNoButton(title, message, new AlertWithYesNoButtonControl.OnCloseListener() {
                        @Override
                        public void onYes() {
                            view.closeRecordActivityPanel();
                            view.closeGPSRecorderPanel();
                            proceedWithBack();
                        }
                        @Override
                        public void onNo() {
                            // Do nothing
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves true at once when the spec has no lock or an empty one. A wrong entry chains a new
     * prompt and forwards its result. Cancelling resolves nothing, so the caller's continuation
     * never runs and the map stays open.
     */
    public Promise<Boolean> verifyIfBackNavigationPossible() {
        return new Promise<>(callback -> {
            String backButtonLock = null;
            if (mapSpec != null) {
                backButtonLock = mapSpec.getBackButtonLock();
            }
            if (backButtonLock != null && !backButtonLock.isEmpty()) {
                final String finalBackButtonLock = backButtonLock;
                alertManager.showAlertWithPasswordInput(
                        NewMapResources.BACK_BUTTON_LOCK_TITLE,
                        NewMapResources.BACK_BUTTON_LOCK_MESSAGE,
                        NewMapResources.BACK_BUTTON_LOCK_PLACE_HOLDER,
                        NewMapResources.BACK_BUTTON_LOCK_ACTION_BUTTON,
                        NewMapResources.BACK_BUTTON_LOCK_CANCEL_BUTTON,
                        new AlertWithInputControl.OnCloseListener() {
                            @Override
                            public void onClose(String input) {
                                if (ObjectUtils.areValuesEqual(finalBackButtonLock, input)) {
                                    callback.resolve(true);
                                } else {
                                    verifyIfBackNavigationPossible().then(isAllowed -> callback.resolve(isAllowed));
                                }

                            }
                            @Override
                            public void onCancel() {
                            }
                        });
            } else {
                callback.resolve(true);
            }
        });
    }

    /**
     * The shared MapContext is cleared before navigating away, so nothing else reads this map's
     * identity afterwards.
     */
    private void proceedWithBack() {
        MapContext.clearInstance();
        navigationManager.navigateBack(null);
    }

    private void setupDetailController() {
        DetailController<MapElement> detailController = view.detailView().getController();
        detailController.setDetailContainerController(detailContainerController);
        detailController.setDetailListener(detailListener);
    }

    /**
     * Check if the passed in location is within the currently loaded map bounds
     *
     * @param location location to check
     * @return true if within the bounds and false otherwise
     */
    public boolean isLocationWithinMapBounds(final Location location) {
        // Converts the location with the spec's projection and checks it against the map bounds,
        // so a spec must be loaded. A null location is always outside.
        if (location == null) {
            return false;
        }
        ProjectionProxy projectionProxy = getProjectionProxy();
        Location worldLocation = projectionProxy.toWorldLocation(location);
        return projectionProxy.isInsideMapBounds(worldLocation);
    }

    /**
     * Center the map on the device location if available and within the bounds of the currently loaded map.
     *
     * @return true if the map has been centered on the device location
     */
    private boolean centerMapOnUserLocation() {
        // Prefers the control's current user location and falls back to the GPS manager's last
        // known fix. It centers at the base OSM zoom only when that location is inside the map.
        Location deviceLocation = view.mapControl().getUserCurrentLocation();
        if (deviceLocation == null) {
            GPSLocation gpsLocation = gpsManager.getLastKnownLocation();
            if (gpsLocation != null) {
                deviceLocation = gpsLocation.getLocation();
            }
        }
        if (isLocationWithinMapBounds(deviceLocation)) {
            view.mapControl().centerOnLocation(deviceLocation, mapSpec.getBaseOSMZoom(), false, null);
            // We've centered on the device location, return true
            return true;
        }
        return false;
    }

    /**
     * Acts only on links for the same bundle and map, and returns true for them even when nothing
     * is centered. It handles, in turn: a guarded emergency or terrain report object, a plain map
     * object, an explicit location, encoded route waypoints, a recorded or shared activity, and a
     * route id. When nothing sets centered and there is no route id, it falls back to centering on
     * the user or the spec's initial center.
     */
    private boolean processDeepLink(DeepLinkInfo deepLinkInfo) {
        if (deepLinkInfo == null) {
            return false;
        }

        if (ObjectUtils.areValuesEqual(deepLinkInfo.getMapBundleId(), mapBundleId) && ObjectUtils.areValuesEqual(deepLinkInfo.getMapId(), mapId)) {
            boolean centered = false;

            String mapObjectId = deepLinkInfo.getMapObjectId();

            String poiType = deepLinkInfo.getPoiType();
            // The emergency and terrain report branches check permissions asynchronously and leave
            // centered false, so the fallback centering below is still scheduled.
            if (poiType != null && MapObject.POIType.fromString(poiType).equals(MapObject.POIType.EMERGENCY)) {
                // Anonymous users are offered a sign-in instead of the permission check.
                if (authenticationManager.isUserAuthenticated()) {
                    securityManager.can(ArrayUtils.newList(Permission.SEE_EMERGENCY_REPORT), SecurityContext.create().forPublisher(deepLinkInfo.getPublisherId()).forMapBundle(deepLinkInfo.getMapBundleId()).forMap(deepLinkInfo.getMapId()), new com.raldelio.ondagocommon.security.SecurityManager.CanCallback() {
                        @Override
                        public void handleCan(boolean can, Map<Permission, Boolean> permissions) {
                            if (can) {
                                analyticsManager.logMapObject("mapObjectSelectedFromDeepLink", mapBundleId, mapId, mapObjectId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, MapObject.POIType.EMERGENCY.toString());
                                mapDataManager.centerMapOnMapElement(mapObjectId, mapSpec.getBaseOSMZoom(), true, deepLinkInfo.isForEdition(), false, true);
                            } else {
                                alertManager.showAlertWithOKButton(SecurityResources.MISSING_PERMISSIONS, SecurityResources.CHECK_PERMISSIONS_ACCOUNT_FOR_EMERGENCY, null);
                            }
                        }
                    });
                } else {
                    alertManager.showAlertWithButtons(SecurityResources.MISSING_PERMISSIONS,
                            SecurityResources.CHECK_ACCOUNT_FOR_EMERGENCY,
                            NewMapResources.CONNECT_BUTTON_LABEL,
                            null,
                            NewMapResources.CONNECT_BUTTON_LATER_LABEL,
                            new AlertWithButtonsControl.OnCloseListener() {
                                @Override
                                public void onCloseWithPositiveActionButton() {
                                    navigationManager.navigateToUserAccountDetail();
                                }
                                @Override
                                public void onCloseWithCancelButton() {
                                }
                                @Override
                                public void onCloseWithNeutralActionButton() {
                                }
                            });
                }
            }
            else if (poiType != null && MapObject.POIType.fromString(poiType).equals(MapObject.POIType.TERRAIN_REPORT)) {
                if (authenticationManager.isUserAuthenticated()) {
                    securityManager.can(ArrayUtils.newList(Permission.SEE_TERRAIN_REPORT), SecurityContext.create().forPublisher(deepLinkInfo.getPublisherId()).forMapBundle(deepLinkInfo.getMapBundleId()).forMap(deepLinkInfo.getMapId()), new com.raldelio.ondagocommon.security.SecurityManager.CanCallback() {
                        @Override
                        public void handleCan(boolean can, Map<Permission, Boolean> permissions) {
                            if (can) {
                                analyticsManager.logMapObject("mapObjectSelectedFromDeepLink", mapBundleId, mapId, mapObjectId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, MapObject.POIType.TERRAIN_REPORT.toString());
                                mapDataManager.centerMapOnMapElement(mapObjectId, mapSpec.getBaseOSMZoom(), true, deepLinkInfo.isForEdition(), false, true);
                            } else {
                                alertManager.showAlertWithOKButton(SecurityResources.MISSING_PERMISSIONS, SecurityResources.CHECK_PERMISSIONS_ACCOUNT_FOR_TERRAIN_REPORT, null);
                            }
                        }
                    });
                } else {
                    alertManager.showAlertWithButtons(SecurityResources.MISSING_PERMISSIONS,
                            SecurityResources.CHECK_ACCOUNT_FOR_TERRAIN_REPORT,
                            NewMapResources.CONNECT_BUTTON_LABEL,
                            null,
                            NewMapResources.CONNECT_BUTTON_LATER_LABEL,
                            new AlertWithButtonsControl.OnCloseListener() {
                                @Override
                                public void onCloseWithPositiveActionButton() {
                                    navigationManager.navigateToUserAccountDetail();
                                }
                                @Override
                                public void onCloseWithCancelButton() {
                                }
                                @Override
                                public void onCloseWithNeutralActionButton(){
                                }
                            });
                }
            }
            else if (mapObjectId != null) {
                mapDataManager.centerMapOnMapElement(mapObjectId, mapSpec.getBaseOSMZoom(), true, deepLinkInfo.isForEdition(), false, true);
                centered = true;
            }
            // An explicit location becomes a temporary point geometry with a non-scalable orange
            // map-object icon, centered at the base OSM zoom.
            Location location = deepLinkInfo.getLocation();
            if (location != null) {
                GenericNewMapControlStyle style = new GenericNewMapControlStyle();
                style.setIcon(bitmapFactory.createMapIconForMapObject(GenericBitmapFactory.DrawableColor.ORANGE));

                style.setScalable(false);
                mapDataManager.centerOnNewGeometry(MapObject.GeometryType.POINT, ArrayUtils.<Location>newList(location), style, mapSpec.getBaseOSMZoom(), true, true, true);
                centered = true;
            }
            final String encodedRouteWaypoints = deepLinkInfo.getEncodedRouteWaypoints();
            if (encodedRouteWaypoints != null) {
                // The waypoints are decoded into a new route for this map. The routing panel is
                // opened through the main thread.
                List<Waypoint> waypoints = RouteEncoder.decodeWaypoints(encodedRouteWaypoints);
                final Route route = new Route(mapBundleId, mapId);
                route.setWaypoints(waypoints);

                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showRoutingPanel(route, null);
                    }
                });
                centered = true;
            }
            final String recordedActivityId = deepLinkInfo.getRecordedActivityId();
            if (recordedActivityId != null) {
                // The activity is centered only if the record activity panel can close. Otherwise
                // the hamburger menu is hidden and a toast asks the user to close the selection.
                // Either way the link counts as centered.
                if (closeRecordActivityPanelIfPossible()) {
                    mapDataManager.centerMapOnMapElement(recordedActivityId, mapSpec.getBaseOSMZoom(), true, false, true, false);
                } else {
                    hideHamburgerMenuPanel();
                    alertManager.showToastAlert(NewMapResources.CLOSE_CURRENT_SELECTION, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                }
                centered = true;
            } else {
                final String sharedRecordedActivityId = deepLinkInfo.getSharedRecordedActivityId();
                if (sharedRecordedActivityId != null) {
                    // Shared activities are fetched through the recorded-activity stream. They are
                    // centered once loaded; a failure shows an error alert.
                    mapSpec.getRecordedActivityMapDataStream().loadSharedRecordedActivity(sharedRecordedActivityId, true, new BaseOndagoAPIService.ReadCallback<SharedRecordedActivity>() {
                        @Override
                        public void handleSuccess(SharedRecordedActivity sharedRecordedActivity) {
                            if (sharedRecordedActivity != null) {
                                mapDataManager.centerMapOnMapElement(sharedRecordedActivity.getId(), mapSpec.getBaseOSMZoom(), true, false, true, true);
                            }
                        }
                        @Override
                        public void handleFailure(OndagoError error) {
                            view.errorAlert().show(resourceManager.getString(NewMapResources.ERROR_AN_ERROR_HAS_OCCURRED), resourceManager.getString(NewMapResources.UNABLE_TO_LOAD_THIS_SHARED_ACTIVITY));
                        }
                    });
                }
            }
            String routeId = deepLinkInfo.getRouteId();
            if (routeId != null) {
                // We need to load the route and display it
                Route route = new Route(mapBundleId, mapId);
                route.setId(routeId);
                showRoutingPanel(route, null);
            } else if (!centered) {
                // Center on the user location if it is available otherwise, center on the configured location as a fallback mechanism
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // View and spec are checked again because this runs later, on the main
                        // thread.
                        if (view != null && view.mapControl() != null) {
                            if (mapSpec != null) {
                                if (!centerMapOnUserLocation()) {
                                    view.mapControl().centerOnLocation(mapSpec.getInitialCenterLocation(), (float) mapSpec.getInitialOSMZoom(), false, null);
                                }
                            }
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    private void startDriveMode() {
        // Uses the same GPS and bounds gating as the center button, with toggleDriveMode as the
        // action. The tap is logged whether or not drive mode actually toggles.
        if (gpsManager.isGPSAvailable() && gpsManager.isGPSUsageAllowed()) {
            Location location = view.mapControl().getUserCurrentLocation();
            if (location != null && isLocationWithinMapBounds(location)) {
                toggleDriveMode();
            } else {
                view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
            }
        } else {
            gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
                @Override
                public void handleDone(boolean allowed, GPSManager.GPSAccessPermission accessPermission) {
                    if (allowed) {
                        if (GPSManager.GPSAccessPermission.ALWAYS.equals(accessPermission) || GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(accessPermission) || GPSManager.GPSAccessPermission.ONCE.equals(accessPermission)) {
                            gpsManager.updateLastKnownLocation(new GPSManager.GPSManagerLocationListener() {
                                @Override
                                public void handleNewLocationReceived(Location location, double accuracy, double speed, boolean isFromCache) {
                                    if (location != null && isLocationWithinMapBounds(location)) {
                                        toggleDriveMode();
                                    } else {
                                        view.errorAlert().show(resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP_TITLE), resourceManager.getString(NewMapResources.LOCATION_NOT_ON_MAP));
                                    }
                                }

                                @Override
                                public void handleGPSAvailability(boolean locationAvailable) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void handleNavigateToAppSettings() {

                }

            });
        }
        analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId != null ? evoualaApplicationId.toString() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "mapToggleDriveModeButtonTouched");
    }

    /**
     * Closes the record activity panel when the view allows it and reports whether it did.
     */
    private boolean closeRecordActivityPanelIfPossible() {
        if (view.canCloseRecordActivityPanel()) {
            view.closeRecordActivityPanel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the recorder panel can close, it clears the recorder state shown on the map, brings
     * back the record button unless drive mode is on, and closes the panel. Otherwise the panel is
     * only minimized.
     */
    public void closeGPSRecorderPanelIfPossible() {
        if (view.canCloseGPSRecorderPanel()) {
            GPSRecorderStateMapDataStream stateDataStream = mapSpec.getGPSRecorderStateDataStream();
            if (stateDataStream != null) {
                stateDataStream.setGPSRecorderState(null);
            }
            if (appConfig.isRecordActivityActivated() && !isDriveModeActivated) {
                view.recordActivityButton().show(false);
            }
            view.closeGPSRecorderPanel();
        } else {
            view.minimizeGPSRecorderPanel();
        }
    }

    /**
     * Collapse and expand both come here. The view toggles the matching panel between minimized
     * and restored.
     */
    private void resizeCollapsingView(boolean forRecordedActivity) {
        if (forRecordedActivity) {
            view.minimizeOrRestoreRecordActivityPanel();
        } else {
            view.minimizeOrRestoreGPSRecorderPanel();
        }
    }

    /**
     * Show the notifications that are scheduled to be shown when the map opens (mapOpened, date and dateTime)
     *
     * @param notifications the list of notifications
     */
    private void showMapOpeningNotifications(List<Notification> notifications) {
        // The same list is passed for each trigger name. The notification manager picks the
        // entries for each trigger. An empty or null list shows nothing.
        if (notifications != null && notifications.size() > 0) {
            notificationManager.showPopupNotifications("mapOpened", notifications);
            notificationManager.showPopupNotifications("date", notifications);
            notificationManager.showPopupNotifications("dateTime", notifications);
        }
    }


    /**
     * Linear search of the installed bundles read from the local file. The first bundle whose id
     * equals the given one is returned, or null.
     */
    private MapBundle loadMapBundle(String mapBundleId) {
        List<MapBundle> mapBundles = mapBundleDatasource.loadInstalledBundlesLocalFile();
        for (MapBundle mapBundle : mapBundles) {
            if (ObjectUtils.areValuesEqual(mapBundleId, mapBundle.getId())) {
                return mapBundle;
            }
        }
        return null;
    }

    private void showSubscribeToProAlert(String message) {
        // The positive button opens the subscription screen and the cancel button does nothing.
        // The neutral handler restores purchases with the spinner shown.
        alertManager.showAlertWithButtons(null, message, resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), null, resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
            @Override
            public void onCloseWithPositiveActionButton() {
                navigationManager.navigateToSubscribeToPro();
            }
            @Override
            public void onCloseWithCancelButton() {
            }

            @Override
            public void onCloseWithNeutralActionButton() {
                view.loadingIndicator().show(true);
                iapManager.restorePurchases(new IAPManager.RestorePurchaseCallback() {
                    @Override
                    public void handleSuccess() {
                        // UI updates from the restore callback are posted to the main thread. A
                        // failure only hides the spinner.
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.loadingIndicator().hide(true);
                                alertManager.showAlertWithOKButton(null, resourceManager.getString(FeatureAvailabilityResources.RESTORE_YOUR_PURCHASES_SUCCESS), null);
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.loadingIndicator().hide(true);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * True when the spec allows adding data and the "addMapObject" action has not reported a
     * hidden button. For example, with no report yet the result is true, and after a report of
     * false it becomes false. A loaded spec is required.
     */
    public boolean canAddData() {
        return this.mapSpec.canAddData() && (!mapActionsVisiblity.containsKey("addMapObject") || mapActionsVisiblity.get("addMapObject"));
    }

    /**
     * Used by the spec refresh callback. It drops every data stream from the data manager, adds
     * the spec's current streams, then replaces all layers on the control. Unlike loadLayers it
     * does not wait for the map engine layers.
     */
    private void reloadLayers(final NewMapControl mapControl) {
        mapDataManager.removeAllDataStream();
        // Get the data streams from the configuration and process them
        List<MapDataStream<?>> dataStreams = mapSpec.getDataStreams();
        if (dataStreams != null && dataStreams.size() > 0) {
            for (MapDataStream dataStream : dataStreams) {
                mapDataManager.addDataStream(dataStream);
            }
        }
        mapControl.removeAllLayers();
        List<NewMapControlLayer<?>> layers = mapSpec.getLayers();
        if (layers != null) {
            // Iterates over a copy, so the spec's list is not walked directly while layers are
            // added.
            List<NewMapControlLayer> layersClone = new ArrayList<>(layers);
            for (final NewMapControlLayer layer : layersClone) {
                mapControl.addLayer(layer);
                // Sets each style layer's visibility to its current value, so the control applies
                // that state to the newly added layer.
                if (layer instanceof MapboxStyleLayer) {
                    ((MapboxStyleLayer)layer).setVisible(((MapboxStyleLayer)layer).isVisible());
                }
            }
        }

    }

    /**
     * Adds data streams, then the leading run of raster and style layers at once, then waits for
     * the map engine layers before adding the rest and calling back. For [raster, style, vector,
     * raster], the first two are added now and indices 2 and 3 after the engine layers. When every
     * layer is raster or style, nothing is left for the second pass.
     */
    private void loadLayers(final NewMapControl mapControl, final NewMapControl.DoneCallback callback) {
        mapControl.removeAllLayers();

        // Get the data streams from the configuration and process them
        List<MapDataStream<?>> dataStreams = mapSpec.getDataStreams();

        if (dataStreams != null && dataStreams.size() > 0) {
            for (MapDataStream dataStream : dataStreams) {
                mapDataManager.addDataStream(dataStream);
            }
        }

        // Get the layers from the configuration and process them
        // Raster and style layers are added first, the remaining ones after the map engine layers are loaded

        final List<NewMapControlLayer> layers = new ArrayList<>(mapSpec.getLayers());
        // Starting at the list size means nothing is deferred when no other layer kind interrupts
        // the leading run.
        int startingIndex = layers.size();
        for (int index = 0; index < layers.size(); index++) {
            NewMapControlLayer layer = layers.get(index);
            if (layer instanceof RasterTileLayer || layer instanceof MapboxStyleLayer) {
                mapControl.addLayer(layer);
            } else {
                startingIndex = index;
                break;
            }
        }
        final int finalStartingIndex = startingIndex;
        mapControl.addLayersFromMapEngineInKmm(new NewMapControl.DoneCallback() {
            @Override
            public void handleDone() {
                for (int i = finalStartingIndex; i < layers.size(); i++) {
                    NewMapControlLayer layer = layers.get(i);
                    mapControl.addLayer(layer);
                }
                callback.handleDone();
            }
        });
    }

    private void refreshPrivateMapObject() {
    }

    public void setupHamburgerMenuController(HamburgerMenuController.HamburgerMenuView menuView, HamburgerMenuController.HamburgerMenuListener menuListener) {
        // Attaches the menu view and listener using the publisher id as resolved in setup, which
        // may have been read from the bundle.
        hamburgerMenuController.setup(publisherId, menuView, menuListener);
    }

    /**
     * Opens the menu directly unless the spec sets a non-empty lock and the menu has not been
     * unlocked yet. A wrong code prompts again; cancelling leaves the menu closed.
     */
    private void executeHamburgerMenu() {
        String hamburgerMenuButtonLock = null;
        if (mapSpec != null) {
            hamburgerMenuButtonLock = mapSpec.getHamburgerMenuButtonLock();
        }

        if (hamburgerMenuButtonLock != null && !hamburgerMenuButtonLock.isEmpty() && !hamburgerMenuUnlock) {
            final String finalHamburgerMenuButtonLock = hamburgerMenuButtonLock;
            alertManager.showAlertWithInput(
                    NewMapResources.HAMBURGER_MENU_LOCK_TITLE,
                    NewMapResources.HAMBURGER_MENU_LOCK_MESSAGE,
                    NewMapResources.HAMBURGER_MENU_LOCK_PLACEHOLDER,
                    null,
                    NewMapResources.HAMBURGER_MENU_LOCK_ACTION_BUTTON,
                    NewMapResources.HAMBURGER_MENU_LOCK_CANCEL_BUTTON,
                    new AlertWithInputControl.OnCloseListener() {
                        @Override
                        public void onClose(String input) {
                            if (ObjectUtils.areValuesEqual(input , finalHamburgerMenuButtonLock)) {
                                hamburgerMenuUnlock = true;
                                proceedWithHamburgerMenu();
                            } else {
                                executeHamburgerMenu();
                            }

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            proceedWithHamburgerMenu();
        }
    }

    private void proceedWithHamburgerMenu() {
        // Closes the other side panels before showing the menu, so only one is open.
        view.hideLayersPanel();
        view.hideSearchPanel();
        view.hideHTMLPanel();
        view.hideDynamicViewPanel();
        view.showHamburgerMenu(hamburgerMenuController);
    }

    /**
     * With map rotation enabled, taps cycle inactive, then location, then location and heading,
     * then back to location; the button never returns to inactive. Without rotation, taps
     * alternate between inactive and location, and turning off also resets north.
     */
    private void toggleFollowUserLocation() {
        if (appConfig.isMapRotationActivated()) {
            if (stateFollowUserLocation == CENTER_ON_USER_INACTIVE) {
                stateFollowUserLocation = CENTER_ON_USER_LOCATION;
                mapControl().toggleFollowUserLocation(false, getMapSpec().getBaseOSMZoom());
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationTracking());
            } else if (stateFollowUserLocation == CENTER_ON_USER_LOCATION) {
                stateFollowUserLocation = CENTER_ON_USER_LOCATION_AND_HEADING;
                mapControl().toggleFollowUserLocation(true, getMapSpec().getBaseOSMZoom());
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationHeading());
            } else if (stateFollowUserLocation == CENTER_ON_USER_LOCATION_AND_HEADING) {
                stateFollowUserLocation = CENTER_ON_USER_LOCATION;
                // Leaving heading mode stops heading first and resumes plain following after a
                // short delay.
                stopFollowUserHeadingAndFollowUserLocation();
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationTracking());
            }
        } else {
            if (stateFollowUserLocation == CENTER_ON_USER_INACTIVE) {
                stateFollowUserLocation = CENTER_ON_USER_LOCATION;
                mapControl().toggleFollowUserLocation(false, getMapSpec().getBaseOSMZoom());
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationTracking());
            } else if (stateFollowUserLocation == CENTER_ON_USER_LOCATION) {
                stateFollowUserLocation = CENTER_ON_USER_INACTIVE;
                mapControl().stopFollowUserLocationAndResetNorth();
                centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationNone());
            }
        }
    }

    /**
     * Turning on resets following, switches to the drive camera, closes every panel and route
     * list, hides the scale and route edition, and hides all buttons but the drive-mode set.
     * Turning off restores the camera, layout, buttons and custom actions, the scale and route
     * edition.
     */
    private void toggleDriveMode() {
        if (!isDriveModeActivated) {
            stateFollowUserLocation = CENTER_ON_USER_INACTIVE;
            mapControl().stopFollowUserLocationAndResetNorth();
            centerOnUserLocation().setImage(getMapSpec().getBitmapRepository().getOrCreateCenterOnUserLocationNone());

            isDriveModeActivated = true;

            mapControl().toggleDriveModeCamera();
            driveModeButton().setImage(getMapSpec().getBitmapRepository().getOrCreateDriveModeActive());

            hideHTMLPanel();
            hideLayersPanel();
            hideHamburgerMenuPanel();
            hideSearchPanel();

            // Its boolean result is not used.
            view.totallyCollapseRecordActivityPanel();

            view.routingView().hideRouteList();
            view.routingView().hideRouteEditor();
            mapControl().setScaleVisible(false);
            setupButtonsForDriveMode();
            view.centerOnUserLocationDriveModeButtonAdjustUI(true);
            mapDataManager.setRouteEditionAllowed(false);
        } else {
            isDriveModeActivated = false;
            mapControl().resetCameraSettings(getMapSpec().getBaseOSMZoom());
            driveModeButton().setImage(getMapSpec().getBitmapRepository().getOrCreateDriveModeInactive());
            view.adjustButtonsSizeAndPositionForDriveMode(false);
            view.routingView().resetRouteInView();
            // Buttons are hidden and then rebuilt from configuration, so visibility matches what
            // it was before drive mode.
            hideButtons();
            setupButtons();
            if (mapSpec != null) {
                List<MapAction<?>> customActions = mapSpec.getCustomActions();
                if (customActions != null) {
                    for (MapAction<?> customAction : customActions) {
                        ButtonControl buttonControl = view.getCustomActionButton(customAction);
                        if (buttonControl != null) {
                            buttonControl.show(false);
                        }
                    }
                }
            }
            mapControl().setScaleVisible(true);
            mapDataManager.setRouteEditionAllowed(true);
        }
    }

    /**
     * Stops heading tracking at once. A one-off background task then waits 400 milliseconds before
     * restarting location following on the main thread.
     */
    private void stopFollowUserHeadingAndFollowUserLocation() {
        mapControl().stopFollowUserHeading();
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                try {
                    Thread.sleep(400);
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mapControl().toggleFollowUserLocation(false, getMapSpec().getBaseOSMZoom());
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /*******************************
     * STARTUP VIDEO
     **************************************/

    private void navigateToStartupVideoIfRequired(final MapSpec spec, final VideoController.OnVideoFinishCallback callback) {
        // Runs only when playback is allowed, the app enables startup videos and either the app or
        // the spec defines one. Otherwise it continues at once. The spec's video is preferred; the
        // app's is used when the spec has none or its file is missing.
        if (allowStartupVideoPlayback && appConfig.isStartupVideoActivated() && (appConfig.getStartupVideo() != null || spec.getStartupVideo() != null)) {
            MultiValue filename = null;
            String idVideo = null;
            boolean isVideoFromMapBundle = false;

            if (spec.getStartupVideo() != null) {
                idVideo = spec.getStartupVideo().getString("id");
                filename = new MultiValue<>(spec.getStartupVideo().getMap("filename"));
                isVideoFromMapBundle = true;
            }
            if (appConfig.getStartupVideo() != null) {
                if (filename == null || !fileManager.isFileExists(resourceManager.getString(filename))) {
                    idVideo = appConfig.getStartupVideo().getString("id");
                    filename = new MultiValue<>(appConfig.getStartupVideo().getMap("filename"));
                    isVideoFromMapBundle = false;
                }
            }

            final MultiValue selfFilename = filename;


            // A missing file is reported only when the chosen video came from the map bundle.
            // After the alert closes, the map opens without the video.
            if (!fileManager.isFileExists(resourceManager.getString(selfFilename)) && isVideoFromMapBundle) {
                alertManager.showAlertWithOKButton(resourceManager.getString(VideoResources.FILE_DOESNT_EXIST_TITLE),
                        null, new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                callback.handleDone();
                            }
                        });
            } else {
                AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                boolean isAuth = authenticationManager.isUserAuthenticated();
                // For an unseen video, an authenticated user's stored profile is checked first. If
                // it already records the video, the local flag is set and playback is skipped.
                // Profile load failures skip the video, and anonymous users always see it.
                if (!appStateManager.isVideoAlreadySeen(idVideo)) {
                    if (isAuth) {
                        final boolean fromBundle = isVideoFromMapBundle;
                        final String selfIdVideo = idVideo;
                        userManager.loadUserInformation(authenticatedUser.getUID(), new UserManager.LoadUserInformationCallback() {
                            @Override
                            public void handleSuccess(UserInformation userInformation) {
                                if (userInformation != null && userInformation.isAlreadySeenVideo(selfIdVideo)) {
                                    appStateManager.setVideoAlreadySeen(selfIdVideo, true);
                                    callback.handleDone();
                                } else {
                                    navigationManager.navigateToVideo(resourceManager.getString(selfFilename), selfIdVideo, fromBundle, new NavigationManager.NavigationManagerCallback<Void>() {
                                        @Override
                                        public void handleNavigateBack(Void data) {
                                            callback.handleDone();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                callback.handleDone();
                            }
                        });
                    } else {
                        navigationManager.navigateToVideo(resourceManager.getString(selfFilename), idVideo, isVideoFromMapBundle, new NavigationManager.NavigationManagerCallback<Void>() {
                            @Override
                            public void handleNavigateBack(Void data) {
                                callback.handleDone();
                            }
                        });
                    }
                } else {
                    // An already seen video is never replayed. For authenticated users the profile
                    // is updated in the background if it lacks the flag, and loading continues
                    // without waiting.
                    if (isAuth) {
                        final String selfIdVideo = idVideo;
                        userManager.loadUserInformation(authenticatedUser.getUID(), new UserManager.LoadUserInformationCallback() {
                            @Override
                            public void handleSuccess(UserInformation userInformation) {
                                if (userInformation == null) {
                                    userInformation = new UserInformation();
                                }
                                if (!userInformation.isAlreadySeenVideo(selfIdVideo)) {
                                    userInformation.setAlreadySeenVideoMap(selfIdVideo, true);
                                    userManager.saveUserInformation(authenticationManager.getAuthenticatedUser(), userInformation, null);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {

                            }
                        });
                    }
                    callback.handleDone();
                }
            }
        } else {
            callback.handleDone();
        }
    }


    /***************************************************************************************************************************
     * INNER CLASSES
     ***************************************************************************************************************************/

    private static class AuthenticationListenerImpl implements AuthenticationManager.AuthenticationListener {
        /**
         * Reaches the controller only through WeakOuter and checks for null on every event. Any
         * account change refreshes the map action configuration. Signing out and deleting the
         * account also close both activity panels.
         */
        private final WeakOuter<NewMapController> weakOuter;

        public AuthenticationListenerImpl(WeakOuter<NewMapController> weakOuter) {
            this.weakOuter = weakOuter;
        }

        @Override
        public void handleUserSignedOut(AuthenticatedUser user) {
            NewMapController controller = weakOuter.getOuter();
            if (controller != null) {
                controller.mapActionController.updateListenerAboutAppConfig();
                controller.view.closeGPSRecorderPanel();
                controller.view.closeRecordActivityPanel();
            }
        }

        @Override
        public void handleUserSignedIn(AuthenticatedUser user) {
            NewMapController controller = weakOuter.getOuter();
            if (controller != null) {
                controller.mapActionController.updateListenerAboutAppConfig();
            }
        }

        @Override
        public void handleUserDeletedAccount() {
            NewMapController controller = weakOuter.getOuter();
            if (controller != null) {
                controller.mapActionController.updateListenerAboutAppConfig();
                controller.view.closeGPSRecorderPanel();
                controller.view.closeRecordActivityPanel();
            }
        }

        public void clear() {
            this.weakOuter.clear();
        }

    }


    /**
     * Detail panel callbacks. The routing button leaves drive mode before adding the selected
     * element to the route. Closing the panel unselects the element.
     */
    private static class DetailListenerImpl implements DetailController.DetailListener<MapElement> {
        private final WeakOuter<NewMapController> weakOuter;

        public DetailListenerImpl(WeakOuter<NewMapController> weakOuter) {
            this.weakOuter = weakOuter;
        }

        @Override
        public void handleRoutingButtonClicked() {

            if (weakOuter.getOuter().isDriveModeActivated) {
                weakOuter.getOuter().toggleDriveMode();
            }

            weakOuter.getOuter().mapDataManager.addSelectedMapElementToRoute();
        }

        @Override
        public DetailSpec.ValidationResult applyEditedData(MapElement mapElement) {
            // The argument is not used; the data manager validates and applies its own pending
            // shape edits.
            return weakOuter.getOuter().mapDataManager.applyShapeEditionChanges();
        }

        @Override
        public void handlePanelClosed() {
            weakOuter.getOuter().mapDataManager.unselectCurrentlySelectedMapElement();
        }

        public void clear() {
            this.weakOuter.clear();
        }
    }

    /**
     * Lets the detail controller move the detail panel and report changes to the data manager. A
     * forced close unlocks the panel first, and every close is animated.
     */
    private static class DetailContainerControllerImpl implements DetailController.DetailContainerController<MapElement> {
        private final WeakOuter<NewMapController> weakOuter;

        public DetailContainerControllerImpl(WeakOuter<NewMapController> weakOuter) {
            this.weakOuter = weakOuter;
        }

        @Override
        public void previewPanel() {
            weakOuter.getOuter().view.previewDetailPanel();
        }

        @Override
        public void openPanel() {
            weakOuter.getOuter().view.openDetailPanel();
        }

        @Override
        public void closePanel(boolean forceClose) {
            if (forceClose) {
                weakOuter.getOuter().view.unlockDetailPanel();
            }
            weakOuter.getOuter().view.closeDetailPanel(true);
        }

        @Override
        public void markChanged(MapElement mapElement) {
            if (mapElement != null) {
                weakOuter.getOuter().mapDataManager.markMapElementChanged(mapElement.getId());
            }
        }

        @Override
        public void markDeleted(MapElement mapElement) {
            if (mapElement != null) {
                weakOuter.getOuter().mapDataManager.markMapElementDeleted(mapElement.getId());
            }
        }


        /**
         * A null element is treated as neither hideable nor visible, and setting visibility on
         * null does nothing.
         */
        @Override
        public boolean isDataHideable(MapElement mapElement) {
            return mapElement != null && mapElement.isHideable();
        }

        @Override
        public boolean isDataVisibleOnMap(MapElement mapElement) {
            return mapElement != null && mapElement.isVisible();
        }

        @Override
        public void setDataVisibleOnMap(MapElement mapElement, boolean visible) {
            if (mapElement != null) {
                mapElement.setVisible(visible);
            }
        }

        public void clear() {
            this.weakOuter.clear();
        }

    }


    /**
     * Non-static, so it reads the controller's spec, data manager and drive-mode flag directly.
     * forRecordedActivity picks which panel each state change targets: the record activity panel
     * when true, the GPS recorder panel when false.
     */
    private class DefaultRecordActivityListener implements RecordActivityController.RecordActivityListener {

        private final NewMapView view;
        private final boolean forRecordedActivity;

        public DefaultRecordActivityListener(NewMapView view, boolean forRecordedActivity) {
            this.view = view;
            this.forRecordedActivity = forRecordedActivity;
        }

        @Override
        public void handleSwitchToSignInState() {
            // In landscape, sign-in is not offered in the panel. A toast asks the user to sign in
            // and the recorder panel closes, whichever panel this listener serves.
            if (isDeviceInLandscapeMode()) {
                alertManager.showToastAlert(NewMapResources.YOU_MUST_BE_LOGGED, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD);
                view.closeGPSRecorderPanel();
                if (appConfig.isRecordActivityActivated() && !isDriveModeActivated) {
                    view.recordActivityButton().show(false);
                }
            } else if (forRecordedActivity) {
                view.collapseRecordActivityPanel();
                view.openRecordActivityPanelPreview();
            } else {
                view.collapseGPSRecorderPanel();
                view.openGPSRecorderPanelPreview();
            }
        }

        @Override
        public void handleSwitchToRecordingState(GPSRecorderState recorderState) {
            // The map's recorder state is updated only by the recorder panel's listener. Both
            // listeners open the recorder preview.
            if (!forRecordedActivity) {
                mapSpec.getGPSRecorderStateDataStream().setGPSRecorderState(recorderState);
            }
            view.openGPSRecorderPanelPreview();
        }

        @Override
        public void handleSwitchToRecordingPausedState(GPSRecorderState recorderState) {
            if (forRecordedActivity) {
                view.collapseRecordActivityPanel();
                view.openRecordActivityPanelPreview();
            } else {
                mapSpec.getGPSRecorderStateDataStream().setGPSRecorderState(recorderState);
                view.collapseGPSRecorderPanel();
                view.openGPSRecorderPanelPreview();
            }
        }

        @Override
        public void handleSwitchToReadyToRecordState(GPSRecorderState recorderState) {
            if (!forRecordedActivity) {
                mapSpec.getGPSRecorderStateDataStream().setGPSRecorderState(recorderState);
            }
            view.openGPSRecorderPanelPreview();
        }

        @Override
        public void handleSwitchToEditActivityDetailState() {
            if (forRecordedActivity) {
                view.expandRecordActivityPanel();
            } else {
                view.expandGPSRecorderPanel();
            }
        }

        @Override
        public void handleSwitchToViewActivitySummaryState() {
            if (forRecordedActivity) {
                view.collapseRecordActivityPanel();
                view.openRecordActivityPanelPreview();
            } else {
                view.collapseGPSRecorderPanel();
                view.openGPSRecorderPanelPreview();
            }
        }

        @Override
        public void handleMinimize() {
            // Minimizing a recorded activity closes its panel and drops the selection. The
            // recorder panel is closed or minimized.
            if (forRecordedActivity) {
                closeRecordActivityPanelIfPossible();
                mapDataManager.unselectCurrentlySelectedMapElement();
            } else {
                closeGPSRecorderPanelIfPossible();
            }
        }

        @Override
        public void handleClose() {
            // Closing a recorded activity also hides the selected element's trace.
            if (forRecordedActivity) {
                closeRecordActivityPanelIfPossible();
                if (mapDataManager.getCurrentlySelectedMapElement() != null) {
                    mapDataManager.getCurrentlySelectedMapElement().setVisible(false);
                }
            } else {
                closeGPSRecorderPanelIfPossible();
            }
        }

        @Override
        public void handleCollapse() {
            resizeCollapsingView(forRecordedActivity);
        }

        @Override
        public void handleExpand() {
            resizeCollapsingView(forRecordedActivity);
        }

        /**
         * The saved activity is added to the map's recorded-activity stream and its element is
         * selected right away.
         */
        @Override
        public void handleNewRecordedActivitySaved(RecordedActivity newRecordedActivity) {
            RecordedActivityMapDataStream dataStream = mapSpec.getRecordedActivityMapDataStream();
            if (dataStream != null && newRecordedActivity != null) {
                RecordedActivityMapElement mapElement = dataStream.addRecordedActivity(newRecordedActivity);
                mapDataManager.selectMapElement(mapElement, null, true);
            }
        }

        @Override
        public void handleRecordedActivityRemoved(RecordedActivity recordedActivity) {
            // The selection is dropped before the activity is removed from the stream.
            mapDataManager.unselectCurrentlySelectedMapElement();
            RecordedActivityMapDataStream dataStream = mapSpec.getRecordedActivityMapDataStream();
            if (dataStream != null && recordedActivity != null) {
                dataStream.removeRecordedActivity(recordedActivity);
            }
        }

        @Override
        public void removeTraceOnTheMap() {
            if (mapDataManager.getCurrentlySelectedMapElement() != null) {
                mapDataManager.getCurrentlySelectedMapElement().setVisible(false);
            }
        }
        @Override
        public boolean isForRecordedActivity() {
            return forRecordedActivity;
        }
    }

}
