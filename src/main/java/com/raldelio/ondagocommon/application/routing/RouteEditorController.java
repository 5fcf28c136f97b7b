/*
 * Drives a route-editing panel. It loads a route by id or takes one directly, keeps at least two
 * waypoints, letters them by position and asks the route service for a new path whenever the
 * waypoint list or a waypoint's location changes. Results go to the view's controls and to a
 * listener. The controller shares `currentRoute`, the list subscription, a request counter and the
 * changed flag across its methods. One of the `setup` overloads must run before any button handler
 * fires, because every handler reads `currentRoute` and `listener`.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.osrm.OSRMUtils;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wires the view's controls to waypoint edits and route calculation. It tracks one route at a time
 * and reports each change through the listener.
 */
public class RouteEditorController {

    /**
     * Set by the route-taking `setup` and null before that. The notify helpers check it for null,
     * but the click handlers call it directly.
     */
    public RouteEditorListener listener;

    /**
     * Callbacks from the controller to its host. In `handleWaypointsUpdated`, the `osrmDetail`
     * argument is null while `calculating` is true.
     */
    public interface RouteEditorListener {
        void handleDiseabledOrEnabledSaveCollapseButton();
        void handleShowMinifiedUI();
        void handleShowFullUI();
        void handleWaypointsLoaded(Route route, List<Waypoint> waypoints);
        void handleNewWaypointAddedToRoute(Route route, Waypoint waypoint);
        void handleWaypointDeletedFromRoute(Route route, Waypoint waypoint);
        void handleWaypointsUpdated(List<Waypoint> waypoints, JSONMap osrmDetail, boolean calculating);
        void handleRouteSaved(Route route);
        void handleRouteEditionCompleted();
        void handleRouteEditionTerminated();
    }

    /**
     * Gives access to the panel's controls. The controller asks for each control on every use and
     * keeps no references to them.
     */
    public interface RouteEditorView {
        RouteEditorController getController();
        LabelControl routeSummaryLabel();
        ButtonControl collapseButton();
        ButtonControl expandButton();
        ListControl<Waypoint> waypointsList();
        ButtonControl addWaypointButton();
        ButtonControl reverseRouteButton();
        LoadingIndicatorControl loadingIndicator();
        AlertWithOkButtonControl errorAlert();
        AlertWithButtonsControl askForLoginAlert();
        LabelControl clickToEditLabel();
        ButtonControl closeRoutingButton();

    }

    /**
     * Set to true after each successful calculation and cleared when the user confirms the discard
     * prompt. The close button reads it to decide whether to ask before finishing.
     */
    private boolean isChangedRoute = false;
    private final RouteEditorView view;
    private final RouteService routeService;
    private final ResourceManager resourceManager;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final SettingsManager settingsManager;
    private final GenericBitmapFactory bitmapFactory;
    private final AnalyticsManager analyticsManager;
    private final AlertManager alertManager;
    private final AsyncManager asyncManager;
    private String bundleId;
    private String mapId;
    private String thirdPartyOSRMUrl;
    /**
     * The route being edited. The list observer, the waypoint observers and every button handler
     * read this field when they run.
     */
    private Route currentRoute;
    /**
     * True while the collapsed layout is shown. `updateUIForRoute` uses it to choose between the
     * edit hint and the add button.
     */
    private boolean minifiedUI;
    /**
     * Subscription to changes of the current waypoint list. It is created once per distinct route
     * in `setupRoute` and paused during a drag-and-drop move.
     */
    private Observable<Void> waypointsListObservable;
    /**
     * Each call to `calculateRoute` increments this counter and captures the new value. A response
     * is applied only if its captured value still matches. For example, if requests 3 and 4 are in
     * flight, a late answer to 3 is dropped.
     */
    private int calculationRequestId;

    public RouteEditorController(RouteEditorView view, RouteService routeService, ResourceManager resourceManager,
                                 AuthenticationManager authenticationManager, NavigationManager navigationManager,
                                 SettingsManager settingsManager, GenericBitmapFactory bitmapFactory, AnalyticsManager analyticsManager,
                                 AlertManager alertManager, AsyncManager asyncManager) {
        this.view = view;
        this.routeService = routeService;
        this.resourceManager = resourceManager;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.settingsManager = settingsManager;
        this.bitmapFactory = bitmapFactory;
        this.analyticsManager = analyticsManager;
        this.alertManager = alertManager;
        this.asyncManager = asyncManager;
    }

    /**
     * Prepares the controls, then loads the route and hands it to the route-taking overload, which
     * prepares the controls again. When `routeId` is null, only the controls are prepared, and
     * neither the listener nor the route is stored.
     */
    public void setup(final String bundleId, final String mapId,
                      final String routeOwnerId, final String routeId,
                      final String thirdPartyOSRMUrl,
                      RouteEditorListener listener) {

        prepareUI();

        // Download the route
        if (routeId != null) {
            view.loadingIndicator().show(true);
            // A failed load shows an alert only. The listener is not called and any previously
            // edited route stays current.
            routeService.loadRoute(routeOwnerId, routeId, new BaseOndagoAPIService.ReadCallback<Route>() {
                @Override
                public void handleSuccess(Route route) {
                    view.loadingIndicator().hide(true);
                    setup(bundleId, mapId, route, thirdPartyOSRMUrl, listener);
                }

                @Override
                public void handleFailure(OndagoError e) {
                    view.loadingIndicator().hide(true);
                    view.errorAlert().show (resourceManager.getString(RouteEditorResources.ERROR_LOADING_ROUTE_TITLE),
                            resourceManager.getString(RouteEditorResources.ERROR_LOADING_ROUTE_MESSAGE));
                }
            });

        }
    }

    /**
     * Resets the editor for the given route, or for a new empty route of this bundle and map when
     * it is null. `sameRoute` compares identity with the route already held. If the same object is
     * passed again, `setupRoute` skips recalculation and does not subscribe to the list a second
     * time.
     */
    public void setup(final String bundleId, final String mapId, Route currentRoute,
                      final String thirdPartyOSRMUrl,
                      RouteEditorListener listener) {
        prepareUI();

        this.bundleId = bundleId;
        this.mapId = mapId;
        this.thirdPartyOSRMUrl = thirdPartyOSRMUrl;
        if (currentRoute == null) {
            currentRoute = new Route(bundleId, mapId);
        }
        boolean sameRoute = this.currentRoute == currentRoute;
        this.currentRoute = currentRoute;
        // The whole condition holds only when the list is null, since the second clause requires
        // that. An existing list of any size is kept. A null list is replaced by an empty
        // `ObservableList`, so `setupRoute` can iterate it and subscribe to it.
        if ((this.currentRoute.getWaypoints() == null || this.currentRoute.getWaypoints().size() < 2)
                && this.currentRoute.getWaypoints() == null) {
            this.currentRoute.setWaypoints(new ObservableList<Waypoint>());
        }

        // Must be stored before `setupRoute`, because adding filler waypoints and calculating the
        // route both notify the listener.
        this.listener = listener;

        setupRoute(this.currentRoute, sameRoute);
        listener.handleWaypointsLoaded(this.currentRoute, this.currentRoute.getWaypoints());

        updateRouteSummaryLabel();
        updateUIForRoute();

        // By default, we start with the full UI
        switchToFullUI();

    }

    /**
     * Hides the list, the reverse button and the collapse button, and shows the expand button. The
     * call to `updateUIForRoute` then hides the add button again and shows the edit hint, so the
     * add button ends up hidden in this mode.
     */
    public void switchToMinimizedUI() {
        if (view != null) {
            view.waypointsList().hide(true);
            view.addWaypointButton().show(true);
            view.reverseRouteButton().hide(true);
            view.collapseButton().hide(true);
            view.expandButton().show(true);
            minifiedUI = true;
            updateUIForRoute();
        }
    }

    /**
     * Shows the full list and its buttons. Because `minifiedUI` is cleared before
     * `updateUIForRoute` runs, the edit hint is hidden and the add button stays visible.
     */
    public void switchToFullUI() {
        if (view != null) {
            view.waypointsList().show(true);
            view.addWaypointButton().show(true);
            view.reverseRouteButton().show(true);
            view.collapseButton().show(true);
            view.expandButton().hide(true);
            minifiedUI = false;
            updateUIForRoute();
        }
    }

    public boolean isMinifiedUI() {
        return minifiedUI;
    }

    /**
     * Installs the handlers of every control. They read `currentRoute`, `bundleId`, `mapId` and
     * `listener` at click time, so each click reflects the latest `setup`.
     */
    private void prepareUI() {

        view.waypointsList().setDragAndDropEnabled(true);
        view.waypointsList().setOnDragAndDropListener(new ListControl.OnDragAndDropListener() {
            @Override
            public void handleDropped(int position, Object droppedItem) {
                // The removal runs with the subscription paused, so only the insertion reaches the
                // list observer. For example, dragging the first row to position 2 gives one
                // relabel and one recalculation, not two.
                waypointsListObservable.pause();
                currentRoute.getWaypoints().remove(droppedItem);
                waypointsListObservable.resume();
                currentRoute.getWaypoints().add(position, (Waypoint) droppedItem);
            }
        });

        view.addWaypointButton().setTitle(resourceManager.getString(RouteEditorResources.ADD_BUTTON));

        // The analytics call runs after the add, so it logs the new count, or the unchanged count
        // when the 26-waypoint limit blocked the add.
        view.addWaypointButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                addNewWaypoint();
                analyticsManager.logRouting( "routingAddWaypointButtonTouched", currentRoute.getId(), bundleId, mapId, null, currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });

        view.reverseRouteButton().setTitle(resourceManager.getString(RouteEditorResources.REVERSE_BUTTON));

        view.reverseRouteButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // The button is disabled before reversing. `calculateRoute` enables it again on
                // success, on failure, or right away when fewer than two waypoints have a
                // location.
                view.reverseRouteButton().disable();
                reverseWaypoints();
                analyticsManager.logRouting("routingReverseWaypointsButtonTouched", currentRoute.getId(), bundleId, mapId, null, currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });

        // Only tells the listener. Switching the layout is left to the host, for instance through
        // `switchToMinimizedUI`.
        view.collapseButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                listener.handleShowMinifiedUI();
                analyticsManager.logRouting("routingCollapseUIButtonTouched", currentRoute.getId(), bundleId, mapId, null, currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });

        view.expandButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                listener.handleShowFullUI();
                analyticsManager.logRouting("routingExpandUIButtonTouched", currentRoute.getId(), bundleId, mapId, null, currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });

        view.closeRoutingButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Unsaved calculated changes need a yes/no confirmation. "Yes" finishes editing
                // and clears the flag, and "No" leaves the editor open. The analytics event is
                // logged at click time, whatever the answer.
                if (isChangedRoute) {

                    String title = resourceManager.getString(RoutingControllerResources.DISCARD_EDITING_CHANGE_TITLE);

                    alertManager.showAlertWithYesNoButton(title, null, new AlertWithYesNoButtonControl.OnCloseListener() {
                        @Override
                        public void onYes() {
                            listener.handleRouteEditionCompleted();
                            isChangedRoute = false;
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                } else {
                    listener.handleRouteEditionCompleted();
                }
                analyticsManager.logRouting("routingCloseRouteButtonTouched", currentRoute.getId(), bundleId, mapId, null, currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });

        view.clickToEditLabel().setText(resourceManager.getString(RouteEditorResources.TOUCH_TO_EDIT_ROUTE));
        view.clickToEditLabel().setOnClickListener(new LabelControl.OnClickListener() {
            @Override
            public void onClick(LabelControl control) {
                listener.handleShowFullUI();
            }
        });
        // The hint starts hidden. `updateUIForRoute` shows it only in the collapsed layout.
        view.clickToEditLabel().hide(false);
    }

    /**
     * Reinstalls the cell providers and pushes the waypoint list to the list control, then sets
     * the hint or add button for the current mode. Each cell gets its own
     * `WaypointCellController`, whose drag and delete requests come back to `startDragWaypoint`
     * and `removeWaypoint`.
     */
    private void updateUIForRoute() {

        // Update using a list control
        view.waypointsList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<Waypoint>() {
            @Override
            public ListControl.ListControlCellController<Waypoint, ?> chooseController(Waypoint item) {
                return new WaypointCellController(settingsManager, resourceManager, bitmapFactory, new WaypointCellController.WaypointCellListener() {
                    @Override
                    public void handleDragWaypoint(Waypoint waypoint) {
                        startDragWaypoint(waypoint);
                    }

                    @Override
                    public void handleDeleteWaypoint(Waypoint waypoint) {
                        removeWaypoint(waypoint);
                    }
                });
            }
        });
        view.waypointsList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<Waypoint>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(Waypoint item, List<ListControl.ListControlCellDefinition> allCellDefinitions) {
                // Every waypoint uses the first cell definition, so the list control must supply
                // at least one.
                return allCellDefinitions.get(0);
            }
        });
        // Any exception from `setData` is ignored, so the visibility changes and summary update
        // below still run.
        try {
            if (this.currentRoute !=null) {
                view.waypointsList().setData(this.currentRoute.getWaypoints());
            } else {
                view.waypointsList().setData(new ArrayList<Waypoint>());
            }
        } catch (Exception w) {
        }

        // In minified mode show the edit hint, otherwise the add button
        if (minifiedUI) {
            view.clickToEditLabel().show(true);
            view.addWaypointButton().hide(true);
        } else {
            view.clickToEditLabel().hide(true);
            view.addWaypointButton().show(true);
        }

        updateRouteSummaryLabel();
    }

    /**
     * Drops all observers of each existing waypoint and subscribes this controller again, which
     * leaves one controller observer per waypoint even after repeated setups. It then pads the
     * route to two waypoints and letters them. Only for a new route object does it calculate and
     * subscribe to the list. The padding loop reads `currentRoute`, which is the same object as
     * `route` in every call made here.
     */
    private void setupRoute(final Route route, boolean sameRoute) {
        for (Waypoint waypoint: route.getWaypoints()) {
            unsetUpWaypoint(waypoint);
            setupWaypoint(waypoint);
        }
        // A new empty route gets two blank waypoints here, with ids "0" and "1".
        while (this.currentRoute.getWaypoints().size() < 2) {
            addNewWaypoint();
        }
        arrangeWaypointLabels(route);
        // The route being edited, set up again (another "Itinerary" added to it), is recalculated
        // by its own observers on each change and its list is observed already: only its
        // waypoints are observed anew, once each.
        if (sameRoute) {
            return;
        }
        // A route that already carries its path detail keeps it, and no recalculation runs until
        // something changes.
        if (route.getOsrmDetail() == null) {
            calculateRoute();
        }
        // The cast requires the list to be an `ObservableList`. On every change, the observer
        // reletters the waypoints, recalculates and refreshes the list control, in that order.
        waypointsListObservable = ((ObservableList<Waypoint>) currentRoute.getWaypoints()).observeChanges().subscribe(new BaseObserver<Void>() {
            @Override
            public void next(Void change) {
                arrangeWaypointLabels(currentRoute);
                calculateRoute();
                view.waypointsList().setData(currentRoute.getWaypoints());
                super.next(change);
            }
        });
    }
    /**
     * Observes field changes of one waypoint. A new location triggers a full recalculation, and a
     * new name or label only redraws the list. Lettering through `arrangeWaypointLabels` therefore
     * also redraws the list once for each waypoint whose label it sets.
     */
    private void setupWaypoint(final Waypoint waypoint) {
        waypoint.subscribe(new BaseObserver<ObjectData<?, ?>>() {
            @Override
            public void next(ObjectData<?, ?> objectData) {
                if ("location".equals(objectData.getFieldName())) {

                    // The location has changed, we need to recalculate the route
                    RouteEditorController.this.updateWaypoint((Waypoint) objectData.getObject());

                } else if ("name".equals(objectData.getFieldName())) {

                    // The name has changed, we need to update the waypoint display in the list control
                    RouteEditorController.this.view.waypointsList().setData(RouteEditorController.this.currentRoute.getWaypoints());

                } else if ("label".equals(objectData.getFieldName())) {

                    // The label has changed, we need to update the waypoint display in the list control
                    RouteEditorController.this.view.waypointsList().setData(RouteEditorController.this.currentRoute.getWaypoints());

                }
                super.next(objectData);
            }
        });
    }

    private void unsetUpWaypoint(final Waypoint waypoint) {
        waypoint.unsubscribeAll();
    }

    /**
     * Appends a blank waypoint with no location. The id is the list size before the add, so the
     * third waypoint gets "2". At 26 waypoints, only an alert is shown and nothing is added.
     */
    private void addNewWaypoint() {

        // Note: do not create more than 26 waypoints, as this would break
        // our assumption that label are letter between 'A' and 'Z'

        if (this.currentRoute.getWaypoints().size() >= 26) {

            view.errorAlert().show(resourceManager.getString(RouteEditorResources.ERROR_MAX_NUMBER_OF_WAYPOINTS_REACHED_TITLE),
                                   resourceManager.getString(RouteEditorResources.ERROR_MAX_NUMBER_OF_WAYPOINTS_REACHED_MESSAGE));

        } else {

            final Waypoint newWaypoint = new Waypoint();
            newWaypoint.setId(Integer.toString(this.currentRoute.getWaypoints().size()));
            // The waypoint is subscribed before it is added, so a location set later is already
            // observed. The add itself triggers the list observer, but `extractValidWaypoints`
            // skips this waypoint until it has a location.
            setupWaypoint(newWaypoint);
            this.currentRoute.getWaypoints().add(newWaypoint);
            notifyListenerForWaypointAdded(newWaypoint);
            view.waypointsList().scrollTo(newWaypoint);

        }
    }

    /**
     * The reversed copy is built first so the list is swapped with a single replace call. The
     * reverse button was disabled by its click handler and is enabled again by calculateRoute.
     */
    private void reverseWaypoints() {
        // Done on the main thread, where the list is edited
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reading indices from last to first gives, for [A, B, C], the list [C, B, A].
                // After the replace, the list observer reletters them, so the former last stop
                // becomes "A".
                List<Waypoint> reversedWaypoints = new ArrayList<>();
                for (int i = currentRoute.getWaypoints().size() - 1; i >= 0; i--) {
                    reversedWaypoints.add(currentRoute.getWaypoints().get(i));
                }
                ((ObservableList<Waypoint>) currentRoute.getWaypoints()).replace(reversedWaypoints);
            }
        });
    }


    /**
     * The removal notifies the list observer, which recalculates before the waypoint's own
     * observers are dropped. If fewer than two waypoints remain, blank ones are added back, each
     * add triggering its own recalculation.
     */
    private void removeWaypoint(final Waypoint waypoint) {
        this.currentRoute.getWaypoints().remove(waypoint);
        unsetUpWaypoint(waypoint);
        notifyListenerForWaypointDeleted(waypoint);

        while (this.currentRoute.getWaypoints().size() < 2) {
            addNewWaypoint();
        }
    }

    /**
     * Ignores a waypoint that is no longer in the list (index -1), so no drag starts for it.
     */
    private void startDragWaypoint(final Waypoint waypoint) {
        int index = this.currentRoute.getWaypoints().indexOf(waypoint);
        if (index >=0) {
            view.waypointsList().startDraggingRow(index);
        }
    }

    /**
     * Saves a clone of the route under the user's UID, with only the waypoints that have a
     * location. Rows still being filled in stay in the edited route. On success, the saved message
     * is shown through the `errorAlert` control and the listener receives the current route.
     */
    private void executeSaveRoute(AuthenticatedUser authenticatedUser) {

        view.loadingIndicator().show(true);

        ObservableList<Waypoint> waypoints = extractValidWaypoints();

        if (this.currentRoute.getId() == null) {
            // A route without an id gets the current time in milliseconds as a decimal string. The
            // edited route keeps that id, so later saves reuse it.
            this.currentRoute.setId(Long.toString(System.currentTimeMillis()));
        }

        Route routeToSave = this.currentRoute.clone();

        routeToSave.getWaypoints().clear();
        routeToSave.getWaypoints().addAll(waypoints);

        routeService.saveRoute(authenticatedUser.getUID(), routeToSave, new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                view.loadingIndicator().hide(true);
                view.errorAlert().show(resourceManager.getString(RouteEditorResources.ROUTE_SAVED_TITLE),
                                       resourceManager.getString(RouteEditorResources.ROUTE_SAVED_MESSAGE));
                notifyListenerForRouteSave();
            }

            @Override
            public void handleFailure(OndagoError e) {
                view.loadingIndicator().hide(true);
                view.errorAlert().show(resourceManager.getString(RouteEditorResources.ERROR_SAVING_ROUTE_TITLE),
                                       resourceManager.getString(RouteEditorResources.ERROR_SAVING_ROUTE_MESSAGE));
            }
        });
    }

    /**
     * Clears the old path first, so readers between the request and its answer see no stale
     * detail. With fewer than two located waypoints, it reports at once with a null detail, and
     * the summary shows zero distance and duration. Otherwise it marks the state as calculating,
     * blocks the reverse button and asks the service for a path. The answer updates the totals,
     * the UI, the listener and the changed flag.
     */
    private void calculateRoute() {

        // First, reset the route segment data
        this.currentRoute.setOsrmDetail(null);
        // Pre-increment means the first request of a session uses id 1. Any later call makes the
        // captured id of every earlier request stale.
        final int requestId = ++calculationRequestId;

        // Check the waypoint data we have is suitable
        List<Waypoint> waypoints = extractValidWaypoints();

        // It does not make sense to calculate the route if we have less
        // than 2 waypoints
        if (waypoints.size() < 2) {

            updateRouteSummaryLabel();
            notifyListenerForRouteUpdate(false);
            view.loadingIndicator().hide(true);
            view.reverseRouteButton().enable();

        } else {

            notifyListenerForRouteUpdate(true);
            view.loadingIndicator().show(true);
            view.reverseRouteButton().disable();


            // then, we update the route

            routeService.calculateRoute(this.bundleId, this.mapId, waypoints, this.thirdPartyOSRMUrl, new BaseOndagoAPIService.ReadCallback<Route>() {
                @Override
                public void handleSuccess(Route route) {
                    // A stale answer changes nothing. The loading indicator and reverse button
                    // stay as the newer request set them.
                    if (requestId != calculationRequestId) {
                        return;
                    }

                    RouteEditorController.this.currentRoute.setOsrmDetail(route.getOsrmDetail());
                    RouteEditorController.this.currentRoute.setTotalDistance(OSRMUtils.extractTotalDistance(RouteEditorController.this.currentRoute.getOsrmDetail()));
                    RouteEditorController.this.currentRoute.setTotalDuration(OSRMUtils.extractTotalDuration(RouteEditorController.this.currentRoute.getOsrmDetail()));

                    RouteEditorController.this.updateUIForRoute();
                    RouteEditorController.this.notifyListenerForRouteUpdate(false);

                    view.loadingIndicator().hide(true);
                    view.reverseRouteButton().enable();

                    // Any successful calculation, including the one made when a route is first set
                    // up, marks the route as changed.
                    isChangedRoute = true;

                    // The listener is asked to refresh its save and collapse state only after a
                    // successful calculation, not after a failure.
                    RouteEditorController.this.listener.handleDiseabledOrEnabledSaveCollapseButton();

                }

                @Override
                public void handleFailure(OndagoError e) {
                    if (requestId != calculationRequestId) {
                        return;
                    }

                    view.loadingIndicator().hide(true);
                    view.reverseRouteButton().enable();

                    // Path and data problems get the calculate-route message. Connection and
                    // request problems get the unexpected-error message. A server timeout gets the
                    // unexpected title with the something-went-wrong message, and any other code
                    // gets the generic update-error message.
                    if (e.getCode().equals("no_segment") || e.getCode().equals("too_big") || e.getCode().equals("null_json_value")) {
                        view.errorAlert().show(resourceManager.getString(RouteEditorResources.ERROR_CALCULATE_ROUTE_TITLE),
                                resourceManager.getString(RouteEditorResources.ERROR_CALCULATE_ROUTE_MESSAGE));
                    } else if (e.getCode().equals("network_no_network_connection") || e.getCode().equals("invalid_service") || e.getCode().equals("invalid_version") || e.getCode().equals("invalid_options") || e.getCode().equals("invalid_query") || e.getCode().equals("invalid_value") || e.getCode().equals("invalid_url")) {
                        view.errorAlert().show(resourceManager.getString(RouteEditorResources.ERROR_UNEXPECTED_ROUTE_TITLE),
                                resourceManager.getString(RouteEditorResources.ERROR_UNEXPECTED_ROUTE_MESSAGE));
                    } else if (e.getCode().equals("routing_time_out_server")) {
                        view.errorAlert().show(resourceManager.getString(RouteEditorResources.ERROR_UNEXPECTED_ROUTE_TITLE),
                                resourceManager.getString(RouteEditorResources.ERROR_SOMETHING_WENT_WRONG_ROUTE_MESSAGE));
                    } else {
                        view.errorAlert().show(resourceManager.getString(RouteEditorResources.ERROR_UPDATING_ROUTE_TITLE),
                                resourceManager.getString(RouteEditorResources.ERROR_UPDATING_ROUTE_MESSAGE));

                    }

                }
            });
        }
    }

    /**
     * A moved waypoint leads to a recalculation of the whole route through `calculateRoute`, not
     * of a single leg.
     */
    private void updateWaypoint(Waypoint waypoint) {
        calculateRoute();
    }

    /**
     * While `calculating` is true, the listener gets a null detail along with the flag. Otherwise
     * it gets the current detail, which is null after `calculateRoute` cleared it for a route with
     * fewer than two located waypoints.
     */
    private void notifyListenerForRouteUpdate(boolean calculating) {
        if (listener !=null) {
            listener.handleWaypointsUpdated(currentRoute.getWaypoints(), calculating ? null : currentRoute.getOsrmDetail(), calculating);
        }
    }

    private void notifyListenerForRouteSave() {
        if (listener !=null) {
            listener.handleRouteSaved(currentRoute);
        }
    }

    private void notifyListenerForWaypointAdded(Waypoint waypoint) {
        if (listener !=null) {
            listener.handleNewWaypointAddedToRoute(currentRoute, waypoint);
        }
    }

    private void notifyListenerForWaypointDeleted(Waypoint waypoint) {
        if (listener !=null) {
            listener.handleWaypointDeletedFromRoute(currentRoute, waypoint);
        }
    }

    /**
     * Returns true, meaning the caller should stop, when there is no user or the user is
     * anonymous. It then shows a prompt whose positive button opens the authentication selector.
     * Returns false, without showing anything, for a signed-in user.
     */
    private boolean askForLoginIfNecessary() {
        AuthenticatedUser loggedInUser = authenticationManager.getAuthenticatedUser();

        if (loggedInUser == null || loggedInUser.isAnonymous()) {
            view.askForLoginAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    navigationManager.navigateToAuthenticationSelector(new NavigationManager.NavigationManagerCallback<Boolean>() {
                        @Override
                        public void handleNavigateBack(Boolean loginSuccess) {
                            // The login result is ignored
                        }
                    });
                }

                @Override
                public void onCloseWithCancelButton() {
                    // User hit cancel, do nothing
                }

                @Override
                public void onCloseWithNeutralActionButton() {
                    // No neutral button
                }
            });
            view.askForLoginAlert().show(resourceManager.getString(RouteEditorResources.YOU_MUST_BE_LOGGED_IN_TITLE),
                                         resourceManager.getString(RouteEditorResources.YOU_MUST_BE_LOGGED_IN_MESSAGE),
                                         resourceManager.getString(RouteEditorResources.YOU_MUST_BE_LOGGED_ACTION_BUTTON),
                                         resourceManager.getString(RouteEditorResources.YOU_MUST_BE_LOGGED_CANCEL_BUTTON));
            return true;
        }
        return false;
    }

    /**
     * Builds a new list of the waypoints that have a location, in route order. For rows [A
     * located, B empty, C located], the result is [A, C], so a route with one blank row can still
     * be calculated.
     */
    private ObservableList<Waypoint> extractValidWaypoints() {
        ObservableList<Waypoint> waypoints = new ObservableList<>();
        for (Waypoint waypoint : this.currentRoute.getWaypoints()) {
            if (waypoint.getLocation() != null) {
                waypoints.add(waypoint);
            }
        }
        return waypoints;
    }

    /**
     * Formats the summary in an async task and then sets the label on the main thread. The task
     * reads `currentRoute` when it runs, not when it is queued. With no path detail, it shows the
     * formatted zero distance and zero duration, separated by a tab.
     */
    private void updateRouteSummaryLabel() {

        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                double totalRouteDistance = 0d;
                long totalRouteDuration = 0L;
                if (currentRoute != null && currentRoute.getOsrmDetail() != null) {
                    totalRouteDistance = OSRMUtils.extractTotalDistance(currentRoute.getOsrmDetail());
                    totalRouteDuration = OSRMUtils.extractTotalDuration(currentRoute.getOsrmDetail());
                }
                // Compute the strings off the main thread
                StringBuffer buffer = new StringBuffer()
                        .append(resourceManager.formatDistance(totalRouteDistance));
                String formattedDuration = resourceManager.formatDuration(totalRouteDuration);
                buffer.append("\t").append(formattedDuration);

                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        view.routeSummaryLabel().setText( buffer.toString());
                    }
                });

            }
        });
    }

    /**
     * Assigns each waypoint the capital letter for its index, in an async task. The letters
     * therefore follow list order, not creation order. Each label set fires the waypoint's "label"
     * event, which redraws the list.
     */
    private void arrangeWaypointLabels(final Route route) {

        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                if (route.getWaypoints() != null && route.getWaypoints().size() > 0) {
                    for (int i = 0; i < route.getWaypoints().size(); i++) {
                        route.getWaypoints().get(i).setLabel(StringUtils.getCapitalizedLetter(i));
                    }
                }
            }
        });
    }

    /**
     * Lets the host set or clear the flag that makes the close button ask before discarding.
     */
    public void setChangedRoute(boolean changedRoute) {
        isChangedRoute = changedRoute;
    }

    public boolean isChangedRoute() {
        return isChangedRoute;
    }
}
