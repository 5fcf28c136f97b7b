/*
 * Hosts the map screen and carries out the drawing side of NewMapController. onCreate builds the
 * map view (a Mapbox SDK MapView when the native renderer is available, otherwise a renderer-less
 * view), finds the panels, and registers each native control with a NativeControlImplManager under
 * its layout id. It then builds the controller from the engine services and sets it up from the
 * intent extras. Most NewMapView methods post their work with runOnUiThread and switch containers,
 * fragments or sliding layers on or off. Lifecycle callbacks go to the controller and, only when
 * the real map was built, to the MapView. The camera centre and zoom saved on recreation wait in
 * savedMapState until loadMapState applies them once.
 */
package com.zaltavik.ondago.application.map;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapView;
import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.application.map.HamburgerMenuController;
import com.raldelio.ondagocommon.application.map.NewMapController;
import com.raldelio.ondagocommon.application.map.detail.DetailController;
import com.raldelio.ondagocommon.application.map.tileset.MapTilesetListController;
import com.raldelio.ondagocommon.application.map.MapToolController;
import com.raldelio.ondagocommon.application.recordedactivity.RecordActivityController;
import com.raldelio.ondagocommon.application.routing.RoutingController;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselView;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.message.MapMessageView;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.WebControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.map.layer.MapLayerListViewImpl;
import com.zaltavik.ondago.application.map.tab.HtmlTabView;
import com.zaltavik.ondago.application.map.tileset.MapTilesetListViewImpl;
import com.zaltavik.ondago.application.map.tool.DownloadMapTilesetToolViewImpl;
import com.zaltavik.ondago.application.map.tool.MapToolViewAccessorImpl;
import com.zaltavik.ondago.application.recordactivity.RecordActivityViewImpl;
import com.zaltavik.ondago.application.routing.RoutingViewImpl;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.banner.BannerCarouselViewImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithButtonsControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.engine.ui.control.dynamicview.DynamicViewFragment;
import com.zaltavik.ondago.engine.ui.control.mapbox.MapboxMapControlImpl;
import com.zaltavik.ondago.engine.ui.control.mapbox.RendererlessMapView;
import com.zaltavik.ondago.engine.ui.control.view.messagelist.MessageListView;
import com.zaltavik.ondago.engine.ui.view.SlidingLayerEx;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map screen every map link opens (bundles/&lt;b&gt;/maps/&lt;m&gt;, Evouala applications,
 * recorded activities, routes). NewMapController drives it through the NewMapView methods below:
 * the MapLibre map control, the map buttons, the hamburger menu (drawer), the detail panel at the
 * bottom, the side panels (layers, search, offline maps), the full-screen panels (HTML and dynamic
 * views) and the GPS recorder and recorded activity panels.
 */
public class NewMapActivity extends OndagoActivity implements NewMapController.NewMapView, DeepLinkReceiver,
        MapObjectListFragment.OnFragmentInteractionListener {

    /**
     * Keys under which onSaveInstanceState stores the camera centre and OSM zoom, and from which
     * loadMapState reads them back. The latitude key also tells loadMapState whether any camera
     * state was saved at all.
     */
    private static final String STATE_CENTER_LATITUDE = "centerLatitude";
    private static final String STATE_CENTER_LONGITUDE = "centerLongitude";
    private static final String STATE_OSM_ZOOM = "osmZoom";

    /**
     * Maps layout ids to native controls. Every accessor below looks its control up by the id used
     * in onCreate, so a new control must be registered there under the same id its accessor asks
     * for.
     */
    private NativeControlImplManager controlManager;
    /**
     * Built once in onCreate. Every lifecycle callback and most NewMapView methods after that
     * point rely on it being set.
     */
    private NewMapController controller;

    private MapView mapView;
    private DrawerLayout drawerLayout;
    private HamburgerMenuViewImpl hamburgerMenuView;
    private DetailViewImpl detailView;
    private RoutingViewImpl routingView;
    private MessageListView messageListView;
    private BannerCarouselViewImpl bannerCarouselView;
    private FrameLayout sidePanelContainer;
    private FrameLayout fullPanelContainer;
    private LinearLayout customActionsContainer;
    /**
     * Two separate layer and view pairs: one for live GPS recording and one for showing a recorded
     * activity. Each layer's visibility is the state that isGPSPanelOpen and
     * totallyCollapseRecordActivityPanel test.
     */
    private SlidingLayerEx gpsRecorderLayer;
    private RecordActivityViewImpl gpsRecorderView;
    private SlidingLayerEx recordActivityLayer;
    private RecordActivityViewImpl recordActivityView;
    private AlertWithOkButtonControlImpl errorAlert;
    private AlertWithButtonsControlImpl okAlert;
    private DownloadMapTilesetToolViewImpl downloadMapTilesetToolView;

    /**
     * Maps custom action ids to generated view ids. addCustomAction and removeCustomActions write
     * it on the UI thread, while getCustomActionButton reads it on whichever thread calls it,
     * which is why the map is synchronized.
     */
    private final Map<String, Integer> customActionButtonIds = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The bundle onCreate received. It stays set only until loadMapState uses it, so the saved
     * camera is applied at most once per creation.
     */
    private Bundle savedMapState;
    /**
     * True only when a real MapView was built and given onCreate. Every forwarding of a lifecycle
     * call to mapView checks it, so the renderer-less view never receives those calls.
     */
    private boolean mapCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any of the findViewById lookups below, or they return
        // null.
        setContentView(R.layout.activity_new_map);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Kept so that loadMapState, which the controller calls later, can still reach the camera
        // keys after onCreate returns.
        savedMapState = savedInstanceState;

        // The native map renderer cannot be loaded on the JVM: a renderer-less stand-in map view
        // then takes the place of the MapLibre one and stays an empty frame.
        if (MapboxMapControlImpl.isRendererAvailable()) {
            // The MapView refuses to be built before MapLibre knows the application context.
            Mapbox.getInstance(getApplicationContext());
            mapView = new MapView(this);
            // The MapView has its own lifecycle, which starts here with the same saved state so
            // the view can restore what it stored in onSaveInstanceState.
            mapView.onCreate(savedInstanceState);
            mapCreated = true;
        } else {
            // mapCreated stays false on this path, so no MapView lifecycle calls reach this view.
            mapView = new RendererlessMapView(this);
        }
        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.map_container);
        // The map fills its container. The same view is registered under the container's id below,
        // and mapControl looks it up through that id.
        mapContainer.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        hamburgerMenuView = new HamburgerMenuViewImpl(navigationView);
        // The drawer closes after every selection, whether the menu handled it or not. The
        // returned flag tells NavigationView whether to mark the item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            boolean handled = hamburgerMenuView.handleSelection(item.getItemId());
            drawerLayout.closeDrawer(Gravity.START);
            return handled;
        });

        // These casts rely on the layout declaring exactly these custom view classes under these
        // ids. A mismatch fails with ClassCastException during creation.
        detailView = (DetailViewImpl) findViewById(R.id.detail_view);
        routingView = (RoutingViewImpl) findViewById(R.id.routing_view);
        messageListView = (MessageListView) findViewById(R.id.messages_list_view);
        bannerCarouselView = (BannerCarouselViewImpl) findViewById(R.id.banner_carousel);
        sidePanelContainer = (FrameLayout) findViewById(R.id.side_panel_container);
        fullPanelContainer = (FrameLayout) findViewById(R.id.full_panel_container);
        customActionsContainer = (LinearLayout) findViewById(R.id.custom_actions_container);
        gpsRecorderLayer = (SlidingLayerEx) findViewById(R.id.gps_recorder_layer);
        gpsRecorderView = (RecordActivityViewImpl) findViewById(R.id.gps_recorder_view);
        recordActivityLayer = (SlidingLayerEx) findViewById(R.id.record_activity_layer);
        recordActivityView = (RecordActivityViewImpl) findViewById(R.id.record_activity_view);

        // The alerts and the tileset download tool are built in code rather than taken from the
        // layout. The tool starts hidden and is added beside the side panel container, filling
        // that container's parent.
        errorAlert = new AlertWithOkButtonControlImpl(this);
        okAlert = new AlertWithButtonsControlImpl(this);
        downloadMapTilesetToolView = new DownloadMapTilesetToolViewImpl(this);
        downloadMapTilesetToolView.setVisible(false);
        ((ViewGroup) sidePanelContainer.getParent()).addView(downloadMapTilesetToolView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The controls are registered before the controller is built, because the accessors below
        // look them up by these same ids.
        controlManager = new NativeControlImplManager();
        // The map view is registered under the container id rather than an id of its own.
        // mapControl asks for exactly this id.
        controlManager.addControl(R.id.map_container, mapView);
        controlManager.addControl(R.id.credits_web_view, findViewById(R.id.credits_web_view));
        controlManager.addControl(R.id.add_button, findViewById(R.id.add_button));
        controlManager.addControl(R.id.center_on_user_location_button, findViewById(R.id.center_on_user_location_button));
        controlManager.addControl(R.id.drive_mode_button, findViewById(R.id.drive_mode_button));
        controlManager.addControl(R.id.center_on_user_location_drive_mode_button, findViewById(R.id.center_on_user_location_drive_mode_button));
        controlManager.addControl(R.id.back_button, findViewById(R.id.back_button));
        controlManager.addControl(R.id.check_in_on_social_media_button, findViewById(R.id.check_in_on_social_media_button));
        controlManager.addControl(R.id.hamburger_button, findViewById(R.id.hamburger_button));
        controlManager.addControl(R.id.layers_button, findViewById(R.id.layers_button));
        controlManager.addControl(R.id.routing_button, findViewById(R.id.routing_button));
        controlManager.addControl(R.id.search_button, findViewById(R.id.search_button));
        controlManager.addControl(R.id.zoom_in_button, findViewById(R.id.zoom_in_button));
        controlManager.addControl(R.id.zoom_out_button, findViewById(R.id.zoom_out_button));
        controlManager.addControl(R.id.terrain_report_button, findViewById(R.id.terrain_report_button));
        controlManager.addControl(R.id.emergency_button, findViewById(R.id.emergency_button));
        controlManager.addControl(R.id.record_activity_button, findViewById(R.id.record_activity_button));
        controlManager.addControl(R.id.booking_button, findViewById(R.id.booking_button));
        controlManager.addControl(R.id.confirm_add_point_button, findViewById(R.id.confirm_add_point_button));
        controlManager.addControl(R.id.coordinates_add_button, findViewById(R.id.coordinates_add_button));
        controlManager.addControl(R.id.confirm_remove_point_button, findViewById(R.id.confirm_remove_point_button));
        controlManager.addControl(R.id.cancel_button, findViewById(R.id.cancel_button));
        controlManager.addControl(R.id.bullseye_image, findViewById(R.id.bullseye_image));
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator));
        controlManager.addControl(R.id.loading_message_label, findViewById(R.id.loading_message_label));

        // Every service the controller needs comes from the one engine owned by the application
        // object.
        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        controller = new NewMapController(
                engine.asyncManager(),
                engine.mapSpecLoaderFactory(),
                engine.resourceManager(),
                engine.mapActionFactory(),
                engine.applicationConfiguration(),
                engine.navigationManager(),
                engine.settingsManager(),
                engine.accessCodeManager(),
                engine.analyticsManager(),
                engine.gpsManager(),
                engine.userAppReviewManager(),
                engine.notificationManager(),
                engine.networkManager(),
                engine.environment(),
                engine.iapManager(),
                engine.assetManager(),
                engine.fileLocator(),
                engine.actionsManager(),
                engine.mapService(),
                engine.publisherService(),
                engine.securityManager(),
                engine.mapBundleDatasource(),
                engine.alertManager(),
                engine.gpsBeacon(),
                engine.integrationService(),
                engine.evoualaRestAPIService(),
                engine.featureAvailabilityManager(),
                engine.operationManager(),
                engine.operationFactory(),
                engine.mapTilesetCreator(),
                engine.offlineDataStorage(),
                engine.gpsRecorder(),
                engine.gpsTracker(),
                engine.authenticationManager(),
                engine.bookingService(),
                engine.fileManager(),
                engine.proj4(),
                engine.genericBitmapFactory(),
                engine.userManager(),
                engine.appStateManager(),
                engine.eventBus());

        // String extras that are absent come back as null, and boolean extras default to false.
        // The controller receives these values unchanged.
        Intent intent = getIntent();
        String deepLink = intent.getStringExtra("deepLink");
        String recordedActivityId = intent.getStringExtra("recordedActivityId");
        boolean sharedRecordedActivity = intent.getBooleanExtra("sharedRecordedActivity", false);
        String routeId = intent.getStringExtra("routeId");
        boolean allowStartupVideoPlayback = intent.getBooleanExtra("allowStartupVideoPlayback", false);
        MapToolController.MapToolViewAccessor mapToolViewAccessor = new MapToolViewAccessorImpl(downloadMapTilesetToolView);

        // An Evouala application map is identified by its server and application id, a catalog map
        // by its bundle and map ids.
        if (intent.hasExtra("evoualaApplicationId")) {
            // Taken only when the evoualaApplicationId extra is present. For example, an intent
            // with evoualaServerName set and evoualaApplicationId 12 lands here. The 0 default
            // only applies if the extra exists with a non-int type.
            controller.setup(this, mapToolViewAccessor,
                    intent.getStringExtra("evoualaServerName"),
                    intent.getIntExtra("evoualaApplicationId", 0),
                    recordedActivityId, sharedRecordedActivity, routeId, deepLink, allowStartupVideoPlayback);
        } else {
            // An intent with mapBundleId and mapId but no Evouala id comes here. The null third
            // argument stands where the Evouala server name goes in the other branch.
            controller.setup(this, mapToolViewAccessor, null,
                    intent.getStringExtra("mapBundleId"),
                    intent.getStringExtra("mapId"),
                    intent.getStringExtra("mapObjectId"),
                    recordedActivityId, sharedRecordedActivity, routeId, deepLink, allowStartupVideoPlayback);
        }

        // Done after setup. The close callback routes to hideHamburgerMenu, so closing always goes
        // through the UI thread.
        controller.setupHamburgerMenuController(hamburgerMenuView, () -> hideHamburgerMenu());
        // The nav header holds a back button that only closes the drawer.
        View headerBackButton = navigationView.getHeaderCount() > 0 ? navigationView.getHeaderView(0).findViewById(R.id.back_button) : null;
        if (headerBackButton != null) {
            headerBackButton.setOnClickListener(v -> drawerLayout.closeDrawers());
        }
    }

    @Override
    protected void onStart() {
        // The order is super first, then the map, then the controller. onPause and onStop run the
        // reverse order, so the controller always sees the map alive.
        super.onStart();
        if (mapCreated) {
            mapView.onStart();
        }
        controller.handleAppearingOnScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app setting "Keep screen on" holds the screen on while the map shows.
        if (ondagoEngine().settingsManager().isKeepScreenOpened()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mapCreated) {
            mapView.onResume();
        }
        controller.resume();
    }

    @Override
    protected void onPause() {
        // The controller pauses before the MapView does, mirroring onResume.
        controller.pause();
        if (mapCreated) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        controller.handleDisappearingFromScreen();
        if (mapCreated) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // isChangingConfigurations tells the controller whether this destruction is only a
        // recreation, for example a rotation, or the screen really going away.
        controller.unsetup(isChangingConfigurations());
        if (mapCreated) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapCreated) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The MapView writes its own state into the same bundle. The camera keys added next sit
        // beside it.
        super.onSaveInstanceState(outState);
        if (mapCreated) {
            mapView.onSaveInstanceState(outState);
        }
        // When no centre is known, nothing is written. loadMapState then finds no latitude key and
        // leaves the camera alone.
        Location center = mapControl().getScreenCenterLocation();
        if (center != null) {
            outState.putDouble(STATE_CENTER_LATITUDE, center.getLatitude());
            outState.putDouble(STATE_CENTER_LONGITUDE, center.getLongitude());
            // The zoom is stored as a double. loadMapState narrows it back to float.
            outState.putDouble(STATE_OSM_ZOOM, mapControl().getCurrentOSMZoom());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including an undefined one, is reported to the
        // controller as not landscape.
        controller.handleScreenOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Back closes the drawer first; otherwise the controller decides whether the map may be left.
     */
    @Override
    public void onBackPressed() {
        // Only the start-side drawer is checked, which is the edge the hamburger menu opens from.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            controller.executeBack();
        }
    }

    //region DeepLinkReceiver

    @Override
    public boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo) {
        // Both deep link methods hand the decision over to the controller.
        return controller.processUrlIfLinkLeadsHere(deepLinkInfo);
    }

    @Override
    public String getBasePathForHTMLContent() {
        return controller.getBasePathForHTMLContent();
    }

    //endregion

    //region MapObjectListFragment.OnFragmentInteractionListener

    @Override
    public void onMapObjectVisibilityChanged(SearchableObject object, boolean visible) {
    }

    @Override
    public void onMapObjectSelected(SearchableObject object, boolean withEdition) {
        // hideSidePanel only posts its work, so the list may still be on screen while the
        // controller starts centring on the chosen object.
        hideSearchPanel();
        controller.centerMapOnSearchableObject(object, true, withEdition);
    }

    //endregion

    //region NewMapView: controls

    @Override
    public NewMapControl mapControl() {
        // Looked up on each call rather than cached. The result reflects whatever is registered
        // under the container id.
        return controlManager.newMapControl(R.id.map_container);
    }

    @Override
    public WebControl creditsWebControl() {
        return controlManager.webControl(R.id.credits_web_view);
    }

    /**
     * The cast goes through the wildcard type so the compiler accepts it whatever type argument
     * DetailViewImpl declares. Because of erasure, nothing is checked at run time, so a wrong
     * element type would only fail where an element is used.
     */
    @Override
    @SuppressWarnings("unchecked")
    public DetailController.DetailView<MapElement> detailView() {
        // The detail panel shows map objects, which are the map elements this map selects.
        return (DetailController.DetailView<MapElement>) (DetailController.DetailView<?>) detailView;
    }

    @Override
    public RoutingController.RoutingView routingView() {
        return routingView;
    }

    /**
     * Like every fixed button accessor down to bullseyeImage, this returns the control registered
     * under the same id in onCreate.
     */
    @Override
    public ButtonControl addButton() {
        return controlManager.buttonControl(R.id.add_button);
    }

    @Override
    public ButtonControl centerOnUserLocationButton() {
        return controlManager.buttonControl(R.id.center_on_user_location_button);
    }

    @Override
    public ButtonControl driveModeButton() {
        return controlManager.buttonControl(R.id.drive_mode_button);
    }

    @Override
    public ButtonControl centerOnUserLocationDriveModeButton() {
        return controlManager.buttonControl(R.id.center_on_user_location_drive_mode_button);
    }

    @Override
    public ButtonControl backButton() {
        return controlManager.buttonControl(R.id.back_button);
    }

    @Override
    public ButtonControl checkInOnSocialMediaButton() {
        return controlManager.buttonControl(R.id.check_in_on_social_media_button);
    }

    @Override
    public ButtonControl hamburgerMenuButton() {
        return controlManager.buttonControl(R.id.hamburger_button);
    }

    @Override
    public ButtonControl layersButton() {
        return controlManager.buttonControl(R.id.layers_button);
    }

    @Override
    public ButtonControl routingButton() {
        return controlManager.buttonControl(R.id.routing_button);
    }

    @Override
    public ButtonControl searchButton() {
        return controlManager.buttonControl(R.id.search_button);
    }

    @Override
    public ButtonControl zoomInButton() {
        return controlManager.buttonControl(R.id.zoom_in_button);
    }

    @Override
    public ButtonControl zoomOutButton() {
        return controlManager.buttonControl(R.id.zoom_out_button);
    }

    @Override
    public ButtonControl terrainReportButton() {
        return controlManager.buttonControl(R.id.terrain_report_button);
    }

    @Override
    public ButtonControl emergencyButton() {
        return controlManager.buttonControl(R.id.emergency_button);
    }

    @Override
    public ButtonControl recordActivityButton() {
        return controlManager.buttonControl(R.id.record_activity_button);
    }

    @Override
    public ButtonControl bookingButton() {
        return controlManager.buttonControl(R.id.booking_button);
    }

    @Override
    public ButtonControl confirmAddPointButton() {
        return controlManager.buttonControl(R.id.confirm_add_point_button);
    }

    @Override
    public ButtonControl coordinatesAddButton() {
        return controlManager.buttonControl(R.id.coordinates_add_button);
    }

    @Override
    public ButtonControl confirmRemovePointButton() {
        return controlManager.buttonControl(R.id.confirm_remove_point_button);
    }

    @Override
    public ButtonControl cancelButton() {
        return controlManager.buttonControl(R.id.cancel_button);
    }

    @Override
    public ImageControl bullseyeImage() {
        return controlManager.imageControl(R.id.bullseye_image);
    }

    @Override
    public ButtonControl getCustomActionButton(MapAction<?> customAction) {
        // Returns null when the action was never added, after removeCustomActions cleared it, or
        // while the runnable posted by addCustomAction has not run yet.
        Integer buttonId = customActionButtonIds.get(customAction.getId());
        return buttonId != null ? controlManager.buttonControl(buttonId) : null;
    }

    /**
     * Adds a round button with the action icon to the custom actions column.
     */
    @Override
    public void addCustomAction(MapAction<?> customAction, MapUI.ActionIconLoadedCallback callback) {
        // All of the work is posted, so this method returns before the button exists. The callback
        // is the only signal that the button is ready.
        runOnUiThread(() -> {
            ImageButton button = new ImageButton(this);
            // A generated id cannot clash with the ids from the layout. This matters because the
            // same controlManager holds both.
            int buttonId = View.generateViewId();
            button.setId(buttonId);
            // Converts 48 dp to pixels. At density 2.0 the button is 96 by 96 px with a 16 px top
            // margin (8 dp). At 2.625 it is 126 px. The int cast truncates any fraction.
            int size = (int) (48 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
            customActionsContainer.addView(button, params);
            // Must come before the buttonControl lookup below, which finds the control by this id.
            controlManager.addControl(buttonId, button);
            // Adding an action whose id is already present replaces the mapping. The earlier
            // button stays in the column but can no longer be reached through
            // getCustomActionButton.
            customActionButtonIds.put(customAction.getId(), buttonId);

            ButtonControl buttonControl = controlManager.buttonControl(buttonId);
            // The image is set only when the action has an icon. The callback still receives the
            // control either way.
            if (customAction.getIcon() != null) {
                buttonControl.setImage(customAction.getIcon());
            }
            if (callback != null) {
                callback.handleCompleted(buttonControl);
            }
        });
    }

    @Override
    public void removeCustomActions() {
        runOnUiThread(() -> {
            // Views and ids are cleared in the same runnable, so getCustomActionButton never
            // returns an id whose view was removed.
            customActionsContainer.removeAllViews();
            customActionButtonIds.clear();
        });
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    @Override
    public LabelControl loadingMessageLabel() {
        return controlManager.labelControl(R.id.loading_message_label);
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        // Both alerts are built once in onCreate. The controller gets the same instance on every
        // call.
        return errorAlert;
    }

    @Override
    public AlertWithButtonsControl okAlert() {
        return okAlert;
    }

    @Override
    public BannerCarouselView bannerCarouselView() {
        return bannerCarouselView;
    }

    @Override
    public MapMessageView mapMessageView() {
        return messageListView;
    }

    //endregion

    //region NewMapView: layout

    @Override
    public void layoutForOrientation(boolean landscapeOrientation) {
        // Side panels take a third of the width in landscape and most of it in portrait.
        ViewGroup.LayoutParams params = sidePanelContainer.getLayoutParams();
        // For a screen 1080 px wide, landscape gives 1080 / 3 = 360 px and portrait gives (int)
        // (1080 × 0.85) = 918 px. Both results are truncated to whole pixels.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        params.width = landscapeOrientation ? screenWidth / 3 : (int) (screenWidth * 0.85);
        sidePanelContainer.setLayoutParams(params);
    }

    @Override
    public void layoutDriveModeForOrientation(boolean landscapeOrientation) {
        // Drive mode uses the same side panel widths as the normal layout.
        layoutForOrientation(landscapeOrientation);
    }

    @Override
    public void setHamburgerTracking(boolean enabled) {
        // Turns the boolean into the menu's tracking state, which updates the icon shown in the
        // drawer.
        hamburgerMenuView.updateEvtracesIcon(enabled ? HamburgerMenuController.EVTRACES_STATE.ACTIVE : HamburgerMenuController.EVTRACES_STATE.INACTIVE);
    }

    /**
     * In drive mode only the drive mode buttons stay: the regular user location button gives its
     * place to the drive mode one.
     */
    @Override
    public void adjustButtonsSizeAndPositionForDriveMode(boolean driveModeActive) {
        runOnUiThread(() -> {
            // The whole left_buttons group hides in drive mode. The drive mode centre button is
            // shown only while drive mode is on.
            findViewById(R.id.left_buttons).setVisibility(driveModeActive ? View.GONE : View.VISIBLE);
            findViewById(R.id.center_on_user_location_drive_mode_button).setVisibility(driveModeActive ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * The drive mode centre button shows whether the camera follows the user (active) or not.
     */
    @Override
    public void centerOnUserLocationDriveModeButtonAdjustUI(boolean active) {
        // The selected state drives the drawable state of the button, so its look follows whether
        // the camera follows the user.
        runOnUiThread(() -> findViewById(R.id.center_on_user_location_drive_mode_button).setSelected(active));
    }

    //endregion

    //region NewMapView: hamburger menu

    @Override
    public void showHamburgerMenu(HamburgerMenuController hamburgerMenuController) {
        // Opens from the start edge, the same edge that item selection, the header back button and
        // onBackPressed close.
        runOnUiThread(() -> drawerLayout.openDrawer(Gravity.START));
    }

    @Override
    public void hideHamburgerMenu() {
        runOnUiThread(() -> drawerLayout.closeDrawer(Gravity.START));
    }

    //endregion

    //region NewMapView: side panels

    @Override
    public void showLayersPanel(MapSpec mapSpec, MapUI.ActionCompletedCallback callback) {
        runOnUiThread(() -> {
            // A new layer list is built every time, set up from the current map spec.
            MapLayerListViewImpl layerListView = new MapLayerListViewImpl(this);
            layerListView.setup(mapSpec);
            showSidePanel(layerListView);
            // The callback runs only after the panel has been added to the container.
            if (callback != null) {
                callback.handleCompleted();
            }
        });
    }

    @Override
    public void hideLayersPanel() {
        // The layers, search and tileset panels share one container. Hiding any of them clears
        // whichever one is showing.
        hideSidePanel();
    }

    @Override
    public void showSearchPanel(MapSpec mapSpec, MapUI.ActionCompletedCallback callback) {
        runOnUiThread(() -> {
            // The search panel is a fragment rather than a plain view, so the container is cleared
            // and shown here instead of going through showSidePanel.
            sidePanelContainer.removeAllViews();
            sidePanelContainer.setVisibility(View.VISIBLE);
            // A null application id reaches the fragment as 0.
            Integer applicationId = mapSpec.getApplicationId();
            MapObjectListFragment fragment = MapObjectListFragment.newInstance(mapSpec.getMapBundleId(), mapSpec.getMapId(),
                    applicationId != null ? applicationId : 0, mapSpec.isShowCalculatedDistance(),
                    mapSpec.getSearchableObjectSortMethod(), mapSpec.getMapObjectListMode(),
                    mapSpec.getProjectionProxy(), controller.getDataManager());
            // commitNow attaches the fragment synchronously, so setData on the next line finds it
            // ready. The AllowingStateLoss variant avoids an exception when this runs after the
            // state was saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.side_panel_container, fragment).commitNowAllowingStateLoss();
            // The list gets the spec's searchable objects after the fragment is in place.
            fragment.setData(mapSpec.getSearchableObjects());
            if (callback != null) {
                callback.handleCompleted();
            }
        });
    }

    @Override
    public void hideSearchPanel() {
        hideSidePanel();
    }

    @Override
    public void showMapTilesetListPanel() {
        runOnUiThread(() -> {
            MapTilesetListViewImpl panel = new MapTilesetListViewImpl(this);
            // Closing only hides the panel. Asking for a new tileset hides the panel first and
            // then starts the download through the controller.
            panel.setup(new MapTilesetListController.MapTilesetListListener() {
                @Override
                public void handleClose() {
                    hideMapTilesetListPanel();
                }

                @Override
                public void handleDownloadNewTileset() {
                    hideMapTilesetListPanel();
                    controller.downloadMapTileset();
                }
            });
            showSidePanel(panel);
        });
    }

    @Override
    public void hideMapTilesetListPanel() {
        hideSidePanel();
    }

    /**
     * Runs in place and must be called on the UI thread. Both callers here call it from inside
     * runOnUiThread. The search fragment is removed first so it cannot stay over the new panel.
     */
    private void showSidePanel(View panel) {
        removeSidePanelFragments();
        sidePanelContainer.removeAllViews();
        sidePanelContainer.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sidePanelContainer.setVisibility(View.VISIBLE);
    }

    private void hideSidePanel() {
        // Posted, so the hide methods may be called from any thread.
        runOnUiThread(() -> {
            removeSidePanelFragments();
            sidePanelContainer.removeAllViews();
            sidePanelContainer.setVisibility(View.GONE);
        });
    }

    private void removeSidePanelFragments() {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.side_panel_container);
        if (fragment != null) {
            // Unlike the search panel's commitNow, this removal is asynchronous and completes
            // after the method returns.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    //endregion

    //region NewMapView: detail panel

    @Override
    public void openDetailPanel() {
        runOnUiThread(() -> {
            // The two panel states differ only in height: MATCH_PARENT means opened and
            // WRAP_CONTENT means previewed. isDetailPanelOpened and isDetailPanelPreviewed read
            // exactly this.
            setDetailPanelHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            detailView.setVisibility(View.VISIBLE);
            detailView.expandHeader();
        });
    }

    @Override
    public void previewDetailPanel() {
        runOnUiThread(() -> {
            setDetailPanelHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            detailView.setVisibility(View.VISIBLE);
            detailView.collapseHeader();
        });
    }

    @Override
    public void closeDetailPanel(boolean animated) {
        // Only the visibility changes. The height stays as it was until the next open or preview
        // sets it.
        runOnUiThread(() -> detailView.setVisibility(View.GONE));
    }

    @Override
    public boolean isDetailPanelPreviewed() {
        // Read on the caller's thread, so a change still waiting in a posted runnable is not yet
        // reflected. Visible with any height other than MATCH_PARENT counts as a preview.
        return detailView.getVisibility() == View.VISIBLE && detailView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isDetailPanelOpened() {
        return detailView.getVisibility() == View.VISIBLE && detailView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void lockDetailPanel() {
        // The enabled flag is the only thing lock and unlock change on the panel.
        detailView.setEnabled(false);
    }

    @Override
    public void unlockDetailPanel() {
        detailView.setEnabled(true);
    }

    private void setDetailPanelHeight(int height) {
        // Relies on the panel already having layout params, which it gets from the layout it was
        // inflated from.
        ViewGroup.LayoutParams params = detailView.getLayoutParams();
        params.height = height;
        detailView.setLayoutParams(params);
    }

    //endregion

    //region NewMapView: GPS recorder and recorded activity panels

    @Override
    public void openGPSRecorderPanel(String mapBundleId, String mapId, RecordActivityController.RecordActivityListener listener, MapUI.ActionCompletedCallback callback) {
        runOnUiThread(() -> {
            // Passes null for the recorded activity id and false for shared.
            // openRecordActivityPanel passes both of these from its own arguments instead.
            gpsRecorderView.setup(mapBundleId, mapId, null, null, false, listener, gpsRecorderLayer);
            // The layer is made visible before it is asked to open. The close methods do the
            // reverse, closing before hiding.
            gpsRecorderLayer.setVisibility(View.VISIBLE);
            gpsRecorderLayer.openLayer(true);
            if (callback != null) {
                callback.handleCompleted();
            }
        });
    }

    @Override
    public void openGPSRecorderPanelPreview() {
        runOnUiThread(() -> {
            gpsRecorderLayer.setVisibility(View.VISIBLE);
            gpsRecorderLayer.openPreview(true);
        });
    }

    @Override
    public boolean canCloseGPSRecorderPanel() {
        // Read directly from the layer without going through the UI thread.
        return gpsRecorderLayer.getCanClose();
    }

    @Override
    public void closeGPSRecorderPanel() {
        runOnUiThread(() -> {
            // The layer is closed first and then hidden, and isGPSPanelOpen tests that visibility.
            gpsRecorderLayer.closeLayer(true);
            gpsRecorderLayer.setVisibility(View.GONE);
        });
    }

    @Override
    public void expandGPSRecorderPanel() {
        runOnUiThread(() -> gpsRecorderLayer.openLayer(true));
    }

    @Override
    public void minimizeGPSRecorderPanel() {
        runOnUiThread(() -> gpsRecorderLayer.openPreview(true));
    }

    @Override
    public void minimizeOrRestoreGPSRecorderPanel() {
        runOnUiThread(() -> {
            // A layer that is fully open drops to preview. A closed or previewed layer opens
            // fully. Calling this twice in a row from fully open ends fully open again.
            if (!gpsRecorderLayer.isClosed() && !gpsRecorderLayer.isInPreviewMode()) {
                gpsRecorderLayer.openPreview(true);
            } else {
                gpsRecorderLayer.openLayer(true);
            }
        });
    }

    @Override
    public void collapseGPSRecorderPanel() {
        // Collapse and minimize both leave the layer in preview.
        runOnUiThread(() -> gpsRecorderLayer.openPreview(true));
    }

    @Override
    public void openRecordActivityPanel(String mapBundleId, String mapId, String recordedActivityId, boolean shared, RecordActivityController.RecordActivityListener listener, MapUI.ActionCompletedCallback callback) {
        runOnUiThread(() -> {
            // Set up with the recorded activity id and its shared flag from the caller.
            recordActivityView.setup(mapBundleId, mapId, null, recordedActivityId, shared, listener, recordActivityLayer);
            recordActivityLayer.setVisibility(View.VISIBLE);
            recordActivityLayer.openLayer(true);
            if (callback != null) {
                callback.handleCompleted();
            }
        });
    }

    @Override
    public void openRecordActivityPanelPreview() {
        runOnUiThread(() -> {
            recordActivityLayer.setVisibility(View.VISIBLE);
            recordActivityLayer.openPreview(true);
        });
    }

    @Override
    public boolean canCloseRecordActivityPanel() {
        return recordActivityLayer.getCanClose();
    }

    @Override
    public boolean totallyCollapseRecordActivityPanel() {
        // Checked on the caller's thread. Returns false and changes nothing when the layer is
        // hidden, and returns true as soon as the preview has been posted.
        if (recordActivityLayer.getVisibility() != View.VISIBLE) {
            return false;
        }
        runOnUiThread(() -> recordActivityLayer.openPreview(true));
        return true;
    }

    @Override
    public void closeRecordActivityPanel() {
        runOnUiThread(() -> {
            // Closed and then hidden, in the same order as the GPS recorder layer.
            recordActivityLayer.closeLayer(true);
            recordActivityLayer.setVisibility(View.GONE);
        });
    }

    @Override
    public void expandRecordActivityPanel() {
        runOnUiThread(() -> recordActivityLayer.openLayer(true));
    }

    @Override
    public void minimizeOrRestoreRecordActivityPanel() {
        runOnUiThread(() -> {
            // Same toggle as the GPS recorder: fully open goes to preview, anything else opens
            // fully.
            if (!recordActivityLayer.isClosed() && !recordActivityLayer.isInPreviewMode()) {
                recordActivityLayer.openPreview(true);
            } else {
                recordActivityLayer.openLayer(true);
            }
        });
    }

    @Override
    public void collapseRecordActivityPanel() {
        runOnUiThread(() -> recordActivityLayer.openPreview(true));
    }

    @Override
    public boolean isGPSPanelOpen() {
        // Only visibility is tested, so a layer in preview mode still counts as open.
        return gpsRecorderLayer.getVisibility() == View.VISIBLE;
    }

    //endregion

    //region NewMapView: page panels

    @Override
    public void showHTMLPanel(String localFilePath, boolean navigateToDefaultBrowser, MapUI.ActionCompletedCallback callback) {
        runOnUiThread(() -> {
            // A new HTML view is made for each call, with the browser flag set before the path it
            // should open.
            HtmlTabView htmlTabView = new HtmlTabView(this);
            htmlTabView.setNavigateToDefaultBrowser(navigateToDefaultBrowser);
            htmlTabView.setUrlOrPathToOpen(localFilePath);
            showFullPanel(htmlTabView);
            if (callback != null) {
                callback.handleCompleted();
            }
        });
    }

    @Override
    public void hideHTMLPanel() {
        hideFullPanel();
    }

    @Override
    public void showDynamicViewPanel(DynamicViewTab tab, MapUI.ActionCompletedCallback callback) {
        runOnUiThread(() -> {
            // Dynamic views are fragments, so the container is cleared and shown here before the
            // fragment replaces its content.
            fullPanelContainer.removeAllViews();
            fullPanelContainer.setVisibility(View.VISIBLE);
            DynamicViewFragment fragment = DynamicViewFragment.newInstance(tab.getDynamicViewId());
            // This commit is asynchronous, so the callback can run before the fragment's view
            // exists.
            getSupportFragmentManager().beginTransaction().replace(R.id.full_panel_container, fragment).commitAllowingStateLoss();
            if (callback != null) {
                callback.handleCompleted();
            }
        });
    }

    @Override
    public void hideDynamicViewPanel() {
        hideFullPanel();
    }

    private void showFullPanel(View panel) {
        // Called only from inside runOnUiThread. Any earlier plain view in the full panel is
        // removed first.
        fullPanelContainer.removeAllViews();
        fullPanelContainer.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fullPanelContainer.setVisibility(View.VISIBLE);
    }

    private void hideFullPanel() {
        runOnUiThread(() -> {
            // A dynamic view fragment is removed before the views are cleared, so neither kind of
            // full panel survives a hide.
            androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.full_panel_container);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            fullPanelContainer.removeAllViews();
            fullPanelContainer.setVisibility(View.GONE);
        });
    }

    //endregion

    //region NewMapView: banner, state, orientation

    @Override
    public void showBannerCarousel() {
        // Only the visibility changes. What the carousel holds is left alone.
        runOnUiThread(() -> bannerCarouselView.setVisibility(View.VISIBLE));
    }

    @Override
    public void hideBannerCarousel() {
        runOnUiThread(() -> bannerCarouselView.setVisibility(View.GONE));
    }

    /**
     * Puts the camera back where it was before the activity was recreated.
     */
    @Override
    public void loadMapState() {
        // Does nothing when no camera was saved, or when it has already been applied once.
        if (savedMapState != null && savedMapState.containsKey(STATE_CENTER_LATITUDE)) {
            Location center = new Location(savedMapState.getDouble(STATE_CENTER_LATITUDE), savedMapState.getDouble(STATE_CENTER_LONGITUDE));
            // The saved centre is converted with toMapLocation when the controller has a
            // projection proxy, and used as it is otherwise.
            Location mapCenter = controller.getProjectionProxy() != null ? controller.getProjectionProxy().toMapLocation(center) : center;
            // The saved zoom, written as a double, is narrowed to float here.
            mapControl().centerOnLocation(mapCenter, (float) savedMapState.getDouble(STATE_OSM_ZOOM), false, null);
            // Clearing the bundle makes later calls no-ops, so a later camera change is not
            // overwritten by the old state.
            savedMapState = null;
        }
    }

    @Override
    public boolean areSidePanelsClosed() {
        // Only the side panel, the full panel and the drawer count here. The detail panel and the
        // recorder layers are not checked.
        return sidePanelContainer.getVisibility() != View.VISIBLE && fullPanelContainer.getVisibility() != View.VISIBLE
                && !drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public boolean isDeviceInLandscapeMode() {
        // Read from the current resources configuration on each call, not from a stored flag.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void lockDeviceOrientation(Environment.DeviceOrientation desiredDeviceOrientation) {
        // LANDSCAPE allows either landscape side through the sensor, and PORTRAIT fixes portrait.
        // Any other value, including null, locks the current orientation. Calling equals on the
        // constant keeps a null argument from throwing.
        if (Environment.DeviceOrientation.LANDSCAPE.equals(desiredDeviceOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (Environment.DeviceOrientation.PORTRAIT.equals(desiredDeviceOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    public void unlockDeviceOrientation() {
        // Releases the lock to the sensor when the controller allows landscape, and holds portrait
        // otherwise.
        setRequestedOrientation(controller.isLandscapeOrientationAllowed() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    //endregion

    //region EditMapWorkflowController.MapView

    /**
     * Data may be added when the loaded map accepts it and the add action is offered (the
     * controller's rule; the add button itself is hidden while a point is being placed).
     */
    @Override
    public boolean canAddData() {
        // Both methods in this region only pass the question on to the controller.
        return controller.canAddData();
    }

    @Override
    public boolean isLocationWithinMapBounds(Location location) {
        return controller.isLocationWithinMapBounds(location);
    }

    //endregion
}
