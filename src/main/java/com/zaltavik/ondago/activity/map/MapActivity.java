/*
 * Shows one map of a map bundle as a zoomable tile view, places a marker view on it for each map
 * object, and wires buttons, side panels, routing and map-object editing around it. A
 * MapController built in onCreate does most of the decision-making, and the activity acts as its
 * native view: the controller calls back to add, move, hide and reorder widgets, to center or zoom
 * the map, and to show summaries. Setup happens in two stages. onCreate hands the ids to the
 * controller, then initializeUI receives the loaded models, builds the tile view and sets
 * controllerReady, and only after that are lifecycle events forwarded. Marker views live in
 * visibleMarkers, with their origins and anchor offsets kept in side maps so a hidden view can be
 * put back in the same place. Touches on the map first close any open panel; otherwise they go to
 * the controller or fill in the waypoints of the route being edited.
 */
package com.zaltavik.ondago.activity.map;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.view.GestureDetectorCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.raldelio.ondagocommon.application.map.MapController;
import com.raldelio.ondagocommon.application.map.MapWidget;
import com.raldelio.ondagocommon.application.map.NativeMapController;
import com.raldelio.ondagocommon.application.map.action.MapActionController;
import com.raldelio.ondagocommon.application.map.detail.DetailController;
import com.raldelio.ondagocommon.application.map.ui.MapObjectListView;
import com.raldelio.ondagocommon.application.map.ui.MapTabContentView;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailController;
import com.raldelio.ondagocommon.application.routing.RoutingController;
import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.RouteToMapObjectConverter;
import com.raldelio.ondagocommon.map.message.MapMessageOrganizer;
import com.raldelio.ondagocommon.map.message.MapMessageView;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSearchableObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkReceiver;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.routing.RouteEncoder;
import com.raldelio.ondagocommon.ui.NativeTabBar;
import com.raldelio.ondagocommon.ui.banner.BannerCarouselControl;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tab.TabFragmentFactory;
import com.zaltavik.ondago.application.map.MapObjectListFragment;
import com.zaltavik.ondago.application.map.layer.MapLayerListViewImpl;
import com.zaltavik.ondago.application.mapobject.MapObjectDetailViewImpl;
import com.zaltavik.ondago.application.routing.RoutingViewImpl;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.gps.GPSSystemImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.view.messagelist.MessageListView;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.navigation.ActivityParametersManager;
import com.zaltavik.ondago.ui.gps.GPSIndicator;
import com.zaltavik.ondago.ui.map.BaseMapWidgetView;
import com.zaltavik.ondago.ui.map.HighDPIConverter;
import com.zaltavik.ondago.ui.map.MapPathView;
import com.zaltavik.ondago.ui.map.MapPointView;
import com.zaltavik.ondago.ui.map.MapWidgetFactoryImpl;
import com.zaltavik.ondago.ui.tileview.MapAsTilesBitmapDecoder;
import com.zaltavik.ondago.utils.BitmapUtils;
import com.zaltavik.ondago.utils.ExternalResourceUtils;
import com.zaltavik.ondago.utils.GraphicsUtils;
import com.zaltavik.shared.mobile.system.ScreenUtilsKt;
import com.nineoldandroids.animation.Animator;
import com.qozix.tileview.geom.FloatMathHelper;
import com.qozix.tileview.graphics.BitmapRecycler;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the controller's native-view callbacks, it listens to the single and multi summary
 * fragments and to the object list fragment, and it takes deep links through
 * processUrlIfLinkLeadsHere. The MapUI members near the end of the class return fixed values or do
 * nothing.
 */
public class MapActivity extends OndagoActivity implements
        NativeMapController, DeepLinkReceiver,
        MapObjectSummaryFragment.OnFragmentInteractionListener,
        MapObjectListFragment.OnFragmentInteractionListener,
        MapUI
{
    /**
     * Key under which onPrepareOptionsMenu stores a Tab in each tab menu item's intent.
     * onOptionsItemSelected reads it back to know which tab was tapped.
     */
    private static final String INTENT_EXTRA_TAB = "tab";
    /**
     * Read from the launching intent first. When the intent has no value, onCreate falls back to
     * the copy that onSaveInstanceState stored under the same key.
     */
    public static final String PARAM_MAP_BUNDLE_ID = "mapBundleId";
    /**
     * Same lookup order as the bundle id: first the intent, then the saved state.
     */
    public static final String PARAM_MAP_ID = "mapId";
    /**
     * Read only from the intent and passed to controller.setup with the bundle and map ids. It is
     * not restored from saved state.
     */
    public static final String PARAM_MAP_OBJECT_ID = "mapObjectId";
    /**
     * Serializable DeepLinkInfo extra that goes to controller.setup unchanged. It may be null.
     */
    public static final String PARAM_DEEP_LINK_INFO = "deepLinkInfo";
    public static final String PARAM_MAP_BUNDLE = "mapBundle";
    public static final String PARAM_MAP_BUNDLE_ITEM = "mapBundleItem";
    public static final String PARAM_USE_NEW_UI = "useNewUI";

    /**
     * Views currently placed on the tile view. It is synchronized, and the layer status
     * observer walks it on the main thread.
     */
    private Set<View> visibleMarkers;
    /**
     * Created once in onCreate and never reassigned. Nearly every touch, menu action and lifecycle
     * event ends up in one of its handle methods.
     */
    private MapController controller;
    /**
     * Null until initializeUI builds it, and it stays null if the map is missing. That is why
     * onResume and clearAllMapWidgets check it before use.
     */
    private MapTileView tileView;
    /**
     * Origin of each marker view exactly as given to addMapWidget. showWidget(widget, animate)
     * uses it to re-add a view that hideWidget took off the tile view.
     */
    private HashMap<View, Point> originByViews;
    /**
     * Anchor offset of each marker view, as fractions of the view's size. It is reused when a
     * hidden view is shown again. showWidget(widget, origin) fills in (-0.5, -0.5) when a view has
     * no entry.
     */
    private HashMap<View, Point> originOffsetByViews;
    /**
     * Created lazily by getMessageOrganizer and bound to the messages list view.
     */
    private MapMessageOrganizer messageOrganizer;

    private MapBundle mapBundle;
    private MapBundleItem mapBundleItem;
    /**
     * Set by initializeUI and null before it runs. onSaveInstanceState stores the id only once
     * this is set, and most handlers below assume it is non-null.
     */
    private Map map;

    /**
     * Filled while the controller adds tabs in onPrepareOptionsMenu, so the tab panel can switch
     * the matching menu item between its normal and selected icons.
     */
    private HashMap<Tab, MenuItem> tabMenuItemByTabs;
    /**
     * Child index a widget had before bringToFront moved it, keyed by map object id.
     * sendToOriginalZOrder removes the entry when it puts the widget back.
     */
    private HashMap<String, Integer> mapObjectZOrderByMapObjectIds;

    /**
     * The marker image last added by showMapSelectionIndicatorForWidget. The routing button reads
     * its on-screen position to place a waypoint on a path, and the bring-to-front methods stack
     * widgets just below it.
     */
    private ImageView mapSelectionIndicator;
    /**
     * Kept so a running bounce, pulse or slide can be stopped before the next one starts on the
     * same container, and again in cleanUp.
     */
    private YoYo.YoYoString mapObjectDetailAnimation;
    private YoYo.YoYoString sidePanelShowAnimation;
    private YoYo.YoYoString sidePanelHideAnimation;
    private YoYo.YoYoString mapSelectionIndicatorAnimation;

    /**
     * The menu from the most recent onCreate/onPrepareOptionsMenu. It is null before the first
     * menu is built, so callers that touch menu items check it.
     */
    private Menu actionBarMenu;
    private Fragment mapObjectDetailFragment;
    /**
     * Stays false until initializeUI has given the loaded map to the controller. Until then
     * onResume and onPause do not forward active/inactive events.
     */
    private boolean controllerReady;
    /**
     * The single fragment shown in the full-height sliding container. Adding a new one removes
     * this one first.
     */
    private Fragment fullHeightContainerFragment;
    private boolean showTrailsConditionsAction;
    /**
     * Open-state flags kept up to date by the drawer, panel and routing callbacks. onBackPressed
     * reads them to decide which panel to close before leaving.
     */
    private boolean leftMenuOpened;
    private boolean searchOpened;
    private boolean routingOpened;
    private boolean layersMenuOpened;
    private boolean mapTabOpened;
    private MapObjectListViewImpl mapObjectListViewImpl;
    private MapTabContentViewImpl mapTabContentViewImpl;

    private MapAsTilesBitmapDecoder tilesDecoder;
    /**
     * Widgets that draw the route currently loaded in the routing view. They are removed and
     * rebuilt from scratch every time the route loads or changes.
     */
    private List<MapWidget> editedRouteMapWidgets;
    /**
     * Non-null while a route is loaded for editing. During that time, touching widgets does not
     * select them, and a tap on empty map fills the first waypoint that has no location.
     */
    private Route editedRoute;
    /**
     * The last route loaded into the routing view. The routing button passes it to setupRouting
     * again, and finishing with shouldClearRoute sets it to null.
     */
    private Route visibleRoute;
    /**
     * Set just before the object detail activity starts, so onStop does not report the map as
     * closed for that trip. onResume clears it.
     */
    private boolean leavingActivityForMapObjectDetail;

    /**
     * Passes every scale change from the tile view to the controller as a float.
     */
    private MapTileView.OnScaleChangeListener onScaleChangeListener = new MapTileView.OnScaleChangeListener() {
        @Override
        public void onScaleChanged(double scale) {
            controller.handleChangeScale(Double.valueOf(scale).floatValue());
        }
    };

    /**
     * Touch callbacks from the tile view. Selecting widgets, editing waypoints and dragging route
     * markers all begin here.
     */
    private MapTileView.OnMapWidgetTouchListener onMapWidgetTouchListener = new MapTileView.OnMapWidgetTouchListener() {
        @Override
        public boolean canSelectMapWidget() {
            // Selection by touch is turned off while a route is loaded, so taps can place
            // waypoints instead.
            return (editedRoute == null);
        }

        @Override
        public void onMapWidgetsTouched(List<MapWidget> widgets, Point originPoint) {
            // If the touch closed a panel, it is used up and nothing gets selected.
            if (closeDrawers()) {
                return;
            }

            // enable routing from map object
            MapObject routingMapObject = null;
            // The first touched widget whose map object carries a route opens that route in the
            // routing view. The controller's normal selection runs only when no such widget is
            // found.
            for (MapWidget widget : widgets) {
                MapObject mapObject = widget.getMapObject();
                if (mapObject != null && mapObject.getRoute() != null) {
                    routingMapObject = mapObject;
                    break;
                }
            }

            if (routingMapObject != null) {
                setupRouting(routingMapObject.getRoute());
            } else {
                controller.handleMapWidgetsTouched(widgets, originPoint);
            }

            // hide layers menu
            SlidingLayer mapLayersPanel = (SlidingLayer) findViewById(R.id.map_layers_panel);
            if (!mapLayersPanel.isClosed()) {
                mapLayersPanel.closeLayer(true);
            }
        }

        @Override
        public void onMapTouchedButNotOnAnyMapWidget(Point point) {
            if (closeDrawers()) {
                return;
            }

            // For a tap on empty map, the controller is told with null widgets and a null point
            // before any waypoint work.
            controller.handleMapWidgetsTouched(null, null);

            // for routing, set the location of the first waypoint without one
            if (editedRoute != null) {
                if (editedRoute.getWaypoints() != null && editedRoute.getWaypoints().size() > 0) {
                    // Only the first waypoint without a location is filled. The break below ends
                    // the loop even when the projection returns no location, so a single tap never
                    // fills two waypoints.
                    for (Waypoint waypoint : editedRoute.getWaypoints()) {
                        if (waypoint.getLocation() == null) {
                            Location location = map.getProjectionImplementation().pointToLocation(point);
                            if (location != null) {
                                // The map point is converted to scaled pixels and a 100-pixel box
                                // is searched around it. Example: point (200, 100) at zoom 2 gives
                                // pixel (400, 200) and the box 350..450 by 150..250.
                                int pixelX = (int)Math.round(point.getX() * getZoom());
                                int pixelY = (int)Math.round(point.getY() * getZoom());
                                Rect searchRect = new Rect(pixelX - 50, pixelY - 50, pixelX + 50, pixelY + 50);

                                List<MapWidget> widgetList = tileView.getMapWidgetsInRect(searchRect);
                                if (widgetList != null && widgetList.size() > 0) {
                                    // Widgets are checked in order. The first one whose map object
                                    // is not itself a waypoint names the waypoint and stops the
                                    // loop. Each waypoint widget met before it clears the name and
                                    // marks it as coming from the location, and an empty box
                                    // clears it the same way.
                                    for (MapWidget widget : widgetList) {
                                        MapObject mapObject = widget.getMapObject();
                                        if (mapObject != null && mapObject.getWaypoint() == null) {
                                            waypoint.setName(mapObject.getName());
                                            waypoint.setNameFromLocation(false);
                                            break;
                                        }
                                        else {
                                            waypoint.setName(null);
                                            waypoint.setNameFromLocation(true);
                                        }
                                    }
                                }
                                else {
                                    waypoint.setName(null);
                                    waypoint.setNameFromLocation(true);
                                }

                                // Coordinates are rounded to six decimals. Example: 45.12345678
                                // becomes 45123456.78, rounds to 45123457, and ends as 45.123457.
                                location.setLatitude(Math.round(location.getLatitude()*1000000) / (double)1000000 );
                                location.setLongitude(Math.round(location.getLongitude()*1000000) / (double)1000000 );
                                waypoint.setLocation(location);
                            }

                            break;
                        }
                    }
                }
            }

            // hide layers menu
            SlidingLayer mapLayersPanel = (SlidingLayer) findViewById(R.id.map_layers_panel);
            if (!mapLayersPanel.isClosed()) {
                mapLayersPanel.closeLayer(true);
            }

            // hide mapobject detail
            SlidingLayer detailPanel = (SlidingLayer) findViewById(R.id.bottom_sliding_layer);
            if (!detailPanel.isClosed()) {
                detailPanel.closeLayer(true);
            }

            // A route list that is open is folded away and the routing button shown again, as
            // closeDrawers does.
            RoutingViewImpl routingViewImpl = (RoutingViewImpl) findViewById(R.id.routing_view);
            if (routingViewImpl != null && routingViewImpl.isRouteListOpened()) {
                routingViewImpl.hideRouteList();
                ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
                routingButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLongTouch(Point point) {
        }

        @Override
        public void onMapWidgetStartDragging(MapWidget mapWidget) {
            Log.d("MapActivity", "start dragging");
        }

        @Override
        public void onMapWidgetDraggedTo(MapWidget mapWidget, Point mapPosition) {
            Log.d("MapActivity", "moved at " + mapPosition.toString());
        }

        // There are two cases. A dragged route waypoint gets a new name and location, looked up
        // the same way as for a tap. Any other dragged map object gets a new origin and location
        // and is selected again so the summary matches its new place.
        @Override
        public void onMapWidgetDropped(MapWidget mapWidget, Point mapPosition) {
            Log.d("MapActivity", "dropped at " + mapPosition.toString());

            if (mapWidget.getMapObject() != null && mapWidget.getMapObject().getWaypoint() != null) {
                // Same 100-pixel search box around the drop point, in scaled pixels. Example: drop
                // at (50, 80) at zoom 1.5 gives pixel (75, 120).
                int pixelX = (int)Math.round(mapPosition.getX() * getZoom());
                int pixelY = (int)Math.round(mapPosition.getY() * getZoom());
                Rect searchRect = new Rect(pixelX - 50, pixelY - 50, pixelX + 50, pixelY + 50);

                Location location = null;

                List<MapWidget> widgetList = tileView.getMapWidgetsInRect(searchRect);
                if (widgetList != null && widgetList.size() > 0) {
                    for (MapWidget widget : widgetList) {
                        MapObject mapObject = widget.getMapObject();
                        if (mapObject != null && mapObject.getWaypoint() == null) {
                            mapWidget.getMapObject().getWaypoint().setName(mapObject.getName());
                            mapWidget.getMapObject().getWaypoint().setNameFromLocation(false);
                            break;
                        }
                        else {
                            mapWidget.getMapObject().getWaypoint().setName(null);
                            mapWidget.getMapObject().getWaypoint().setNameFromLocation(true);
                        }
                    }
                }
                else {
                    mapWidget.getMapObject().getWaypoint().setName(null);
                    mapWidget.getMapObject().getWaypoint().setNameFromLocation(true);
                }

                // The name is settled before the location. If the projection returns null, the
                // waypoint keeps its old location even though its name may already have changed.
                location = map.getProjectionImplementation().pointToLocation(mapPosition);
                if (location != null) {
                    location.setLatitude(Math.round(location.getLatitude()*1000000) / (double)1000000 );
                    location.setLongitude(Math.round(location.getLongitude()*1000000) / (double)1000000 );
                    mapWidget.getMapObject().getWaypoint().setLocation(location);
                }
            }
            else if (mapWidget.getMapObject() != null) {
                // In this branch the origin is the drop position in map units, rounded to whole
                // numbers. Example: (120.6, 33.2) becomes (121, 33).
                int pixelX = (int)Math.round(mapPosition.getX());
                int pixelY = (int)Math.round(mapPosition.getY());

                Location location = map.getProjectionImplementation().pointToLocation(mapPosition);
                if (location != null) {
                    location.setLatitude(Math.round(location.getLatitude()*1000000) / (double)1000000 );
                    location.setLongitude(Math.round(location.getLongitude()*1000000) / (double)1000000 );
                    // The origin and location change only when the projection returns a location.
                    // Otherwise the object stays where it was, but it is still selected again
                    // below.
                    mapWidget.getMapObject().setOrigin(new Point(pixelX, pixelY));
                    mapWidget.getMapObject().setLocation(location);
                }

                onMapObjectSelected(new MapObjectSearchableObject(mapWidget.getMapObject()), false);
            }
        }
    };

    /**
     * Tells the controller about each scroll, then closes any open panel. It returns whether a
     * panel was closed.
     */
    private MapTileView.OnMapTouchListener onMapTouchListener = new MapTileView.OnMapTouchListener() {
        @Override
        public boolean onMapScrolled() {
            controller.handleMapScrolled();
            return closeDrawers();
        }
    };

    /**
     * Set by initializeUI so that the first global layout applies the map's default zoom and
     * center once, then clears it.
     */
    private boolean setDefaultCenter = false;
    /**
     * A widget that asked to be centered before the tile view's first layout. The layout listener
     * centers on it and clears it, and only the latest request is kept.
     */
    private MapWidget mapWidgetToCenterTileViewOn;
    /**
     * Becomes true on the tile view's first global layout. centerMapAtPosition does nothing before
     * that, and centerMapOnMapWidget defers its work.
     */
    private boolean tileViewReady;
    private MapActionController mapActionController;
    /**
     * Layers whose status observer is already attached. Set.add returns false for a layer seen
     * before, so rebuilding the layers panel never subscribes twice.
     */
    private Set<MapLayer> subscribedStatusLayers = new HashSet<>();

    /**
     * Builds the fixed state and the controller, then starts loading from the intent ids. The map
     * view itself waits for initializeUI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_new);

        visibleMarkers = Collections.synchronizedSet(new HashSet<View>());
        originByViews = new HashMap<>();
        originOffsetByViews = new HashMap<>();
        tabMenuItemByTabs = new HashMap<>();
        mapObjectZOrderByMapObjectIds = new HashMap<>();

        // Both panel helpers exist before any map loads, so getMapObjectListView and
        // getMapTabContentView never return null.
        mapObjectListViewImpl = new MapObjectListViewImpl();
        mapTabContentViewImpl = new MapTabContentViewImpl();

        // Shows the up arrow only when other activities sit below this one in the task.
        if ( !isTaskRoot() ) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        OndagoEngine engine = ondagoEngine();
        // The activity passes itself as the controller's native view, so the controller's later
        // calls come back into the NativeMapController methods below.
        controller = new MapController(engine.networkManager(), engine.audioManager(),
                engine.notificationManager(), engine.resourceManager(), engine.asyncManager(),
                engine.cameraManager(), engine.socialManager(), new MapWidgetFactoryImpl(this,
                engine.networkManager(), engine.jsonParser()), engine.mapBundleDatasource(),
                engine.mapBundleItemDatasource(), engine.mapDatasource(), this, engine.environment(),
                engine.analyticsManager(), engine.navigationManager(), engine.mapContentProvider(),
                engine.settingsManager(), engine.gpsManager(), engine.authenticationManager(),
                engine.fileManager(), engine.featureAvailabilityManager(), engine.eventBus(),
                engine.assetManager(), engine.applicationConfiguration(), engine.accessCodeManager());
        controllerReady = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The intent value comes first. If the intent has none, the id saved by
            // onSaveInstanceState is used, for example after the activity is recreated.
            String mapBundleId = intent.getStringExtra(PARAM_MAP_BUNDLE_ID);
            if (mapBundleId == null && savedInstanceState != null) {
                mapBundleId = savedInstanceState.getString(PARAM_MAP_BUNDLE_ID);

            }
            String mapId = intent.getStringExtra(PARAM_MAP_ID);
            if (mapId == null && savedInstanceState != null) {
                mapId = savedInstanceState.getString(PARAM_MAP_ID);
            }
            String mapObjectId = intent.getStringExtra(PARAM_MAP_OBJECT_ID);
            DeepLinkInfo deepLinkInfo = (DeepLinkInfo) intent.getSerializableExtra(PARAM_DEEP_LINK_INFO);
            if (mapBundleId != null) {
                // With a bundle id, the ids and optional deep link go to the controller, and any
                // summary is removed right away without animation.
                controller.setup(mapBundleId, mapId, mapObjectId, deepLinkInfo);
                hideMapWidgetDetail(false);
            }
            else {
                //no map bundle id specified in intent, go to the app opening deep link
                String startUrl = engine.applicationConfiguration().getAppOpeningDeepLink();
                // Without a bundle id, the app goes to its configured opening deep link instead of
                // showing a map.
                engine.navigationManager().navigateTo(startUrl, false);
            }
            // The action bar starts hidden. initializeUI shows it again only for the older layout.
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        }

        // The loading spinner stays visible until the controller calls handleControllerReady.
        findViewById(R.id.activityIndicator).setVisibility(View.VISIBLE);

        GPSSystemImpl.sharedInstance().checkCurrentLocationSettings(this);
    }

    /**
     * Saves only the bundle and map ids, and only those already loaded, so onCreate can find them
     * again when the intent lacks them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mapBundle != null) {
            outState.putString(PARAM_MAP_BUNDLE_ID, mapBundle.getId());
        }
        if (map != null) {
            outState.putString(PARAM_MAP_ID, map.getId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        cleanUp();
        super.onDestroy();
    }

    /**
     * The object list panel is closed without animation when the app goes to the background.
     */
    @Override
    protected void onEnteringBackgroundMode() {
        super.onEnteringBackgroundMode();
        controller.handleEnteringBackgroundMode();
        if (mapObjectListViewImpl != null) {
            mapObjectListViewImpl.hide(false);
        }
    }

    @Override
    protected void onLeavingBackgroundMode() {
        super.onLeavingBackgroundMode();
        controller.handleLeavingBackgroundMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(deviceLockBroadcastReceiver);
        if (controller != null && controllerReady) {
            controller.handleControllerBecomeInactive();
        }
        removeFullHeightContainerFragment();
        hideMapWidgetDetail(false);
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume and unregistered in onPause, so it is registered
        // exactly while the activity is resumed. ACTION_USER_PRESENT arrives when the user unlocks
        // the device.
        registerReceiver(deviceLockBroadcastReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        super.onResume();
        OndagoEngine engine = OndagoEngine.newInstance(this);

        if (tileView != null) {
            tileView.resume();
        }

        // Refreshes the title in case the content language changed while the activity was paused.
        if (map != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(map.getName().get(engine.settingsManager().getContentDisplayLanguage()));
        }

        if (controller != null && controllerReady) {
            controller.handleControllerBecomeActive(isStartGPSServiceAllowed());
        }

        // Coming back from the object detail activity clears the flag, so a later onStop reports
        // the map as closed again.
        leavingActivityForMapObjectDetail = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.handleMapVisible();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for the object detail screen does not count as closing the map.
        if(!leavingActivityForMapObjectDetail) {
            controller.handleMapClosed();
        }
    }

    /**
     * Each back press closes at most one thing, in this order: left drawer, search list, layers
     * panel, routing view. Only when none is open does it clean up and leave.
     */
    @Override
    public void onBackPressed() {
        if (leftMenuOpened) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.closeDrawers();
            }
        } else if (searchOpened) {
            if (mapObjectListViewImpl != null) {
                mapObjectListViewImpl.hide(true);
            }
        } else if (layersMenuOpened) {
            SlidingLayer mapLayersPanel = (SlidingLayer) findViewById(R.id.map_layers_panel);
            if (mapLayersPanel != null) {
                mapLayersPanel.closeLayer(true);
            }
        } else if (routingOpened) {
            RoutingViewImpl routingViewImpl = (RoutingViewImpl) findViewById(R.id.routing_view);
            if (routingViewImpl != null) {
                routingViewImpl.handleBackPressed();
            }
        } else {
            cleanUp();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        actionBarMenu = menu;

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_map, menu);
        actionBarMenu = menu;

        // Visible only after addTrailsConditionsAction has set showTrailsConditionsAction.
        MenuItem trailConditionsItem = actionBarMenu.findItem(R.id.action_trails_conditions);
        if (trailConditionsItem != null) {
            trailConditionsItem.setVisible(showTrailsConditionsAction);
        }


        actionBarMenu.findItem(R.id.action_share_location);

        // The controller adds each map tab through this bar. Every tab becomes an always-shown
        // action item whose intent carries the Tab for onOptionsItemSelected. removeAllTabs can
        // stay empty because the menu was just cleared.
        controller.handlePrepareMapTabs(new NativeTabBar() {
            @Override
            public void removeAllTabs() {
            }

            @Override
            public void addTab(Tab tab) {
                MenuItem newItem = menu.add(tab.getName().get(ondagoEngine().environment().currentLocale()));

                Intent intent = new Intent();
                intent.putExtra(INTENT_EXTRA_TAB, tab);
                newItem.setIntent(intent);

                newItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                newItem.setIcon(ExternalResourceUtils.loadForTab(tab.getIconFileName(), tab, MapActivity.this));
                tabMenuItemByTabs.put(tab, newItem);
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            cleanUp();
            finish();
        } else if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_center_on_user_position) {
            controller.handleCenterMapOnUserPositionActionTouched();
            return true;
        } else if (id == R.id.action_list_points) {
            controller.handleListPointsActionTouched();
            return true;
        } else if (id == R.id.action_take_photo) {
            controller.handleSharePhotoTouched();
            return true;
        } else if (id == R.id.action_trails_conditions) {
            controller.showTrailConditions();
            return true;
        } else if (id == R.id.action_share_location) {
            controller.handleShareLocationButtonSelected();
            return true;
        }
        else if (id == R.id.action_admin) {
            OndagoApplication
                    .sharedInstance()
                    .getEngine()
                    .navigationManager()
                    .navigateToMapAdmin(mapBundle.getId(), map.getId());
        }
        else {
            // A tab item must carry the intent set in onPrepareOptionsMenu. Its Tab extra goes to
            // the controller unchanged.
            Intent intent = item.getIntent();
            Tab tab = (Tab) intent.getSerializableExtra(INTENT_EXTRA_TAB);
            controller.handleTabSelected(tab);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // OnFragmentInteractionListener methods

    @Override
    public void onMapObjectSummaryMoreButtonTouched(MapObject mapObject) {
        controller.handleShowMoreForMapObject(mapObject);
    }

    @Override
    public void onMapObjectSelected(SearchableObject searchableObject, boolean animatedScroll) {
        // Only map-object search results are passed on; other kinds of searchable object are
        // ignored.
        if (searchableObject instanceof MapObjectSearchableObject) {
            controller.handleMapObjectSelected(((MapObjectSearchableObject) searchableObject).getMapObject(), animatedScroll, false);
        }
    }

    @Override
    public void onMapObjectSummaryNavigateButtonTouched(MapObject mapObject) {
        controller.handleNavigateLinkToMapObject(mapObject);
    }

    /**
     * Starts a route from a summary card, or adds to the route already being edited, using the
     * card's map object as a waypoint.
     */
    @Override
    public void onMapObjectSummaryRoutingButtonTouched(MapObject mapObject) {
        // Clears the widget selection first, the same way a tap on empty map does.
        controller.handleMapWidgetsTouched(null, null);

        if (mapObject != null) {
            Location location = mapObject.getLocation();
            // For a path, the location is taken from the selection indicator's bottom-center
            // instead of the object's own location. Example: indicator at (390, 560), 40 by 48
            // pixels, zoom 2: x = 410 and y = 608, which give map point (205, 304).
            if ("path".equals( mapObject.getType() )) {
                if (mapSelectionIndicator != null) {
                    float selX = mapSelectionIndicator.getX() + (float)mapSelectionIndicator.getWidth() / 2f;
                    float selY = mapSelectionIndicator.getY() + (float)mapSelectionIndicator.getHeight();
                    selX = Math.round(selX);
                    selX = selX / getZoom();
                    selY = selY / getZoom();
                    Point point = new Point(selX, selY);
                    location = map.getProjectionImplementation().pointToLocation(point);
                }
            }

            // While a route is being edited, the first waypoint without a location gets this
            // object's name and location. A new waypoint is added at the end only when every
            // waypoint already has a location.
            if (editedRoute != null) {
                for (Waypoint editedWaypoint : editedRoute.getWaypoints()) {
                    if (editedWaypoint.getLocation() == null) {
                        editedWaypoint.setName(mapObject.getName());
                        editedWaypoint.setLocation(location);
                        return;
                    }
                }

                editedRoute.getWaypoints().add(newWaypointFromMapObject(mapObject, location));
            }
            else {
                // With no route being edited, a new one-waypoint route for the current bundle and
                // map opens in the routing view.
                Route route = new Route(mapBundle.getId(), map.getId());
                Waypoint waypoint = new Waypoint();
                waypoint.setName(mapObject.getName());
                waypoint.setLocation(location);
                route.setWaypoints(ArrayUtils.newList(waypoint));
                setupRouting(route);
            }
        }
    }

    /**
     * The given location is used when it is present; otherwise the map object's own location. The
     * name always comes from the map object.
     */
    private Waypoint newWaypointFromMapObject(MapObject mapObject, Location location) {
        Waypoint waypoint = new Waypoint();
        waypoint.setName(mapObject.getName());
        if (location != null) {
            waypoint.setLocation(location);
        }
        else {
            waypoint.setLocation(mapObject.getLocation());
        }

        return waypoint;
    }

    /**
     * Passes visibility changes from the list to the controller, for map-object results only.
     */
    @Override
    public void onMapObjectVisibilityChanged(SearchableObject searchableObject, boolean visible) {
        if (searchableObject instanceof MapObjectSearchableObject) {
            controller.handleMapObjectVisibilityChanged(((MapObjectSearchableObject) searchableObject).getMapObject(), visible);
        }
    }

    // private methods

    private void addMapObjectDetailFragment(final List<MapWidget> mapWidgets, float zoomLevel) {
        // Only one summary fragment is ever attached: any earlier one is removed before the new
        // one is built.
        if (mapObjectDetailFragment != null) {
            removeMapObjectDetailFragment();
        }

        // Two or more entries give the multi-object summary, which reports selection changes to
        // the controller. Null entries are skipped, so two entries with one null still produce the
        // multi fragment with a single object.
        if (mapWidgets.size() > 1) {
            ArrayList<MapObject> mapObjects = new ArrayList<>();
            for (MapWidget widget : mapWidgets) {
                if (widget != null) {
                    mapObjects.add(widget.getMapObject());
                }
            }

            if (mapObjects.size() > 0) {
                MultiMapObjectSummaryFragment multiMapObjectSummaryFragment = MultiMapObjectSummaryFragment.newInstance(mapObjects, zoomLevel, map.isShowCalculatedDistance());
                multiMapObjectSummaryFragment.setMultiMapObjectSummaryListener(new MultiMapObjectSummaryFragment.MultiMapObjectSummaryListener() {
                    @Override
                    public void onMapObjectSelectedChanged(MapObject previousMapObject, MapObject mapObject) {
                        controller.handleMultiMapObjectSelectionChange(previousMapObject, mapObject);
                    }
                });

                mapObjectDetailFragment = multiMapObjectSummaryFragment;
            }
        }
        else if (mapWidgets.size() == 1 && mapWidgets.get(0) != null) {
            // Exactly one non-null widget gives the single-object summary. An empty list adds
            // nothing, and the field stays null.
            mapObjectDetailFragment = MapObjectSummaryFragment.newInstance(mapWidgets.get(0).getMapObject(), zoomLevel, map.isShowCalculatedDistance());
        }

        if (mapObjectDetailFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapObjectDetailContainer, mapObjectDetailFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Committing the removal and clearing the field together means a second call does nothing.
     */
    private void removeMapObjectDetailFragment() {
        if (mapObjectDetailFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(mapObjectDetailFragment);
            fragmentTransaction.commit();
            mapObjectDetailFragment = null;
        }
    }

    /**
     * Replaces whatever panel fragment is shown. While the activity is finishing, nothing is
     * committed and the field is left as it was.
     */
    private void addFullHeightContainerFragment(Fragment fragment) {
        if (fullHeightContainerFragment != null) {
            removeFullHeightContainerFragment();
        }

        if (!isFinishing()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fullHeightContainer, fragment);
            fragmentTransaction.commit();
            fullHeightContainerFragment = fragment;
        }
    }

    /**
     * Skipped while finishing, and then the field keeps pointing at the old fragment.
     */
    private void removeFullHeightContainerFragment() {
        if (fullHeightContainerFragment == null) {
            return;
        }

        if (!isFinishing()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fullHeightContainerFragment);
            fragmentTransaction.commit();
            fullHeightContainerFragment = null;
        }
    }

    /**
     * Runs from onDestroy and also before leaving by back or home, so it can run twice for one
     * activity. It removes all markers, stops animations, clears the tab and z-order maps, and
     * stops map content and audio.
     */
    private void cleanUp() {
        clearAllMapWidgets();

        if (mapObjectDetailAnimation != null) {
            mapObjectDetailAnimation.stop(true);
        }

        if (sidePanelShowAnimation != null) {
            sidePanelShowAnimation.stop(true);
        }

        if (sidePanelHideAnimation != null) {
            sidePanelHideAnimation.stop(true);
        }

        if (mapSelectionIndicatorAnimation != null) {
            mapSelectionIndicatorAnimation.stop(true);
        }

        if (tabMenuItemByTabs != null) {
            tabMenuItemByTabs.clear();
        }
        if (mapObjectZOrderByMapObjectIds != null) {
            mapObjectZOrderByMapObjectIds.clear();
        }

        ondagoEngine().mapContentProvider().stop();
        ondagoEngine().audioManager().stop();
    }

    /**
     * Closes the layers panel, the route list and the search list if any are open. It returns true
     * if at least one was closed, so touch handlers can use up the touch.
     */
    private boolean closeDrawers() {
        boolean someoneClosed = false;

        SlidingLayer mapLayersPanel = (SlidingLayer) findViewById(R.id.map_layers_panel);
        if (!mapLayersPanel.isClosed()) {
            mapLayersPanel.closeLayer(true);
            someoneClosed = true;
        }

        RoutingViewImpl routingViewImpl = (RoutingViewImpl) findViewById(R.id.routing_view);
        if (routingViewImpl != null && routingViewImpl.isRouteListOpened()) {
            routingViewImpl.hideRouteList();
            ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
            routingButton.setVisibility(View.VISIBLE);
            someoneClosed = true;
        }

        if (mapObjectListViewImpl != null && mapObjectListViewImpl.visible) {
            mapObjectListViewImpl.hide(true);
            someoneClosed = true;
        }

        return someoneClosed;
    }

    /**
     * Receives the loaded models and builds everything that depends on them: map actions, buttons,
     * the tile view and its listeners. Then it finishes controller setup and marks it ready.
     */
    @Override
    public void initializeUI(MapBundle mapBundle, MapBundleItem mapBundleItem, final Map map) {
        // Read by the first global layout below, so the default zoom and center are applied only
        // after the view has a size.
        setDefaultCenter = true;

        this.mapBundle = mapBundle;
        this.mapBundleItem = mapBundleItem;
        this.map = map;

        OndagoEngine engine = ondagoEngine();
            //logic to handle case where id is known, but map isn't found or available in catalog
        if (map == null) {
            // A missing map goes back to startup when there is no catalog. Otherwise a dialog
            // offers the store or closes the activity.
            if( !OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isCatalogAvailable()) {
                OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToStartup(null, false, false);
            } else {
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(MapActivity.this);
                alertBuilder.setTitle(R.string.mandatory_update_title);
                alertBuilder.setMessage(R.string.mandatory_update_message);
                alertBuilder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OndagoEngine engine = ondagoEngine();
                        engine.navigationManager().navigateToStore();
                        finish();
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertBuilder.setCancelable(true);
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }

            // The menu is rebuilt even on this early return. tileView stays null and
            // controllerReady stays false, so lifecycle forwarding never starts for this activity.
            supportInvalidateOptionsMenu();
            return;
        }
            //end logic to handle case where map isn't found/is removed
        MapActionController.MapActionView mapActionView = new MapActionController.MapActionView() {
            @Override
            public void showMapTilesetListPanel() {

            }

            @Override
            public AlertWithOkButtonControl errorAlert() {
                return new AlertWithOkButtonControlImpl(MapActivity.this);
            }
        };
        mapActionController = new MapActionController(mapActionView,
                engine.mapService(),
                engine.resourceManager(),
                engine.applicationConfiguration(),
                engine.publisherService(),
                engine.securityManager(),
                engine.alertManager(),
            null,
                engine.analyticsManager(),
                engine.gpsManager());
        // Map actions are configured from the bundle flags. The listener shows or hides the
        // matching floating buttons.
        mapActionController.setup(mapBundle.isEmergencyActionAvailable(),
                mapBundle.isTerrainReportActionAvailable(),
                null,
                mapBundle.getPublisherId(),
                mapBundle.getId(),
                map.getId(),
                new MapActionController.MapActionControllerListener() {
                    @Override
                    public void handleMapActionVisibilityChanged(String mapActionType, boolean visible, boolean enabled) {
                        // The emergency and report buttons follow the visible flag. The add button
                        // follows the enabled flag instead.
                        if ("emergency".equals(mapActionType)) {
                            ((ImageButton) findViewById(R.id.emergency_button)).setVisibility(!visible ? View.GONE : View.VISIBLE);
                        } else if ("terrainReport".equals(mapActionType)) {
                            ((ImageButton) findViewById(R.id.report_button)).setVisibility(!visible ? View.GONE : View.VISIBLE);
                        }
                        else if ("addMapObject".equals(mapActionType)) {
                            ((ImageButton) findViewById(R.id.add_button)).setVisibility(!enabled ? View.GONE : View.VISIBLE);
                        }
                    }

                    @Override
                    public void handleMapActionEnabledChanged(String mapActionType, boolean enabled) {

                    }

                    @Override
                    public void handleMapActionCompleted(String mapActionType) {

                    }

                    @Override
                    public void handleMapActionFailed(String mapActionType, OndagoError error) {

                    }
                });

        OndagoApplication.sharedInstance().getEngine().applicationConfiguration();
        ((ImageButton)findViewById(R.id.report_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapActionController.executeReportAction();
            }
        });

        ((ImageButton)findViewById(R.id.emergency_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapActionController.executeEmergencyAction();
            }
        });

        ((ImageButton)findViewById(R.id.add_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no object and no position, setupEditMapObject creates a new point at the
                // center of the screen and opens its editor.
                setupEditMapObject(null, null, false);
            }
        });


        // The floating-button layout is used when either the bundle or the app configuration asks
        // for it. Otherwise the action bar shows the map name.
        if (mapBundle.isUseNewMapUI() || OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isUseNewUI()) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
            setupNewUI();
        }
        else {
            ActionBar actionBar = getSupportActionBar();
            actionBar.show();
            actionBar.setTitle(map.getName().get(engine.settingsManager().getContentDisplayLanguage()));
        }

        HighDPIConverter.convertMap(map, engine.settingsManager().getContentDisplayLanguage());

        // The map size is cut to whole pixels for the tile view and the controller. The controller
        // also gets the current window size.
        int mapWidth = (int) map.getSize().getWidth();
        int mapHeight = (int) map.getSize().getHeight();
        final android.graphics.Point mapSize = new android.graphics.Point(mapWidth, mapHeight);
        controller.setSize(mapSize.x, mapSize.y, getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight());

        // A new tile view is built for each call and added to the map container.
        tileView = new MapTileView(MapActivity.this);
        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.mapContainer);
        mapContainer.addView(tileView);

        if (map.getImageFilename() != null) {
            // A low-resolution copy of the map image, at most 1024 by 1024, goes in at child index
            // 0. Lower indices are drawn first, so it sits behind everything added later.
            BitmapUtils.generateLowResBitmapFromFile(map.getImageFilename().get(engine.settingsManager().getContentDisplayLanguage(), "default"), 1024, 1024, new BitmapUtils.GeneratedBitmapListener() {
                @Override
                public void handleBitmapGenerated(Bitmap bitmap) {
                    ImageView backgroundView = new ImageView(MapActivity.this);
                    backgroundView.setImageBitmap(bitmap);
                    tileView.addView(backgroundView, 0);
                }
            });
        }

        tileView.setShouldRecycleBitmaps(true);
        // Frees each bitmap the tile view lets go of, unless it is already recycled.
        tileView.setBitmapRecycler(new BitmapRecycler() {
            @Override
            public void recycleBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        });

        tileView.setSize(mapSize.x, mapSize.y);
        // Zoom runs from the controller's computed minimum for this map up to the map's own
        // maximum.
        tileView.setScaleLimits(controller.computeMinZoom(map), map.getMaxZoom());
        tileView.setShouldRenderWhilePanning(true);
        tileView.setShouldScaleToFit(true);
        tileView.setViewportPadding(256);

        // If setup fails, a dialog that cannot be dismissed leads back to startup. The early
        // return skips the listeners and controller setup, so controllerReady stays false.
        try {
            tileView.setupForMap(map, this.mapBundle, ondagoEngine().settingsManager().getContentDisplayLanguage(), ondagoEngine().applicationConfiguration().isMapImmediateRenderActivated());
        }
        catch (Exception e) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.error_has_occurred)
                    .setMessage(R.string.error_loading_data_must_be_reinstalled)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToStartup(null, true, false);
                        }
                    }).show();
            return;
        }
        tileView.setOnScaleChangeListener(onScaleChangeListener);

        tileView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                int x1 = Math.round( scrollX / tileView.getScale() );
                int y1 = Math.round( scrollY / tileView.getScale() );
                int x2 = Math.round( (scrollX + tileView.getWidth())  / tileView.getScale() );
                int y2 = Math.round( (scrollY + tileView.getHeight())  / tileView.getScale() );

                Location location1 = map.getProjectionImplementation().pointToLocation(new Point(x1, y1));
                Location location2 = map.getProjectionImplementation().pointToLocation(new Point(x2, y2));
            }
        });

        tileView.setOnMapWidgetTouchListener(onMapWidgetTouchListener);
        tileView.setOnMapTouchListener(onMapTouchListener);

        // This listener runs on every layout pass and is never removed. The first pass sets
        // tileViewReady. setDefaultCenter makes the default centering happen once, and
        // mapWidgetToCenterTileViewOn handles centering that was requested before layout.
        tileView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tileViewReady = true;
                    //manage initial zoom-out for map images that will load
                if (map != null && setDefaultCenter) {
                    setDefaultCenter = false;

                    // When the map defines an initial zoom and the computed value is exactly 1,
                    // the view zooms to 1.5 at once. 200 ms later, on the UI thread, it goes back
                    // to 1 and is centered again the same way as below.
                    if (map.getInitialZoom() != 0) {
                        final float initialZoom = controller.computeInitialZoom(map);
                        if (initialZoom == 1) {
                            MapActivity.this.setZoom(1.5f);

                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    //back to UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() { //call to UI thread;
                                            MapActivity.this.setZoom(initialZoom);

                                            if (map.getDefaultCenterLocation() != null) {
                                                MapActivity.this.centerMapAtLocation(map.getDefaultCenterLocation(), false);
                                            } else if (map.getDefaultCenter() != null) {
                                                MapActivity.this.centerMapAtPosition(map.getDefaultCenter(), false);
                                            } else {
                                                MapActivity.this.centerMapAtPosition(new Point(map.getProjection().getMapDimension().width / 2f, map.getProjection().getMapDimension().height / 2f), false);
                                            }
                                        }
                                    });
                                }
                            }, 200);
                        }
                    }

                    // Centering priority: the default geographic location, then the default map
                    // point, then the middle of the map. Example: a 4000 by 3000 map with neither
                    // default centers on (2000, 1500).
                    if (map.getDefaultCenterLocation() != null) {
                        MapActivity.this.centerMapAtLocation(map.getDefaultCenterLocation(), false);
                    } else if (map.getDefaultCenter() != null) {
                        MapActivity.this.centerMapAtPosition(map.getDefaultCenter(), false);
                    } else {
                        MapActivity.this.centerMapAtPosition(new Point(map.getProjection().getMapDimension().width / 2f, map.getProjection().getMapDimension().height / 2f), false);
                    }
                }

                // Carries out a centerMapOnMapWidget request that arrived before the view was laid
                // out, animated and with zoom.
                if (mapWidgetToCenterTileViewOn != null) {
                    centerMapOnMapWidget(mapWidgetToCenterTileViewOn, true, true);
                    mapWidgetToCenterTileViewOn = null;
                }
            }
        });

        // The controller gets the loaded map and the bundle's installation path. Only then is it
        // marked ready and made active.
        controller.setup(mapBundle.getId(), mapBundle.getName(), map, mapBundle.getFormatVersion(), ondagoEngine().fileManager().getMapBundleInstallationPath(mapBundle));
        controllerReady = true;

        controller.handleControllerBecomeActive(isStartGPSServiceAllowed());

        // notify the controller that the map is opened after a short delay
        Timer timer = new Timer();
        // 100 ms later, on the UI thread, the controller is told the map is open and given the
        // tile view's current scale.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() { //call to UI thread;
                        controller.handleMapOpened();
                        controller.handleChangeScale(tileView.getScale());
                    }
                });
            }
        }, 100);

        // Rebuilds the menu so the controller can add this map's tabs.
        supportInvalidateOptionsMenu();
    }

    /**
     * Each call rebuilds the layers panel and subscribes an observer to each status layer not yet observed. A
     * change of the "hidden" field shows or hides the status on every visible marker.
     */
    private void setupLayersList() {
        List<MapLayer> mapLayers = map.getMapLayers();
        if (mapLayers != null) {
            for (MapLayer mapLayer : mapLayers) {
                if (mapLayer.isForMapObjectStatus() && subscribedStatusLayers.add(mapLayer)) {
                    BaseObserver<ObjectData<?, ?>> observer = new BaseObserver<ObjectData<?, ?>>() {
                        @Override
                        public void next(ObjectData<?, ?> result) {
                            super.next(result);
                            // Only changes to the field named hidden matter. The new value is
                            // unboxed to boolean, so it has to be a non-null Boolean.
                            if (result.getFieldName().equals("hidden")) {
                                final boolean hidden = (boolean)result.getNewValue();
                                // Moves to the main thread, because the marker views are changed
                                // below.
                                AsyncUtils.runOnMainThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            for (View mapWidgetView : visibleMarkers) {
                                                if (mapWidgetView instanceof BaseMapWidgetView) {
                                                    ((BaseMapWidgetView) mapWidgetView).setMapObjectStatusVisible(!hidden);
                                                }
                                            }
                                        }
                                    },
                                    MapActivity.this
                                );
                            }
                        }
                    };
                    mapLayer.subscribe(observer);
                }
            }
        }

        // The panel is emptied and filled with a new layer list on every call.
        SlidingLayer slidingLayer = (SlidingLayer) findViewById(R.id.map_layers_panel);
        slidingLayer.removeAllViews();

        MapLayerListViewImpl mapLayerListViewImpl = new MapLayerListViewImpl(this);
        mapLayerListViewImpl.setup(this.map);
        slidingLayer.addView(mapLayerListViewImpl);
        ViewGroup.LayoutParams layerParams = slidingLayer.getLayoutParams();
        // The panel is 220 dp wide. The preview offset equals that width, so the preview state
        // shows the whole panel.
        layerParams.width = GraphicsUtils.toPixels(220);
        slidingLayer.setLayoutParams(layerParams);

        slidingLayer.setSlidingEnabled(true);
        slidingLayer.setPreviewOffsetDistance(layerParams.width);
        slidingLayer.setOffsetDistance(0);
        slidingLayer.openPreview(true);

        slidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onShowPreview() {
            }

            @Override
            public void onClose() {
            }

            // Being fully open and showing the preview both count as open for the back button.
            @Override
            public void onOpened() {
                layersMenuOpened = true;
            }

            @Override
            public void onPreviewShowed() {
                layersMenuOpened = true;
            }

            @Override
            public void onClosed() {
                layersMenuOpened = false;
            }
        });

        // The search list is closed when the layers panel is built.
        if (mapObjectListViewImpl.visible) {
            mapObjectListViewImpl.hide(true);
        }
    }

    /**
     * Loads a route, or null from the routing button, into the routing view. Its callbacks then
     * draw, redraw or remove the route's widgets and keep the routing flags and buttons up to
     * date.
     */
    private void setupRouting(Route route) {
        RoutingViewImpl routingViewImpl = (RoutingViewImpl) findViewById(R.id.routing_view);
        routingViewImpl.setup(mapBundle.getId(), map.getId(), route, map.getThirdPartyORSMServiceUrl(), new RoutingController.RoutingControllerListener() {
            @Override
            public void handleRoutingFinished(boolean shouldClearRoute) {
                // Ends editing: taps on the map select widgets again.
                editedRoute = null;

                // When clearing, the route is forgotten and its widgets removed. Otherwise the
                // widgets stay on the map but can no longer be dragged.
                if (shouldClearRoute) {
                    visibleRoute = null;
                }

                if (editedRouteMapWidgets != null) {
                    for (MapWidget mapWidget : editedRouteMapWidgets) {
                        if (shouldClearRoute) {
                            removeMapWidget(mapWidget);
                        }
                        else {
                            mapWidget.getMapObject().setDraggable(false);
                        }
                    }
                }

                routingOpened = false;

                ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
                if (routingButton != null) {
                    routingButton.setVisibility(View.VISIBLE);
                }

                // shift messages back up
                MessageListView messageListView = (MessageListView) findViewById(R.id.messages_list_view);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageListView.getLayoutParams();
                // Moves the message list back to a 10-pixel top margin, from the 290 set when a
                // route loads.
                params.topMargin = 10;
                messageListView.requestLayout();
            }

            @Override
            public void handleRoutingEditionChanged(boolean editing) {


            }

            @Override
            public void handleRouteWaypointsUpdated(Route route) {

            }

            // The routing button stays hidden while the routing view is showing.
            @Override
            public void handleRoutingVisible() {
                ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
                if (routingButton != null) {
                    routingButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void handleRouteLoaded(Route route) {
                // shift messages down
                MessageListView messageListView = (MessageListView) findViewById(R.id.messages_list_view);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageListView.getLayoutParams();
                params.topMargin = 290;
                messageListView.requestLayout();

                // Remembered so the routing button can open the same route again later.
                visibleRoute = route;

                routingOpened = true;

                List<MapObject> mapObjects = null;
                com.raldelio.ondagocommon.model.Rect combinedBounds = null;
                if (editedRouteMapWidgets != null && editedRouteMapWidgets.size() > 0) {
                    for (MapWidget mapWidget : editedRouteMapWidgets) {
                        removeMapWidget(mapWidget);
                    }
                }

                // Setting editedRoute turns on waypoint placement and turns off widget selection
                // in the touch listener.
                editedRoute = route;

                // The route becomes map objects through the map's projection, and the controller
                // builds one widget for each.
                RouteToMapObjectConverter converter = new RouteToMapObjectConverter(OndagoApplication.sharedInstance().getEngine().genericBitmapFactory());
                List<MapObject> routeMapObjects = converter.convert(editedRoute, map.getProjectionImplementation());

                editedRouteMapWidgets = controller.createMapWidgets(routeMapObjects);
                mapObjects = new ArrayList<>();
                for (MapWidget mapWidget : editedRouteMapWidgets) {
                    // Only waypoint markers can be dragged. Route points are made non-occludable
                    // and paths non-optimizable, and each widget is added without the immediate
                    // flag, so it is queued or posted to the main thread.
                    mapWidget.getMapObject().setDraggable(mapWidget.getMapObject().getWaypoint() != null);
                    mapObjects.add(mapWidget.getMapObject());

                    if (mapWidget instanceof MapPointView) {
                        ((MapPointView)mapWidget).setOccludable(false);
                    }
                    else if (mapWidget instanceof MapPathView) {
                        ((MapPathView)mapWidget).setOptimizable(false);
                    }

                    addMapWidget(mapWidget, mapWidget.getMapObject().getOrigin(), false);

                    if (mapWidget instanceof MapPathView) {
                        if (combinedBounds == null) {

                            combinedBounds = ((MapPathView) mapWidget).getUnscaledBounds();
                        }
                        else {
                            combinedBounds = combinedBounds.union( ((MapPathView) mapWidget).getUnscaledBounds() );
                        }
                    }
                }

                // The view centers on the route only if it has at least one waypoint, with
                // animation and zoom.
                if (editedRoute != null && editedRoute.getWaypoints() != null && editedRoute.getWaypoints().size() > 0) {
                    centerMapOnMapObjects(mapObjects, true, true);
                }
            }

            // Rebuilds the widgets from editedRoute, the object stored at load. Waypoints changed
            // in place by taps or drags therefore show up here.
            @Override
            public void handleRouteUpdated(Route route) {
                if (editedRouteMapWidgets != null && editedRouteMapWidgets.size() > 0) {
                    for (MapWidget mapWidget : editedRouteMapWidgets) {
                        removeMapWidget(mapWidget);
                    }
                }

                RouteToMapObjectConverter converter = new RouteToMapObjectConverter(OndagoApplication.sharedInstance().getEngine().genericBitmapFactory());
                List<MapObject> routeMapObjects = converter.convert(editedRoute, map.getProjectionImplementation());

                editedRouteMapWidgets = controller.createMapWidgets(routeMapObjects);
                for (MapWidget mapWidget : editedRouteMapWidgets) {
                    mapWidget.getMapObject().setDraggable(mapWidget.getMapObject().getWaypoint() != null);

                    if (mapWidget instanceof MapPointView) {
                        ((MapPointView)mapWidget).setOccludable(false);
                    }
                    else if (mapWidget instanceof MapPathView) {
                        ((MapPathView)mapWidget).setOptimizable(false);
                    }

                    addMapWidget(mapWidget, mapWidget.getMapObject().getOrigin(), false);
                }
            }

            // The fields are cleared only when widgets were drawn. The routing flag and button are
            // reset either way.
            @Override
            public void handleRouteDeleted(Route route) {
                if (editedRouteMapWidgets != null && editedRouteMapWidgets.size() > 0) {
                    for (MapWidget mapWidget : editedRouteMapWidgets) {
                        removeMapWidget(mapWidget);
                    }

                    editedRoute = null;
                    editedRouteMapWidgets = null;
                }

                routingOpened = false;

                ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
                if (routingButton != null) {
                    routingButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Routing counts as open as soon as setup starts, before any callback arrives.
        routingOpened = true;

        ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
        if (routingButton != null) {
            routingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the bottom editing panel for a map object. With no object, it first creates a new
     * point and its widget.
     */
    private void setupEditMapObject(MapObject mapObject, Point position, boolean goToLayer) {

        // Location priority: the given map position, then the screen center when there is no
        // object, then the object's own location.
        final Location location;
        if(position != null) {
            location = map.getProjectionImplementation().pointToLocation(position);
        }else if (mapObject == null) {
            // Screen center in map units. Example: scroll (1000, 600), scale 2, view 1080 by 1920
            // gives 500 + 270 and 300 + 480, so the point is (770, 780).
            double x = tileView.getScrollX();
            x /= tileView.getScale();
            double y = tileView.getScrollY();
            y /= tileView.getScale();
            double w = ( ( tileView.getWidth() / 2 )) / tileView.getScale();
            double h = ( ( tileView.getHeight() / 2 )) / tileView.getScale();
            location = map.getProjectionImplementation().pointToLocation(
                    new Point(x + w, y + h)
            );
        } else {
            location = mapObject.getLocation();
        }
        MapObject newMapObject;
        MapWidget mapWidget;
        if (mapObject == null) {
            // New points are created for the signed-in user, with default flags, at the chosen
            // location.
            newMapObject = OndagoApplication.sharedInstance().getEngine().mapObjectService().createDefaultPointMapObject(location, true, true, false, false, OndagoApplication.sharedInstance().getEngine().authenticationManager().getAuthenticatedUser(), MapObject.POIType.NORMAL);
            List<MapWidget> mapWidgetList = controller.createMapWidgets( ArrayUtils.newList(newMapObject) );
            for(MapWidget mWidget : mapWidgetList) {
                mapWidget = mWidget;
                if (mapWidget instanceof MapPointView) {
                    ((MapPointView)mapWidget).setOccludable(false);
                }

                // Without an origin, the widget has no map position, so one is taken from the
                // location.
                if (newMapObject.getOrigin() == null) {
                    Point mapObjectPoint = map.getProjectionImplementation().locationToPoint(newMapObject.getLocation());
                    newMapObject.setOrigin(mapObjectPoint);
                }

                // The controller registers the new view and marks the object as selected.
                controller.addMapObjectView((MapObjectView) mapWidget);
                controller.flagMapObjectAsSelected(newMapObject);
            }
        }else {
            newMapObject = mapObject;
        }


        // Editable objects can be dragged while their editor is open. Closing the panel turns this
        // off again.
        if (newMapObject.isEditable()) {
            newMapObject.setDraggable(true);
        }

        final SlidingLayer detailViewContainer = (SlidingLayer) findViewById(R.id.bottom_sliding_layer);
        // The old editor's controller is released before its view is removed.
        if (detailViewContainer.getChildCount() > 0 && detailViewContainer.getChildAt(0) instanceof MapObjectDetailViewImpl) {
            ((MapObjectDetailViewImpl)detailViewContainer.getChildAt(0)).getController().unsetup();
        }
        detailViewContainer.removeAllViews();

        // Saving redraws the widget and returns the panel to preview. Deleting removes the widget
        // and the object from the map and closes the panel. An icon change re-registers the view
        // with the controller.
        MapObjectDetailViewImpl mapObjectDetailViewImpl = new MapObjectDetailViewImpl(this, mapBundle.getPublisherId(), mapBundle.getId(), map.getId(), newMapObject, true, new MapObjectDetailController.MapObjectDetailListener() {
            @Override
            public void handleMapObjectSaved(MapObject mapObject) {
                detailViewContainer.openPreview(true);

                MapWidget mapWidget = controller.findMapWidgetForMapObject(mapObject);
                if (mapWidget != null) {
                    ((View)mapWidget).invalidate();
                }
            }

            @Override
            public void handleMapObjectDeleted(MapObject mapObject) {
                MapWidget mapWidget = controller.findMapWidgetForMapObject(mapObject);
                if (mapWidget != null) {
                    removeMapWidget(mapWidget);
                }

                map.removeObject(mapObject.getId(), true);

                detailViewContainer.closeLayer(true);
            }

            @Override
            public void handleMapObjectIconChanged(MapObject mapObject) {
                MapWidget mapWidget = controller.findMapWidgetForMapObject( mapObject );
                if (mapWidget != null) {
                    controller.removeMapObjectView( mapObject.getId() );
                    controller.addMapObjectView( (MapObjectView) mapWidget );
                }
            }

            @Override
            public void handleClose() {
                detailViewContainer.openPreview(true);
            }
        });
        detailViewContainer.addView(mapObjectDetailViewImpl);

        // The panel wraps its content. Its preview shows 120 dp of it.
        ViewGroup.LayoutParams detailViewContaierParams = detailViewContainer.getLayoutParams();
            detailViewContaierParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        detailViewContainer.setLayoutParams(detailViewContaierParams);
        detailViewContainer.setVisibility(View.VISIBLE);
        detailViewContainer.setOffsetDistance(GraphicsUtils.toPixels(0));
        detailViewContainer.setPreviewOffsetDistance(GraphicsUtils.toPixels(120));

        final MapObject localMapObject = newMapObject;

        // Fully opening switches the editor to edit mode and previewing switches it to view mode.
        // Closing stops dragging of the object being edited.
        detailViewContainer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                mapObjectDetailViewImpl.getController().switchToEditMode();

                Log.d("bottom", "open");
            }

            @Override
            public void onShowPreview() {
                mapObjectDetailViewImpl.getController().switchToViewMode();

                Log.d("bottom", "showPreview");
            }

            @Override
            public void onClose() {



                Log.d("bottom", "close");

                localMapObject.setDraggable(false);



            }

            @Override
            public void onOpened() {
                detailViewContainer.setSlidingEnabled(true);

                Log.d("bottom", "opened");
            }

            @Override
            public void onPreviewShowed() {
                detailViewContainer.setSlidingEnabled(true);

                Log.d("bottom", "previewShowed");
            }

            @Override
            public void onClosed() {
                detailViewContainer.setSlidingEnabled(true);

                Log.d("bottom", "closed");
            }
        });

        // goToLayer opens the panel fully, which enters edit mode through onOpen. Otherwise only
        // the preview is shown.
        if (goToLayer) {
            detailViewContainer.openLayer(true);
        }
        else {
            detailViewContainer.openPreview(true);
        }
    }

    /**
     * Sets up the floating buttons and left drawer used in place of the action bar.
     */
    private void setupNewUI() {
        ImageButton hamburgerButton = (ImageButton) findViewById(R.id.hamburger_button);
        hamburgerButton.setVisibility(View.VISIBLE);
        hamburgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The drawer listener is set again on every hamburger tap, replacing the last one.
                // It keeps leftMenuOpened in step with the drawer.
                drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View view, float v) {
                    }

                    @Override
                    public void onDrawerOpened(View view) {
                        leftMenuOpened = true;
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                        leftMenuOpened = false;
                    }

                    @Override
                    public void onDrawerStateChanged(int i) {
                    }
                });
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search first closes the layers panel, then asks the controller for the object
                // list.
                SlidingLayer mapLayersPanel =
                        (SlidingLayer) findViewById(R.id.map_layers_panel);
                if (mapLayersPanel != null) {
                    mapLayersPanel.closeLayer(true);
                }

                controller.handleListPointsActionTouched();
            }
        });

        ImageButton centerOnUserLocationButton = (ImageButton) findViewById(R.id.user_location_button);
        centerOnUserLocationButton.setVisibility(View.VISIBLE);
        centerOnUserLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                controller.handleCenterMapOnUserPositionActionTouched();
            }
        });

        ImageButton routingButton = (ImageButton) findViewById(R.id.routing_button);
        routingButton.setVisibility(View.VISIBLE);
        // Reopens the last loaded route, or an empty routing view when there is none.
        routingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupRouting(visibleRoute);
            }
        });
        // The configuration decides the final visibility, overriding the VISIBLE set just above.
        if (OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isRoutingActivated()) {
            routingButton.setVisibility(View.VISIBLE);
        } else {
            routingButton.setVisibility(View.GONE);
        }

        ImageButton layersButton = (ImageButton) findViewById(R.id.layers_button);
        // The layers button appears only when the map has layers. Each tap rebuilds the list.
        if (map.getMapLayers() != null && map.getMapLayers().size() > 0) {
            layersButton.setVisibility(View.VISIBLE);
        } else {
            layersButton.setVisibility(View.GONE);
        }
        layersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupLayersList();
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        // Back is offered only when there is a catalog to return to.
        if (OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isCatalogAvailable()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OndagoApplication.sharedInstance().getEngine().navigationManager().navigateBack(null);
            }
        });

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView leftDrawer = (NavigationView) findViewById(R.id.nav_view);
        leftDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                leftMenuOpened = false;
                return false;
            }
        });

        View headerView = leftDrawer.getHeaderView(0);
        View headerBackButton = headerView.findViewById(R.id.back_button);
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawers();
            }
        });

        // The drawer closes before navigating. Unknown ids return false, which leaves the item
        // unselected.
        leftDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                drawer.closeDrawers();

                // Handle navigation view item clicks here.
                int id = menuItem.getItemId();

                switch (id) {
                    case R.id.nav_evtraces:
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToGPSTracker();
                        break;
                    case R.id.nav_share_location:
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToShareYourLocationWithFriends(null);
                        break;
                    case R.id.nav_my_profile:
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToUserAccountDetail();
                        break;
                    case R.id.nav_privacy_policy:
                    {
                        String currentLocale = OndagoApplication.sharedInstance().getEngine().settingsManager().getContentDisplayLanguage();
                        // Local HTML files are stored under each bundle's installation path, one
                        // per language. Example: with language fr the file is
                        // .../assets/static/privacypolicy_fr.html.
                        NetworkUrl url = new NetworkUrl("file:///" + OndagoApplication.sharedInstance().getEngine().fileLocator().bundlesInstallationPath() + "/" + mapBundle.getId() + "/assets/static/privacypolicy_" + currentLocale + ".html", NetworkUrl.Target.STATIC_APP_UI);
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToURL(url);
                    }
                    break;
                    case R.id.nav_terms_of_use:
                    {
                        String currentLocale = OndagoApplication.sharedInstance().getEngine().settingsManager().getContentDisplayLanguage();
                        NetworkUrl url = new NetworkUrl("file:///" + OndagoApplication.sharedInstance().getEngine().fileLocator().bundlesInstallationPath() + "/" + mapBundle.getId() + "/assets/static/termsofuse_" + currentLocale + ".html", NetworkUrl.Target.STATIC_APP_UI);
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToURL(url);
                    }
                    break;
                    case R.id.nav_help:
                    {
                        String currentLocale = OndagoApplication.sharedInstance().getEngine().settingsManager().getContentDisplayLanguage();
                        NetworkUrl url = new NetworkUrl("file:///" + OndagoApplication.sharedInstance().getEngine().fileLocator().bundlesInstallationPath() + "/" + mapBundle.getId() + "/assets/static/help_" + currentLocale + ".html", NetworkUrl.Target.STATIC_APP_UI);
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToURL(url);
                    }
                    break;
                    case R.id.nav_about:
                         OndagoApplication.sharedInstance().getEngine().navigationManager().navigateToAbout();
                         break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * When the device is unlocked, logs a map-opened analytics event, but only if the device has
     * no secure lock. Models that are not loaded yet are logged as null.
     */
    private BroadcastReceiver deviceLockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if( !myKM.isKeyguardSecure() ) {
                OndagoApplication.sharedInstance().getEngine().analyticsManager().logMapIsOpened(mapBundle != null ? mapBundle.getId() : null,
                        map != null ? map.getId() : null,
                        mapBundle != null ? mapBundle.getPublisherId() : null,
                        mapBundle != null ? mapBundle.getName().get(ondagoEngine().settingsManager().getContentDisplayLanguage()) : null,
                        null,
                        null);
            }
        }
    };

    // NativeMapController methods

    private boolean addWidgetTransactionStarted;
    /**
     * Items queued between startAddWidgetTransaction and commitAddWidgetTransaction. Commit
     * empties the queue on the main thread in insertion order.
     */
    private List<AddWidgetTransactionItem> addWidgetTransactionItems = new ArrayList<>();

    /**
     * Everything needed to place one marker: the original origin, a copy of it passed to the tile
     * view, the anchor offset as fractions of the view size, and the scale at creation.
     */
    private static class AddWidgetTransactionItem {
        public View view;
        public Point origin;
        public Point originOffset;
        public Point modifiedOrigin;
        public Float zoomScale;
    }


    /**
     * Clears anything left over and starts a marker transaction on the tile view. From here on,
     * addMapWidget queues instead of adding.
     */
    @Override
    public void startAddWidgetTransaction() {
        addWidgetTransactionItems.clear();
        addWidgetTransactionStarted = true;
        tileView.startAddMarkerTransaction();


    }

    /**
     * Without a matching start it returns at once. Otherwise the flag is cleared straight away
     * while the queued items are added later on the main thread, so any add that arrives in
     * between goes to the normal path instead of the queue.
     */
    @Override
    public void commitAddWidgetTransaction() {
        if (!addWidgetTransactionStarted) {
            addWidgetTransactionStarted = false;
            return;
        }

        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Each item is taken from the front, placed, given its stored scale and
                        // recorded in the three tracking collections. Then the tile view's
                        // transaction is committed.
                        while (addWidgetTransactionItems.size() > 0) {
                            AddWidgetTransactionItem item = addWidgetTransactionItems.remove(0);
                            tileView.addMarker(item.view, item.modifiedOrigin.x, item.modifiedOrigin.y, Double.valueOf(item.originOffset.x).floatValue(), Double.valueOf(item.originOffset.y).floatValue());
                            ((MapWidget)item.view).setZoomScale(item.zoomScale);
                            visibleMarkers.add(item.view);
                            originByViews.put(item.view, item.origin);
                            originOffsetByViews.put(item.view, item.originOffset);
                        }

                        tileView.commitAddMarkerTransaction();

                    }
                },
                this
        );


        addWidgetTransactionStarted = false;
    }

    /**
     * Three paths: queue the widget while a transaction is open, add it right away, or post the
     * add to the main thread.
     */
    @Override
    public void addMapWidget(final MapWidget mapWidget, final Point origin, boolean immediate) {
        MapObject mapObject = mapWidget.getMapObject();

        if (addWidgetTransactionStarted) {
            AddWidgetTransactionItem item = createAddWidgetTransactionItem(mapWidget, origin);
            addWidgetTransactionItems.add(item);
        }
        else {
            // The immediate path touches views directly, so it is meant for callers already on the
            // main thread.
            if (immediate) {
                AddWidgetTransactionItem item = createAddWidgetTransactionItem(mapWidget, origin);
                tileView.addMarker(item.view, item.modifiedOrigin.x, item.modifiedOrigin.y, Double.valueOf(item.originOffset.x).floatValue(), Double.valueOf(item.originOffset.y).floatValue());
                ((MapWidget)item.view).setZoomScale(item.zoomScale);
                visibleMarkers.add(item.view);
                originByViews.put(item.view, item.origin);
                originOffsetByViews.put(item.view, item.originOffset);
            }
            else {
                AsyncUtils.runOnMainThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                AddWidgetTransactionItem item = createAddWidgetTransactionItem(mapWidget, origin);
                                tileView.addMarker(item.view, item.modifiedOrigin.x, item.modifiedOrigin.y, Double.valueOf(item.originOffset.x).floatValue(), Double.valueOf(item.originOffset.y).floatValue());
                                ((MapWidget)item.view).setZoomScale(item.zoomScale);
                                visibleMarkers.add(item.view);
                                originByViews.put(item.view, item.origin);
                                originOffsetByViews.put(item.view, item.originOffset);
                            }
                        },
                        this
                );
            }
        }
    }

    /**
     * Turns the object's style into an anchor offset. With an origin offset and a size, the anchor
     * is minus offset over size. With an origin offset but no size, or with only a radius, the
     * view is centered at -0.5. With no style, the top-left corner sits on the origin.
     */
    private AddWidgetTransactionItem createAddWidgetTransactionItem(MapWidget mapWidget, Point origin) {
        final View view = (View)mapWidget;
        Point originOffset = new Point(0, 0);

        String currentLanguageCode = ondagoEngine().settingsManager().getContentDisplayLanguage();
        // The style is looked up for the current content language.
        if (mapWidget.getMapObject() != null && mapWidget.getMapObject().getStyle() != null) {
            MapStyle style = mapWidget.getMapObject().getStyle().get(currentLanguageCode);

            if (style != null) {
                Point mapStyleOriginOffset = style.getOriginOffset();
                if (mapStyleOriginOffset != null) {
                    Size mapStyleSize = style.getSize();
                    if (mapStyleSize != null) {
                        // For points, the density factor appears on both sides of the division and
                        // cancels, so the result equals minus offset over size. Example: offset 16
                        // on width 32 gives -0.5.
                        if ("point".equals( mapWidget.getMapObject().getType() )) {
                            float scaleFactor = getResources().getDisplayMetrics().density;
                            originOffset.x = -( ((mapStyleOriginOffset.x/2) * scaleFactor) / (mapStyleSize.width/2f * scaleFactor) );
                            originOffset.y = -( ((mapStyleOriginOffset.y/2) * scaleFactor) / (mapStyleSize.height/2f * scaleFactor) );

                        }
                        else {
                            originOffset.x = -(mapStyleOriginOffset.x / (double)mapStyleSize.width);
                            originOffset.y = -(mapStyleOriginOffset.y / (double)mapStyleSize.height);
                        }

                    }
                    else {
                        originOffset.x = -0.5;
                        originOffset.y = -0.5;
                    }
                }
                else if (style.getRadius() > 0) {
                    originOffset.x = -0.5;
                    originOffset.y = -0.5;
                }
            }
        }

        // The tile view gets a copy of the origin, while originByViews keeps the object that was
        // passed in.
        Point modifiedOrigin = new Point(origin.x, origin.y);

        AddWidgetTransactionItem item = new AddWidgetTransactionItem();
        item.view = view;
        item.origin = origin;
        item.modifiedOrigin = modifiedOrigin;
        item.originOffset = originOffset;
        // The scale is taken when the item is built, so queued items keep the scale they had when
        // queued.
        item.zoomScale = Double.valueOf(tileView.getScale()).floatValue();

        return item;
    }

    /**
     * On the main thread: moves the view to the new origin and refreshes its zoom scale. If the
     * object or any ancestor is hidden, the view is taken off the tile view again.
     */
    @Override
    public void updateMapWidget(final MapWidget mapWidget, final Point newOrigin) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)mapWidget;
                        Point originOffset = new Point(0, 0);

                        String currentLanguageCode = ondagoEngine().settingsManager().getContentDisplayLanguage();
                        if (mapWidget.getMapObject() != null && mapWidget.getMapObject().getStyle() != null) {
                            MapStyle style = mapWidget.getMapObject().getStyle().get(currentLanguageCode);
                            Point mapStyleOriginOffset = style != null ? style.getOriginOffset() : null;
                            if (mapStyleOriginOffset != null) {
                                Size mapStyleSize = style.getSize();
                                if (mapStyleSize != null) {
                                    originOffset.x = -(mapStyleOriginOffset.x / (double)mapStyleSize.width);
                                    originOffset.y = -(mapStyleOriginOffset.y / (double)mapStyleSize.height);
                                }
                                else {
                                    originOffset.x = -0.5;
                                    originOffset.y = -0.5;
                                }
                            }
                            else if (style != null && style.getRadius() > 0) {
                                originOffset.x = -0.5;
                                originOffset.y = -0.5;
                            }
                        }

                        Point modifiedOrigin = new Point(newOrigin.x, newOrigin.y);

                        tileView.moveMarker(view, modifiedOrigin.x, modifiedOrigin.y);

                        mapWidget.setZoomScale(Double.valueOf(tileView.getScale()).floatValue());

                        if (isMapWidgetHidden(mapWidget)) {
                            hideWidget(mapWidget, false);
                        }
                    }
                },
                this
        );


    }

    /**
     * Walks up the parent chain. A hidden grandparent hides its grandchild, for example. An object
     * with no parents is hidden only if its own flag is set.
     */
    private boolean isMapWidgetHidden(MapWidget mapWidget) {
        MapObject mapObject = mapWidget.getMapObject();
        while (mapObject != null) {
            if (mapObject.isHidden()) {
                return true;
            }

            mapObject = mapObject.getParent();
        }

        return false;
    }

    /**
     * Finds the view to remove by map object id, not by identity. A newly created widget for the
     * same object therefore removes the one already on the map. Widgets whose objects have no id
     * never match.
     */
    @Override
    public void removeMapWidget(final MapWidget mapWidget) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (visibleMarkers != null) {
                            View match = null;

                            for (View view : visibleMarkers) {
                                if (!(view instanceof MapWidget)) {
                                    continue;
                                }
                                MapObject mapObject1 = ((MapWidget) view).getMapObject();
                                MapObject mapObject2 = mapWidget.getMapObject();

                                if(mapObject1!=null && mapObject2!=null && mapObject1.getId()!=null && mapObject2.getId()!=null && mapObject1.getId().equals(mapObject2.getId())) {
                                    match = view;
                                    break;
                                }
                            }

                            // The widget is recycled before it is removed, and then dropped from
                            // every tracking collection.
                            if (match != null) {
                                ((MapWidget) match).recycle();

                                tileView.removeMarker(match);
                                visibleMarkers.remove(match);
                                originByViews.remove(match);
                                originOffsetByViews.remove(match);
                            }

                        }
                    }
                },
                this
        );
    }

    /**
     * Also runs from cleanUp before any tile view exists. The tracking collections are emptied
     * either way.
     */
    @Override
    public void clearAllMapWidgets() {
        if (tileView != null) {
            // The tile view is paused while every marker is taken off, then resumed.
            tileView.pause();
            for (View mapWidget : visibleMarkers) {
                tileView.removeMarker(mapWidget);
            }
            tileView.resume();
        }
        visibleMarkers.clear();
        originByViews.clear();
        originOffsetByViews.clear();
    }

    /**
     * A view that is not on the map is added back only if an origin was recorded for it. It is
     * made visible either way.
     */
    @Override
    public void showWidget(final MapWidget mapWidget, boolean animate) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)mapWidget;

                        if ( !visibleMarkers.contains(view) ) {
                            Point origin = originByViews.get(view);
                            if (origin != null) {
                                Point originOffset = originOffsetByViews.get(view);
                                if (originOffset == null) {
                                    originOffset = new Point(0,0);
                                }
                                tileView.addMarker(view, origin.x, origin.y, Double.valueOf(originOffset.x).floatValue(), Double.valueOf(originOffset.y).floatValue());
                                visibleMarkers.add(view);
                            }
                        }

                        view.setVisibility(View.VISIBLE);
                    }
                },
                this
        );


    }

    /**
     * Shows the view at an explicit origin. The first time, with no stored offset, it is centered
     * at (-0.5, -0.5) and that offset is stored. A view already on the map is moved instead of
     * added.
     */
    @Override
    public void showWidget(final MapWidget mapWidget, final Point origin) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)mapWidget;
                        Point originOffset = originOffsetByViews.get(view);
                        if (originOffset == null) {
                            originOffset = new Point(-.5, -.5);
                            originOffsetByViews.put( view, originOffset );
                        }





                        if ( !visibleMarkers.contains(view) ) {
                            tileView.addMarker(view, origin.x, origin.y, Double.valueOf(originOffset.x).floatValue(), Double.valueOf(originOffset.y).floatValue());
                            visibleMarkers.add(view);
                        }
                        else {
                            tileView.moveMarker(view, origin.x, origin.y);
                        }

                        view.setVisibility(View.VISIBLE);

                    }
                },
                this
        );

    }

    /**
     * Takes the view off the tile view but keeps its origin and offset entries, so showWidget can
     * put it back.
     */
    @Override
    public void hideWidget(final MapWidget mapWidget, boolean animate) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)mapWidget;

                        if ( visibleMarkers.contains(view) ) {
                            visibleMarkers.remove(view);
                            tileView.removeMarker(view);
                        }
                    }
                },
                this
        );

    }

    /**
     * Editable objects can be dragged exactly while their widget is selected.
     */
    @Override
    public void setSelectedWidget(MapWidget mapWidget, boolean isSelected) {
        if (mapWidget != null) {
            mapWidget.setSelected(isSelected);

            if (mapWidget.getMapObject() != null) {
                MapObject mapObject = mapWidget.getMapObject();
                if (mapObject.isEditable()) {
                    mapObject.setDraggable(isSelected);
                }
            }
        }
    }

    /**
     * An editable first object, or shouldSelectLayer, opens the bottom editor. Otherwise the
     * editor is cleared and closed and a summary fragment is shown with an animation.
     */
    @Override
    public void showMapWidgetDetail(List<MapWidget> mapWidgets, float zoomLevel, boolean animateIn, boolean shouldSelectLayer) {
        // The && checks group before ||, so shouldSelectLayer alone leads to the editor branch.
        if (mapWidgets != null && mapWidgets.size() > 0 && mapWidgets.get(0) != null && mapWidgets.get(0).getMapObject() != null && mapWidgets.get(0).getMapObject().isEditable() || shouldSelectLayer) {
            setupEditMapObject(mapWidgets.get(0).getMapObject(), mapWidgets.get(0).getMapObject().getOrigin(), shouldSelectLayer);
        }
        else {
            final SlidingLayer detailViewContainer = (SlidingLayer) findViewById(R.id.bottom_sliding_layer);
            detailViewContainer.removeAllViews();
            detailViewContainer.closeLayer(true);

            addMapObjectDetailFragment(mapWidgets, zoomLevel);

            View mapObjectDetailContainer = findViewById(R.id.mapObjectDetailContainer);

            // A new summary bounces in from below for 500 ms. Without animateIn, the container
            // pulses for 500 ms instead.
            if (animateIn) {
                if (mapObjectDetailAnimation != null && mapObjectDetailAnimation.isRunning()) {
                    mapObjectDetailAnimation.stop(true);
                }

                mapObjectDetailAnimation = YoYo.with(Techniques.BounceInUp)
                        .duration(500)
                        .playOn(mapObjectDetailContainer);
            } else {
                mapObjectDetailAnimation = YoYo.with(Techniques.Pulse)
                        .duration(500)
                        .playOn(mapObjectDetailContainer);
            }
        }
    }

    /**
     * Removes the summary fragment. With animation, the removal happens when the 300 ms slide-out
     * ends or is cancelled.
     */
    @Override
    public void hideMapWidgetDetail(boolean animateOut) {
        if (animateOut) {
            View mapObjectDetailContainer = findViewById(R.id.mapObjectDetailContainer);

            if (mapObjectDetailAnimation != null && mapObjectDetailAnimation.isRunning()) {
                mapObjectDetailAnimation.stop(true);
            }

            mapObjectDetailAnimation = YoYo.with(Techniques.SlideOutDown)
                    .duration(300).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            removeMapObjectDetailFragment();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            removeMapObjectDetailFragment();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .playOn(mapObjectDetailContainer);
        }
        else {
            if (mapObjectDetailAnimation != null && mapObjectDetailAnimation.isRunning()) {
                mapObjectDetailAnimation.stop(true);
            }

            removeMapObjectDetailFragment();
        }
    }

    @Override
    public float getZoom() {
        return Double.valueOf(tileView.getScale()).floatValue();
    }

    /**
     * After setting the scale, the controller gets the tile view's scale as read back from the
     * view, not the value requested.
     */
    @Override
    public void setZoom(float zoom) {
        tileView.setScale(zoom);
        controller.handleChangeScale(tileView.getScale());
    }

    /**
     * Offsets are cut to whole pixels.
     */
    @Override
    public void setContentOffset(Point offset) {
        tileView.setScrollX(Double.valueOf(offset.x).intValue());
        tileView.setScrollY(Double.valueOf(offset.y).intValue());
    }

    /**
     * On the main thread. Before the first layout the widget is stored, and the layout listener
     * centers on it later.
     */
    @Override
    public void centerMapOnMapWidget(final MapWidget mapWidget, final boolean shouldZoom, final boolean animate) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mapWidget != null) {
                            if (tileViewReady) {
                                MapObject mapObject = mapWidget.getMapObject();
                                centerMapOnMapObjects(ArrayUtils.newList(mapObject), shouldZoom, animate);
                            }
                            else {
                                mapWidgetToCenterTileViewOn = mapWidget;
                            }
                        }
                    }
                },
                this
        );
    }

    /**
     * Converts the location with the map's projection, then centers on the resulting point on the
     * main thread.
     */
    @Override
    public void centerMapAtLocation(final Location location, final boolean animate) {
        AsyncUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Point mapPosition = map.getProjectionImplementation().locationToPoint(location);
                        centerMapAtPosition(mapPosition, animate);
                    }
                },
                this
        );
    }

    /**
     * Centers on the bounding box of the objects' origins and sizes. Objects without an origin are
     * skipped. If no object has a size, the box is one map unit wide or tall.
     */
    public void centerMapOnMapObjects(List<MapObject> mapObjects, boolean shouldZoom, boolean animate) {
        // use map object origin and size
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double maxY = Double.MIN_VALUE;
        // Example: origins (100, 200) sized 40 by 40 and (300, 260) sized 20 by 20 give a box from
        // (100, 200) to (320, 280), centered at (210, 240).
        for (MapObject mapObject : mapObjects) {
            Point origin = mapObject.getOrigin();
            if (origin != null) {
                minX = Math.min(minX, origin.getX());
                minY = Math.min(minY, origin.getY());
                Size size = mapObject.getSize();
                if(size != null) {
                    maxX = Math.max(maxX, origin.getX() + size.getWidth());
                    maxY = Math.max(maxY, origin.getY() + size.getHeight());
                }
            }
        }

        // no map object with an origin
        if (minX == Double.MAX_VALUE || minY == Double.MAX_VALUE) {
            return;
        }

        if (maxX == Double.MIN_VALUE) {
            maxX = minX + 1 / 1.0;
        }

        if (maxY == Double.MIN_VALUE) {
            maxY = minY + 1 / 1.0;
        }

        // position outside the map
        if (minX > map.getSize().getWidth() || minY > map.getSize().getHeight() || maxX < 0 || maxY < 0) {
            return;
        }

        // A box that is wholly off the map has already returned above, so the center here lies on
        // or near the map.
        double centerX = minX + (maxX - minX) / 2.0;
        double centerY = minY + (maxY - minY) / 2.0;
        final float deviceWidth = getWindow().getDecorView().getWidth();
        final float deviceHeight = getWindow().getDecorView().getHeight();

        // Scaling by 1 leaves the rounded center as it is.
        int tileViewCenterX = FloatMathHelper.scale((int)Math.round(centerX), 1);
        int tileViewCenterY = FloatMathHelper.scale((int)Math.round(centerY), 1);

        // Animated with zoom: slides to the center and sets scale 1. Animated only: slides. Not
        // animated: jumps straight there.
        if (animate) {
            if (shouldZoom) {
                tileView.slideToAndCenterWithScale(tileViewCenterX, tileViewCenterY, 1);
            }
            else {
                tileView.slideToAndCenter(centerX, centerY);
            }
        }
        else {
            tileView.scrollToAndCenter(centerX, centerY);
        }
    }

    /**
     * Dropped before the first layout. After that, the slide is posted to the tile view's message
     * queue.
     */
    @Override
    public void centerMapAtPosition(final Point centerPosition, boolean animate) {
        if (tileViewReady) {
            final double x = centerPosition.getX();
            final double y = centerPosition.getY();
            tileView.post(new Runnable() {
                @Override
                public void run() {
                    tileView.slideToAndCenter(x, y);
                }
            });
        }
    }

    /**
     * Switches the center-on-user icon between its locked and unlocked forms, if the menu exists.
     */
    @Override
    public void updateLockOnUserPositionStatus(final boolean locked) {
        if (actionBarMenu != null) {
            MenuItem actionItem = actionBarMenu.findItem(R.id.action_center_on_user_position);
            if (actionItem != null) {
                if (locked) {
                    actionItem.setIcon(R.drawable.ic_action_user_position_selected);
                }
                else {
                    actionItem.setIcon(R.drawable.ic_action_user_position);
                }
            }
        }
    }

    /**
     * The object is handed over through the parameter manager under the key mapObject, not in the
     * intent. The flag keeps onStop from reporting the map as closed.
     */
    @Override
    public void navigateToMapObjectDetail(MapObject mapObject) {
        leavingActivityForMapObjectDetail = true;

        ActivityParametersManager.sharedInstance().pushParameter(MapObjectDetailActivity.class, "mapObject", mapObject);
        Intent intent = new Intent(this, MapObjectDetailActivity.class);
        startActivity(intent);
    }

    /**
     * The play/pause button sends every tap to the controller, which decides whether to play or
     * pause.
     */
    @Override
    public void addAudioPlaylistControls() {
        ImageView playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.handleAudioPlaylistPlayPauseButtonTouched();
            }
        });
    }

    @Override
    public void removeAudioPlaylistControls() {
        ImageView playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
        playPauseButton.setVisibility(View.GONE);
    }

    @Override
    public void displayAudioPlaylistPauseButton() {
        ImageView playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause));
    }

    @Override
    public void displayAudioPlaylistPlayButton() {
        ImageView playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
    }

    /**
     * Adds a bouncing indicator marker and returns the map point it was placed at.
     */
    @Override
    public Point showMapSelectionIndicatorForWidget(MapWidget mapWidget, Point mapIndicatorPoint) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(OndagoApplication.sharedInstance(), R.drawable.ic_map_selection_icon);

        mapSelectionIndicator = new ImageView(this);
        mapSelectionIndicator.setImageDrawable(drawable);

        Point origin = mapIndicatorPoint;

        // Point widgets use their object's origin, or project its location when there is none.
        // Path widgets use their own selection point only when no point was given. Otherwise the
        // given point is used.
        if (mapWidget instanceof MapPointView) {
            origin = mapWidget.getMapObject().getOrigin();

            if (origin == null) {
                origin = map.getProjectionImplementation().locationToPoint(mapWidget.getMapObject().getLocation());
            }
        }
        else if (origin == null && mapWidget instanceof MapPathView) {
            origin = ((MapPathView)mapWidget).getSelectionPoint();
            Log.d("debug", "origin: " + origin.getX() + ", " + origin.getY());
        }

        if (mapSelectionIndicatorAnimation != null && mapSelectionIndicatorAnimation.isRunning()) {
            mapSelectionIndicatorAnimation.stop(true);
        }

        // The anchor (-0.5, -0.9) centers the image across and sets it almost entirely above the
        // point.
        tileView.addMarker(mapSelectionIndicator, origin.x, origin.y, -0.5f, -.9f);

        mapSelectionIndicatorAnimation = YoYo.with(Techniques.BounceInUp)
                .duration(300)
                .playOn(mapSelectionIndicator);

        return origin;
    }

    @Override
    public void hideMapSelectionIndicator() {
        if (mapSelectionIndicator != null) {
            tileView.removeMarker(mapSelectionIndicator);
        }
    }

    /**
     * Triggers onPrepareOptionsMenu, which asks the controller for its tabs again.
     */
    @Override
    public void invalidateMapTabs() {
        invalidateOptionsMenu();
    }

    @Override
    public MapObjectListView getMapObjectListView() {
        return mapObjectListViewImpl;
    }

    @Override
    public MapTabContentView getMapTabContentView() {
        return mapTabContentViewImpl;
    }

    /**
     * Shows the credits page with JavaScript on. Links with the app's own scheme go to in-app
     * navigation, and every other link opens in an external viewer.
     */
    @Override
    public void showCreditsDocument(String creditsDocumentUrl) {
        WebView creditsWebView = (WebView)findViewById(R.id.mapCreditsView);
        WebSettings webSettings = creditsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);


        creditsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if( url.startsWith("ondago://")) {
                    OndagoEngine engine = OndagoEngine.newInstance(MapActivity.this);
                    engine.navigationManager().navigateTo(url, false);
                    return true;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                // 500 ms after the page loads, the page's body height is sent to JSResize. The
                // timer cancels itself so its thread ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        //back to UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() { //call to UI thread;
                                view.loadUrl("javascript:jsResize.resize(document.body.getBoundingClientRect().height)");
                            }
                        });
                    }
                }, 500);
                super.onPageFinished(view, url);
            }
        });
        creditsWebView.addJavascriptInterface(new JSResize(), "jsResize");
        creditsWebView.setBackgroundColor(Color.TRANSPARENT);
        creditsWebView.loadUrl(creditsDocumentUrl);
        creditsWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Height 0 and GONE, so the next show starts from an empty size.
     */
    @Override
    public void hideCreditsDocument() {
        WebView creditsWebView = (WebView)findViewById(R.id.mapCreditsView);
        ViewGroup.LayoutParams layoutParams = creditsWebView.getLayoutParams();
        layoutParams.height = 0;
        creditsWebView.setVisibility(View.GONE);
    }

    /**
     * Saves the widget's child index under its object id, then moves it just below the selection
     * indicator, or to the top when there is no indicator. Example: view at 3, indicator at 10:
     * after removal the indicator is at 9, and inserting at 9 puts the view just under it.
     */
    @Override
    public void bringToFront(MapWidget mapWidget) {
        View view = (View)mapWidget;

        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewParent;
            int index = viewGroup.indexOfChild( view );
            mapObjectZOrderByMapObjectIds.put(mapWidget.getMapObject().getId(), index);

            int selectionIndex = -1;
            if (mapSelectionIndicator != null) {
                selectionIndex = viewGroup.indexOfChild( mapSelectionIndicator );
            }

            viewGroup.removeView(view);
            if (selectionIndex > 0) {
                viewGroup.addView( view, selectionIndex-1 );
            }
            else {
                viewGroup.addView( view );
            }
        }
    }

    /**
     * Puts a widget moved by bringToFront back at its saved index and removes the entry, so it is
     * restored only once.
     */
    @Override
    public void sendToOriginalZOrder(MapWidget mapWidget) {
        View view = (View)mapWidget;

        ViewParent viewParent = view.getParent();
        if (viewParent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewParent;
            if (mapObjectZOrderByMapObjectIds.containsKey(mapWidget.getMapObject().getId())) {
                int index = mapObjectZOrderByMapObjectIds.remove(mapWidget.getMapObject().getId());

                viewGroup.removeView(view);
                viewGroup.addView(view, index);
            }
        }
    }

    /**
     * Needs the action bar menu to exist.
     */
    @Override
    public void hideMapObjectListMenuItem() {
        actionBarMenu.removeItem(R.id.action_list_points);
    }

    /**
     * Puts every widget of the root object just below the target. The target is the send-back-of
     * object when given, otherwise the object that can be hidden. Inserting at the target's index
     * places the widget under it.
     */
    @Override
    public void sendBefore(MapObject mapObjectToMove, MapObject mapObjectThatCanBeHidden, MapObject mapObjectToSendBackOf) {
        List<MapWidget> mapWidgets = controller.findMapWidgetsForRootMapObject(mapObjectToMove);
        if (mapWidgets != null) {
            for (MapWidget mapWidget : mapWidgets) {
                MapWidget sendBeforeMapWidget = null;
                if (mapObjectToSendBackOf != null) {
                    sendBeforeMapWidget = controller.findMapWidgetForMapObject(mapObjectToSendBackOf);
                } else {
                    sendBeforeMapWidget = controller.findMapWidgetForMapObject(mapObjectThatCanBeHidden);
                }

                if (mapWidget != null && sendBeforeMapWidget != null) {
                    View view = (View) mapWidget;
                    View sendBeforeView = (View) sendBeforeMapWidget;

                    ViewParent viewParent = view.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) viewParent;
                        viewGroup.removeView(view);

                        int index = viewGroup.indexOfChild(sendBeforeView);
                        viewGroup.addView(view, index);
                    }
                } else {
                    Log.d("MapActivity", "sendBefore here");
                }
            }
        }
    }

    /**
     * Puts every widget of the root object above the target. The increment keeps the widgets in
     * order: with the target at 4, the first goes to 5 and the next to 6. A missing target is
     * treated as index 0.
     */
    @Override
    public void sendAfter(MapObject mapObjectToMove, MapObject mapObjectThatCanBeHidden, MapObject mapObjectToSendForwardOf) {
        List<MapWidget> mapWidgets = controller.findMapWidgetsForRootMapObject(mapObjectToMove);
        if (mapWidgets != null) {
            int incrementer = 1;

            for (MapWidget mapWidget : mapWidgets) {
                MapWidget sendAfterMapWidget = null;
                if (mapObjectToSendForwardOf != null) {
                    sendAfterMapWidget = controller.findMapWidgetForMapObject(mapObjectToSendForwardOf);
                } else {
                    sendAfterMapWidget = controller.findMapWidgetForMapObject(mapObjectThatCanBeHidden);
                }

                if (mapWidget != null && sendAfterMapWidget != null) {
                    View view = (View) mapWidget;
                    View sendBeforeView = (View) sendAfterMapWidget;

                    ViewParent viewParent = view.getParent();
                    if (viewParent instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) viewParent;
                        viewGroup.removeView(view);

                        int index = viewGroup.indexOfChild(sendBeforeView);
                        if (index < 0) {
                            index = 0;
                        }

                        viewGroup.addView(view, index + incrementer);

                        incrementer++;
                    }
                } else {
                    Log.d("MapActivity", "sendAfter: here");
                }
            }
        }
    }

    /**
     * Brings every widget of the root object to the front, the same way as the single-widget
     * version. Each index is saved under its object id.
     */
    @Override
    public void bringToFront(MapObject mapObject) {
        List<MapWidget> mapWidgets = controller.findMapWidgetsForRootMapObject(mapObject);
        if (mapWidgets != null) {
            for (MapWidget mapWidget : mapWidgets) {
                View view = (View)mapWidget;

                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) viewParent;
                    int index = viewGroup.indexOfChild( view );
                    mapObjectZOrderByMapObjectIds.put(mapWidget.getMapObject().getId(), index);

                    int selectionIndex = -1;
                    if (mapSelectionIndicator != null) {
                        selectionIndex = viewGroup.indexOfChild( mapSelectionIndicator );
                    }

                    viewGroup.removeView(view);
                    if (selectionIndex > 0) {
                        viewGroup.addView( view, selectionIndex-1 );
                    }
                    else {
                        viewGroup.addView( view );
                    }
                }
            }
        }
    }

    /**
     * Sets the flag that onPrepareOptionsMenu reads, then rebuilds the menu.
     */
    @Override
    public void addTrailsConditionsAction() {
        showTrailsConditionsAction = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showBannerCarouselControl(BannerCarouselControl bannerCarouselControl) {
        FrameLayout bannerContainer = findViewById(R.id.bannerContainer);

        View bannerView = (View)bannerCarouselControl.getView();

        int desiredBannerHeightInDPI = bannerCarouselControl.getBannerGroup().getHeightInDPI();
        // -1 means the banner group has no height, and 50 dp is used.
        if (desiredBannerHeightInDPI == -1) {
            desiredBannerHeightInDPI = 50;
        }
        int bannerHeight = ScreenUtilsKt.convertDPIToPixels(desiredBannerHeightInDPI);
        bannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));

        bannerContainer.removeAllViews();
        bannerContainer.addView((View) bannerCarouselControl.getView());
    }

    @Override
    public void hideBannerCarouselControl(BannerCarouselControl bannerCarouselControl) {
        FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.bannerContainer);
        bannerContainer.removeAllViews();
    }

    @Override
    public void adjustGPSAccuracyIndicator(double precision) {
        GPSIndicator gpsIndicator = (GPSIndicator) findViewById(R.id.gpsIndicator);
        gpsIndicator.setGpsSignalPrecision(precision);
    }

    /**
     * Search list panel. Each show builds a new list fragment, and suggestion mode is forced when
     * the configuration asks for suggestions.
     */
    private class MapObjectListViewImpl extends BaseFullHeightPanelView implements MapObjectListView {
        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void show(List<MapObject> mapObjects, boolean anim) {
            MapBundle.MapObjectListMode listMode = OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isUseSuggestionSearch() ? MapBundle.MapObjectListMode.SUGGESTIONS : mapBundle.getMapObjectListMode();
            List<SearchableObject> searchableObjects = new ArrayList<>();
            for (MapObject mapObject : mapObjects) {
                searchableObjects.add(new MapObjectSearchableObject(mapObject));
            }

            MapObjectListFragment mapObjectListFragment = MapObjectListFragment.newInstance(mapBundle.getId(), map.getId(), 0, map.isShowCalculatedDistance(), map.getMapObjectSortMethod(), listMode, null, null);
            showPanel(mapObjectListFragment, anim);

            // The data is passed after the fragment has been handed to the panel.
            mapObjectListFragment.setData(searchableObjects);
        }

        @Override
        public void hide(boolean anim) {
            hidePanel(anim);
        }

        /**
         * Shows the selected list icon and sets the flag that back handling reads.
         */
        @Override
        protected void handlePanelShown() {
            if (actionBarMenu != null) {
                actionBarMenu.findItem(R.id.action_list_points).setIcon(R.drawable.ic_action_list_points_selected);
            }

            searchOpened = true;
        }

        @Override
        protected void handlePanelHidden() {
            if (actionBarMenu != null) {
                MenuItem listPointsActionButton = actionBarMenu.findItem(R.id.action_list_points);
                if (listPointsActionButton != null) {
                    listPointsActionButton.setIcon(R.drawable.ic_action_list_points);
                }
            }

            searchOpened = false;
        }
    }

    /**
     * Content panel for a map tab. Each show builds a new fragment for the tab through the
     * factory.
     */
    private class MapTabContentViewImpl extends BaseFullHeightPanelView implements MapTabContentView {
        private Tab currentTab;

        @Override
        public boolean isVisible(Tab tab) {
            // True only for the tab that was shown last, and only while the panel is open.
            return currentTab != null && currentTab.equals(tab) && visible;
        }

        @Override
        public void show(Tab tab, boolean anim) {
            Fragment fragment = TabFragmentFactory.createInstanciator(tab, null).newInstance();
            showPanel(fragment, anim);
            currentTab = tab;
        }

        @Override
        public void hide(boolean anim) {
            hidePanel(anim);
        }

        /**
         * Swaps the tab's menu icon to its selected form, when it has one.
         */
        @Override
        protected void handlePanelShown() {
            if (currentTab != null) {
                ExternalResource iconFileName = currentTab.getSelectedIconFileName();
                if (iconFileName != null) {
                    MenuItem tabMenuItem = tabMenuItemByTabs.get(currentTab);
                    if (tabMenuItem != null) {
                        tabMenuItem.setIcon(ExternalResourceUtils.loadForTab(iconFileName, currentTab, MapActivity.this));
                    }
                }
            }

            mapTabOpened = true;
        }

        @Override
        protected void handlePanelHidden() {
            if (currentTab != null) {
                ExternalResource iconFileName = currentTab.getIconFileName();
                if (iconFileName != null) {
                    MenuItem tabMenuItem = tabMenuItemByTabs.get(currentTab);
                    if (tabMenuItem != null) {
                        tabMenuItem.setIcon(ExternalResourceUtils.loadForTab(iconFileName, currentTab, MapActivity.this));
                    }
                }
            }

            mapTabOpened = false;
        }
    }

    /**
     * Shared show/hide for panels in the full-height sliding container. Subclasses update their
     * own icons and flags in the two hooks.
     */
    private abstract class BaseFullHeightPanelView {
        /**
         * Set to true only inside the posted runnable of showPanel, so it reads false until that
         * runnable has run.
         */
        protected boolean visible;
        private GestureDetectorCompat gestureDetector;

        protected abstract void handlePanelShown();

        protected abstract void handlePanelHidden();

        /**
         * The fragment is added right away. Opening is posted to the main thread with sliding
         * turned off, so the user cannot drag the panel shut.
         */
        protected void showPanel(Fragment fragment, boolean anim) {
            addFullHeightContainerFragment(fragment);

            final SlidingLayer container = (SlidingLayer) findViewById(R.id.fullHeightContainer);

            AsyncUtils.runOnMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            container.setSlidingEnabled(false);
                            container.openLayer(anim);
                            visible = true;
                            handlePanelShown();
                        }
                    },
                    container.getContext()
            );
        }

        /**
         * Closes the panel and hides the keyboard, but the fragment stays attached until it is
         * replaced or onPause removes it.
         */
        protected void hidePanel(boolean anim) {
            final SlidingLayer container = (SlidingLayer) findViewById(R.id.fullHeightContainer);
            container.closeLayer(anim);
            visible = false;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                if (getWindow() != null && getWindow().getDecorView() != null && getWindow().getDecorView().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }

            handlePanelHidden();
        }
    }

    /**
     * Bridge named jsResize in the credits page. JavaScript calls it off the main thread, so it
     * moves to the UI thread.
     */
    private class JSResize {
        @JavascriptInterface
        public void resize(final float height) {
            MapActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("debug height", "WebView height: " + height);

                    WebView creditsWebView = (WebView)MapActivity.this.findViewById(R.id.mapCreditsView);

                    // A height above 20 sets the view to 50 pixels; smaller values leave the
                    // height unchanged.
                    if (height > 20) {
                        creditsWebView.getLayoutParams().height = 50;
                    }

                    creditsWebView.requestLayout();
                }
            });
        }
    }

    /**
     * Reloads tiles for the current map, bundle and content language.
     */
    @Override
    public void refreshMapTileset() {
        tileView.updateTileProvider(this.map, this.mapBundle, ondagoEngine().settingsManager().getContentDisplayLanguage());
    }

    /**
     * The MapUI members from here through showSearchPanel return a fixed null, true or false, or
     * do nothing.
     */
    @Override
    public ButtonControl centerOnUserLocation() {
        return null;
    }

    @Override
    public boolean areSidePanelsClosed() {
        return true;
    }

    @Override
    public void centerOnUserLocationMovedMap(boolean controllerValue) {

    }

    @Override
    public DetailController detailController() {
        return null;
    }

    @Override
    public ButtonControl driveModeButton() {
        return null;
    }

    @Override
    public EditMapWorkflowController editMapWorkflowController() {
        return null;
    }

    @Override
    public String getBasePathForHTMLContent() {
        return null;
    }

    @Override
    public MapSpec getMapSpec() {
        return null;
    }

    @Override
    public ProjectionProxy getProjectionProxy() {
        return null;
    }

    @Override
    public Location getSelectionIndicatorLocation() {
        return null;
    }

    @Override
    public void hideDetailPanel(boolean controllerValue) {

    }

    @Override
    public void hideDynamicViewPanel() {

    }

    @Override
    public void hideGPSRecorderPanel() {

    }

    @Override
    public void hideHTMLPanel() {

    }

    @Override
    public void hideHamburgerMenuPanel() {

    }

    @Override
    public void hideLayersPanel() {

    }

    @Override
    public void hideMapTilesetListPanel() {

    }

    @Override
    public boolean hideRecordActivityPanel() {
        return true;
    }

    @Override
    public void hideRouteListPanel() {

    }

    @Override
    public void hideSearchPanel() {

    }

    @Override
    public boolean isCurrentlyEditingAnnotation() {
        return false;
    }

    @Override
    public boolean isCurrentlyEditingShape() {
        return false;
    }

    @Override
    public boolean isDeviceInLandscapeMode() {
        return false;
    }

    @Override
    public boolean isWithinMapBounds(Location location) {
        return false;
    }

    @Override
    public ButtonControl layersButton() {
        return null;
    }

    @Override
    public NewMapControl mapControl() {
        return null;
    }

    @Override
    public MapElementFactory mapElementFactory() {
        return null;
    }

    @Override
    public MapMessageView messageView() {
        return null;
    }

    @Override
    public void openDetailPanel() {

    }

    @Override
    public void previewDetailPanel() {

    }

    @Override
    public ButtonControl routingButton() {
        return null;
    }

    @Override
    public void setMapUserInterfaceListener(MapInteractionListener mapInteractionListener) {

    }

    @Override
    public void showDynamicViewPanel(DynamicViewTab dynamicViewTab, ActionCompletedCallback actionCompletedCallback) {

    }

    @Override
    public void showGPSRecorderPanel(String s, String s1, ActionCompletedCallback actionCompletedCallback) {

    }

    @Override
    public void showHTMLPanel(String s, boolean controllerValue, ActionCompletedCallback actionCompletedCallback) {

    }

    @Override
    public void showMapTilesetListPanel() {

    }

    @Override
    public void showOKWithDoNotShowAgainAlert(String s, String s1, long doNotShowUntilTimestamp, AlertWithButtonsControl.OnCloseListener onCloseListener) {

    }

    @Override
    public void showRecordActivityPanel(String s, String s1, String s2, boolean isRecording, ActionCompletedCallback actionCompletedCallback) {

    }

    @Override
    public void showRoutingPanel(Route route, ActionCompletedCallback actionCompletedCallback) {

    }

    @Override
    public void showSearchPanel(ActionCompletedCallback actionCompletedCallback) {

    }

    /**
     * Decodes the deep link's waypoint string into a new route for the current bundle and map and
     * opens it. This needs initializeUI to have set both models.
     */
    @Override
    public void setupRoutingFromDeepLinkIfNecessary(DeepLinkInfo deepLinkInfo) {
        if (deepLinkInfo != null) {
            String encodedWaypoints = deepLinkInfo.getEncodedRouteWaypoints();
            if (encodedWaypoints != null) {
                List<Waypoint> waypoints = RouteEncoder.decodeWaypoints(encodedWaypoints);
                Route route = new Route(mapBundle.getId(), map.getId());
                route.setWaypoints(waypoints);
                setupRouting(route);
            }
        }
    }

    /**
     * Hides the spinner shown in onCreate.
     */
    @Override
    public void handleControllerReady() {
        findViewById(R.id.activityIndicator).setVisibility(View.GONE);
    }

    /**
     * postInvalidate can be called off the main thread.
     */
    @Override
    public void invalidateMap() {
        tileView.postInvalidate();
    }

    @Override
    public boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo) {
        return controller.handleDeepLink(deepLinkInfo);
    }

    /**
     * Created on first request and reused after that.
     */
    @Override
    public MapMessageOrganizer getMessageOrganizer() {
        if (messageOrganizer == null) {
            MessageListView view = (MessageListView) findViewById(R.id.messages_list_view);
            messageOrganizer = new MapMessageOrganizer(view, ondagoEngine().asyncManager(), 3000);
        }
        return messageOrganizer;
    }
}
