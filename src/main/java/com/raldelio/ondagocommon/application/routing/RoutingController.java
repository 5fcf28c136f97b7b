/*
 * Coordinates the routing panels (route list, route editor and route detail) around a single
 * current route. setup either opens the list or goes straight to a given route. Picking or
 * creating a route calls startRouteViewing, which may first fetch the complete route from
 * RouteService; setupControllers then configures and shows the editor and detail panels. Events
 * from those panels come back through two listener fields and mostly end in
 * stopCurrentRouteViewing, which clears the route. Three visibility flags and a focused-mode flag
 * mirror the screen and decide what handleOSBack does, so every show or hide must update them.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.List;

public class RoutingController {

    /**
     * Implemented by the platform layer. The controller uses it to show, hide, resize and switch
     * layouts, and to read the device orientation.
     */
    public interface RoutingView {
        void setup(String mapBundleId, String mapId, Route route, String thirdPartyOSRMUrl,RoutingControllerListener routingControllerListener);
        void showRouteList(RouteListController.RouteListView routeListView);
        void hideRouteList();

        void showRouteEditor(RouteEditorController.RouteEditorView routeEditorView);
        void hideRouteEditor();

        void showRouteDetail(RouteDetailController.RouteDetailView routeDetailView);
        void hideRouteDetail();
        void expandRouteDetail();
        void collapseRouteDetail();

        void resetRouteInView();

        void switchToMinifiedUI();
        void switchToFullUI();
        void adjustEditorHeight(int waypointsCount);

        boolean isDeviceInLandscapeMode();
    }

    /**
     * Each call is skipped while no listener is set.
     */
    public interface RoutingControllerListener {
        void handleRoutingVisible();
        void handleRoutingFinished(boolean routeSaved);
        void handleRoutingEditionChanged(boolean showAnnotations);

        void handleRouteUpdated(Route route);
        void handleRouteWaypointsUpdated(Route route);
        void handleRouteDeleted(Route route);
        void handleRouteLoaded(Route route);
    }

    private final RoutingView view;
    private final RouteListController.RouteListView routeListView;
    private final RouteEditorController.RouteEditorView routeEditorView;
    private final RouteDetailController.RouteDetailView routeDetailView;
    private final AuthenticationManager authenticationManager;
    private final RouteService routeService;
    private final AlertManager alertManager;
    private final ResourceManager resourceManager;

    /**
     * These stay null until setup runs. Calls made earlier, such as handleCreateNewRoute, build
     * routes with null ids.
     */
    private String bundleId;
    private String mapId;
    private String thirdPartyOSRMUrl;
    private RoutingControllerListener listener;
    /**
     * Null whenever no route is open. When a route must be fetched first, it is set later, from
     * the service callback.
     */
    private Route currentRoute;

    /**
     * Kept in step with the view by the show/hide paths and read by handleOSBack to choose what
     * the back press closes.
     */
    private boolean routeEditorVisible;
    private boolean routeListVisible;
    private boolean routeDetailVisible;
    /**
     * True while the minified layout is active, so the next back press restores the full layout
     * instead of closing anything.
     */
    private boolean isFocusedMode =false;

    public RoutingController(RoutingView view,
                             RouteListController.RouteListView routeListView,
                             RouteEditorController.RouteEditorView routeEditorView,
                             RouteDetailController.RouteDetailView routeDetailView,
                             AuthenticationManager authenticationManager,
                             RouteService routeService,
                             AlertManager alertManager,
                             ResourceManager resourceManager) {
        this.view = view;
        this.routeListView = routeListView;
        this.routeEditorView = routeEditorView;
        this.routeDetailView = routeDetailView;
        this.authenticationManager = authenticationManager;
        this.routeService = routeService;
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
    }

    /**
     * A null route opens the list; a non-null route skips the list and opens that route directly.
     */
    public void setup(String mapBundleId, String mapId, Route route, String thirdPartyOSRMUrl, RoutingControllerListener listener) {
        this.bundleId = mapBundleId;
        this.mapId = mapId;
        this.thirdPartyOSRMUrl = thirdPartyOSRMUrl;

        this.listener = listener;

        if (route == null) {
            showRouteList();
        } else {
            startRouteViewing(route);
        }
    }

    /**
     * Does nothing when no route is open. Otherwise it closes the route as unsaved (routeSaved
     * false).
     */
    public void stopRouting() {
        if (currentRoute != null) {
            stopCurrentRouteViewing(false);
        }
    }

    /**
     * The editor and detail controllers switch as well, so all three stay in the same layout. The
     * editor height is recomputed from the waypoint count because the layout changed.
     */
    public void switchToMinifiedUI() {

        view.switchToMinifiedUI();
        routeEditorView.getController().switchToMinimizedUI();
        routeDetailView.getController().switchToMinimizedUI();
        if (currentRoute != null) {
            view.adjustEditorHeight(currentRoute.getWaypoints().size());
        }

        if (listener != null) {
            listener.handleRoutingEditionChanged(false);
        }

        isFocusedMode = true;
    }

    public void switchToFullUI() {

        view.switchToFullUI();
        routeEditorView.getController().switchToFullUI();
        routeDetailView.getController().switchToFullUI();
        if (currentRoute != null) {
            view.adjustEditorHeight(currentRoute.getWaypoints().size());
        }

        if (listener != null) {
            listener.handleRoutingEditionChanged(true);
        }

        isFocusedMode = false;
    }

    /**
     * Passes a fresh Route built from the stored ids, so startRouteViewing treats it as a
     * different route from the current one.
     */
    public void handleCreateNewRoute() {
        startRouteViewing(new Route(bundleId, mapId));
    }

    public void handleRouteSelected(Route route) {
        startRouteViewing(route);
    }

    public void handleRouteSaved() {
        stopCurrentRouteViewing(false);
    }

    public void handleRouteViewingTerminated() {
        stopCurrentRouteViewing(false);
    }

    /**
     * A route with an id already exists on the service and gets edit mode. A new, unsaved route
     * gets create mode.
     */
    public void handleEditRouteDetail() {
        if (currentRoute != null && currentRoute.getId() != null) {
            routeDetailView.switchToEditMode();
        } else {
            routeDetailView.switchToCreateMode();
        }
    }

    public void handleViewRouteDetail() {
        routeDetailView.switchToViewMode();
    }

    /**
     * Returns true when the back press was handled. The checks run in priority order: leave
     * focused mode, collapse an expanded detail, then close the list and/or editor, asking first
     * if the editor reports unsaved changes. Returning false means nothing routing-related was
     * open.
     */
    public boolean handleOSBack() {
        if (isFocusedMode) {
            switchToFullUI();
            return true;
        }
        else if(routeDetailVisible){
            view.collapseRouteDetail();
            routeDetailVisible = false;
            return true;
        }
        else if(routeListVisible && routeEditorVisible && !routeEditorView.getController().isChangedRoute()){
            hideRouteList();
            routeListVisible = false;
            stopRouting();
            routeEditorVisible = false;
           return true;
       }
        else if(routeListVisible && routeEditorVisible && routeEditorView.getController().isChangedRoute()) {
        String titleRes = resourceManager.getString(RoutingControllerResources.DISCARD_EDITING_CHANGE_TITLE);
        alertManager.showAlertWithYesNoButton(titleRes, null, new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                hideRouteList();
                routeListVisible = false;
                stopRouting();
                routeEditorVisible = false;
                // Clears the editor's changed flag so the next route opened in the editor does not
                // start out as changed.
                routeEditorView.getController().setChangedRoute(false);
            }
            @Override
            public void onNo() {
            }
        });
        return true;
       }
        else if(routeListVisible){
            hideRouteList();
            routeListVisible = false;
        return true;
        }
        else if(routeEditorVisible && !routeEditorView.getController().isChangedRoute()){
            stopRouting();
            routeEditorVisible = false;
        return true;
        }
        else if(routeEditorVisible && routeEditorView.getController().isChangedRoute()) {
        String titleRes = resourceManager.getString(RoutingControllerResources.DISCARD_EDITING_CHANGE_TITLE);
        alertManager.showAlertWithYesNoButton(titleRes, null, new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                stopRouting();
                routeEditorVisible = false;
                routeEditorView.getController().setChangedRoute(false);
            }
            @Override
            public void onNo() {}
        });
        return true;
        }
        else
            return false;
    }

    /**
     * Reports routing finished without a save. With no listener set, this does nothing at all, and
     * the list flag is not cleared either.
     */
    public void handleRouteListHidden() {
        if (listener != null) {
            listener.handleRoutingFinished(false);
            if (routeListVisible) {
                hideRouteList();
            }
        }
    }

    /**
     * Closes any open route first, so the list replaces it.
     */
    private void showRouteList() {
        if (currentRoute != null) {
            stopCurrentRouteViewing(false);
        }

        routeListView.getController().setup(bundleId, mapId, new RouteListController.RouteListListener() {
            @Override
            public void handleRouteSelected(Route route) {
                // stopCurrentRouteViewing does not hide the list, so the list stays visible under
                // the newly opened route.
                stopCurrentRouteViewing(false);
                startRouteViewing(route);
            }

            @Override
            public void handleCreateNewRoute() {
                // null makes startRouteViewing build a new Route from the stored ids.
                startRouteViewing(null);
            }
        });

        view.showRouteList(routeListView);

        routeListVisible = true;
    }

    private void hideRouteList() {
        routeListVisible = false;
        view.hideRouteList();
    }

    /**
     * ObjectUtils.areValuesEqual decides whether the route differs from the current one. A
     * different route closes the current viewing (notifying handleRoutingFinished(false)) but
     * leaves the list shown. The same route only hides the list. For example, picking a row while
     * nothing is open gives null vs route, which are not equal, so the stop branch runs and the
     * list stays visible.
     */
    private void startRouteViewing(final Route route) {
        if (!ObjectUtils.areValuesEqual(this.currentRoute, route)) {
            stopCurrentRouteViewing(false);
        } else {
            hideRouteList();
        }

        if (listener != null) {
            listener.handleRoutingVisible();
        }

        if (route != null) {
            // A route that is not valid is fetched in full for a signed-in user. Anonymous or
            // missing users fall back to the route as given.
            if (!route.isValidRoute()) {
                AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
                if (user != null && !user.isAnonymous()) {
                    // Incomplete route: fetch the full one, falling back to the given route
                    routeService.lookForRoute(authenticationManager.getAuthenticatedUser().getUID(), route.getId(), route.getBundleId(), route.getMapId(), new BaseOndagoAPIService.ReadCallback<Route>() {
                        @Override
                        public void handleSuccess(Route r) {
                            if (r != null) currentRoute = r;
                            else currentRoute = route;
                            setupControllers();
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            currentRoute = route;
                            setupControllers();
                        }
                    });
                }else {
                    currentRoute = route;
                    setupControllers();
                }
            }else {
                // A valid route with missing ids takes the ids from setup. This changes the
                // passed-in object itself.
                currentRoute = route;
                if (currentRoute.getBundleId() == null) {
                    currentRoute.setBundleId(bundleId);
                }
                if (currentRoute.getMapId() == null) {
                    currentRoute.setMapId(mapId);
                }
                setupControllers();
            }
        } else {
            currentRoute = new Route(bundleId, mapId);
            setupControllers();
        }
    }

    /**
     * Runs once currentRoute is settled. It notifies the listener, sets up, shows and sizes the
     * editor, then sets up the detail panel collapsed in view mode. The layout is chosen from the
     * orientation last, which resizes the editor again and sets isFocusedMode.
     */
    private void setupControllers() {

        if (listener != null) {
            listener.handleRouteLoaded(currentRoute);
        }

        routeEditorView.getController().setup(bundleId, mapId, currentRoute, thirdPartyOSRMUrl,routeEditorListener);

        view.showRouteEditor(routeEditorView);

        if (currentRoute != null && currentRoute.getWaypoints() != null) {
            view.adjustEditorHeight(currentRoute.getWaypoints().size());
        }

        routeEditorVisible = true;

        RouteDetailController routeDetailController = routeDetailView.getController();
        routeDetailController.setup(bundleId, mapId, currentRoute, routeDetailListener);
        routeDetailController.switchToViewMode();

        view.showRouteDetail(routeDetailView);

        // The detail panel is shown but collapsed. This flag tracks only its expanded state.
        routeDetailVisible = false;

        if (view.isDeviceInLandscapeMode()) {
            switchToMinifiedUI();
        } else {
            switchToFullUI();
        }
    }

    /**
     * Built when the controller is constructed. It reads listener and currentRoute at call time,
     * not at creation.
     */
    private final RouteEditorController.RouteEditorListener routeEditorListener =  new RouteEditorController.RouteEditorListener() {

        @Override
        public void handleWaypointsUpdated(List<Waypoint> waypoints, JSONMap routeInformation,  boolean waypointsChanged) {
            if (listener != null) {
                // waypointsChanged separates changes to the waypoint list (resize the editor, then
                // handleRouteWaypointsUpdated) from other route edits (handleRouteUpdated). The
                // save button refresh runs only when a listener exists.
                if (waypointsChanged) {
                    if (waypoints != null) {
                        view.adjustEditorHeight(waypoints.size());
                    }
                    listener.handleRouteWaypointsUpdated(currentRoute);
                } else {
                    listener.handleRouteUpdated(currentRoute);
                }
                enabledOrDisabledCollapseSaveButton();
            }

        }

        @Override
        public void handleWaypointsLoaded(Route route, List<Waypoint> waypoints) {
            if (listener != null) {
                // Sizes the editor from the loaded route's waypoints, not from the separate
                // waypoints argument.
                if (route != null && route.getWaypoints() != null) {
                    view.adjustEditorHeight(route.getWaypoints().size());
                }
                listener.handleRouteLoaded(route);
                enabledOrDisabledCollapseSaveButton();
            }
        }

        @Override
        public void handleRouteSaved(Route route) {

        }

        @Override
        public void handleWaypointDeletedFromRoute(Route route, Waypoint waypoint) {
            if (listener != null) {
                listener.handleRouteWaypointsUpdated(route);
            }
            if (route != null && route.getWaypoints() != null) {
                view.adjustEditorHeight(route.getWaypoints().size());
            }



        }

        // Ending the edit reports routeSaved false; completing it, below, reports true.
        @Override
        public void handleRouteEditionTerminated() {
            stopCurrentRouteViewing(false);
        }

        @Override
        public void handleRouteEditionCompleted() {
            stopCurrentRouteViewing(true);
        }

        @Override
        public void handleNewWaypointAddedToRoute(Route route, Waypoint waypoint) {
            if (route != null && route.getWaypoints() != null) {
                view.adjustEditorHeight(route.getWaypoints().size());
            }
            if (listener != null) {
                listener.handleRouteWaypointsUpdated(route);

            }
        }

        @Override
        public void handleShowMinifiedUI() {
            switchToMinifiedUI();
        }

        @Override
        public void handleShowFullUI() {
            switchToFullUI();
        }

        @Override
        public void handleDiseabledOrEnabledSaveCollapseButton() {
            enabledOrDisabledCollapseSaveButton();
        }
    };

    /**
     * Built with the controller, like the editor listener. It acts on whatever currentRoute is at
     * call time.
     */
    private final RouteDetailController.RouteDetailListener routeDetailListener = new RouteDetailController.RouteDetailListener() {
        @Override
        public void handleRouteSaved() {
            // currentRoute equals itself, so this only hides the list, refetches the route if it
            // is not valid, and sets up both panels again. Clearing the changed flag then disables
            // the collapsed save button.
            startRouteViewing(currentRoute);
            routeEditorView.getController().setChangedRoute(false);
            enabledOrDisabledCollapseSaveButton();
        }

        @Override
        public void handleRouteDeleted() {
            // The listener is told first, because stopCurrentRouteViewing sets currentRoute to
            // null.
            if (listener != null) {
                listener.handleRouteDeleted(currentRoute);
            }
            stopCurrentRouteViewing(false);
        }

        @Override
        public void handleShowDetails() {
            // Expanding puts the detail in edit mode and sets routeDetailVisible, so the next back
            // press collapses it.
            view.expandRouteDetail();
            routeDetailView.getController().switchToEditMode();
            routeDetailVisible = true;
        }

        @Override
        public void handleCloseDetails() {
            routeDetailView.getController().switchToViewMode();
            view.collapseRouteDetail();
        }
    };

    /**
     * The editor's changed flag decides both buttons. Changed gives an enabled blue collapsed save
     * button and a shown save button; unchanged gives the disabled colour, a disabled button and a
     * hidden save button.
     */
    private void enabledOrDisabledCollapseSaveButton() {
        if (routeEditorView.getController().isChangedRoute()) {
            routeDetailView.collapsedSaveButton().setBackgroundColor(Color.BLUE_BUTTON_ENABLED);
            routeDetailView.collapsedSaveButton().enable();
            routeDetailView.saveButton().show(true);
        } else {
            routeDetailView.collapsedSaveButton().setBackgroundColor(Color.BLUE_BUTTON_DISABLED);
            routeDetailView.collapsedSaveButton().disable();
            routeDetailView.saveButton().hide(false);
        }
    }

    /**
     * Order matters: notify the listener, hide the editor and detail, unsubscribe and drop the
     * route, then clear the editor and detail flags. The route list and routeListVisible are not
     * touched.
     */
    public void stopCurrentRouteViewing(boolean routeSaved) {
        if (listener != null) {
            listener.handleRoutingFinished(routeSaved);
        }
        view.hideRouteEditor();
        view.hideRouteDetail();
        if (currentRoute != null) {
            // Must run before the reference is cleared, because nothing here can reach the route
            // afterwards.
            currentRoute.unsubscribeAll();
        }
        currentRoute = null;
        routeEditorVisible = false;
        routeDetailVisible = false;
    }

    public boolean isRouteEditorVisible() {
        return routeEditorVisible;
    }
    public boolean isRouteDetailVisible() {
        return routeDetailVisible;
    }

    public boolean isRouteListVisible() {
        return routeListVisible;
    }

    /**
     * Lets outside code keep the flag that handleOSBack reads in step with the detail panel.
     */
    public void setRouteDetailVisible(boolean routeDetailVisible) { this.routeDetailVisible = routeDetailVisible; }
}
