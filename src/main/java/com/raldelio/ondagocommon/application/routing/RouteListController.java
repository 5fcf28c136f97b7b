/*
 * Shows the signed-in user's saved routes and lets them pick one or start a new one. setup
 * configures every control, then loads routes from RouteService by user id and switches between
 * the list and the "no route" label depending on the result. Row taps and the create button go to
 * an optional RouteListListener and are also logged to AnalyticsManager. The controller keeps no
 * state beyond its constructor collaborators, and each setup call registers the listeners again
 * and reloads.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

import java.util.List;

public class RouteListController {

    /**
     * Both callbacks are optional: when setup receives a null listener, neither is called.
     */
    public interface RouteListListener {
        void handleRouteSelected(Route route);
        void handleCreateNewRoute();
    }

    public interface RouteListView {
        LoadingIndicatorControl loadingIndicator();
        ButtonControl createNewRouteButton();
        AlertWithOkButtonControl errorAlert();

        ListControl<Route> routeList();
        LabelControl noRouteAvailableLabel();

        RouteListController getController();
    }

    private final RouteListView view;
    private final RouteService routeService;
    private final ResourceManager resourceManager;
    private final AuthenticationManager authenticationManager;
    private final SettingsManager settingsManager;
    private final AnalyticsManager analyticsManager;

    public RouteListController(RouteListView view, RouteService routeService, ResourceManager resourceManager, AuthenticationManager authenticationManager, SettingsManager settingsManager, AnalyticsManager analyticsManager) {
        this.view = view;
        this.routeService = routeService;
        this.resourceManager = resourceManager;
        this.authenticationManager = authenticationManager;
        this.settingsManager = settingsManager;
        this.analyticsManager = analyticsManager;
    }

    /**
     * mapBundleId and mapId are used only in analytics events here. The route request itself is
     * made by user UID alone.
     */
    public void setup(final String mapBundleId, final String mapId, final RouteListListener listener) {
        view.loadingIndicator().hide(false);

        view.createNewRouteButton().setTitle(resourceManager.getString(RouteListResources.CREATE_NEW_ROUTE));
        view.createNewRouteButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // The analytics event below is logged whether or not a listener is set.
                if (listener != null) {
                    listener.handleCreateNewRoute();
                }
                analyticsManager.logButtonTouched(mapBundleId, mapId, null, null,"routingCreateNewRouteButtonTouched");
            }
        });
        view.noRouteAvailableLabel().setText(resourceManager.getString(RouteListResources.NO_ROUTE_AVAILABLE));

        view.noRouteAvailableLabel().hide(false);

        // Every row gets its own new RouteCellController, whatever route it shows.
        view.routeList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<Route>() {
            @Override
            public ListControl.ListControlCellController<Route, ?> chooseController(Route waypoint) {
                return new RouteCellController(resourceManager, settingsManager);
            }
        });

        // Only one cell layout is used. The first definition is always chosen, so the list must
        // offer at least one, or get(0) throws IndexOutOfBoundsException.
        view.routeList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<Route>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(Route route, List<ListControl.ListControlCellDefinition> cellDefinitions) {
                return cellDefinitions.get(0);
            }
        });

        view.routeList().setOnRowSelectedListener(new ListControl.OnRowSelectedListener() {
            @Override
            public void handleRowSelected(int index, Object data) {
                if (listener != null) {
                    Route route = (Route) data;
                    listener.handleRouteSelected(route);

                    // Logged after the listener has run. route.getWaypoints() must be non-null
                    // here, or size() throws.
                    analyticsManager.logRouting("routeSelectedFromList", route.getId(),  mapBundleId, mapId, null, route.getTotalDistance(), route.getWaypoints().size());
                }
            }
        });

        // Routes are stored per user, so a missing or anonymous user skips the request and sees
        // the empty-state label straight away.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
            view.loadingIndicator().show(true);
            routeService.loadRoutes(authenticatedUser.getUID(), new BaseOndagoAPIService.ReadCallback<List<Route>>() {
                @Override
                public void handleSuccess(List<Route> routes) {
                    view.loadingIndicator().hide(true);
                    // A null list and an empty list are handled the same way: the label replaces
                    // the list.
                    if (routes == null || routes.size() == 0) {
                        view.noRouteAvailableLabel().show(true);
                        view.routeList().hide(true);
                    } else {
                        view.noRouteAvailableLabel().hide(true);
                        view.routeList().show(true);
                        view.routeList().setData(routes);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.loadingIndicator().hide(true);
                    view.errorAlert().show(resourceManager.getString(RouteListResources.ERROR_LOADING_ROUTES_TITLE), resourceManager.getString(RouteListResources.ERROR_LOADING_ROUTES_MESSAGE));
                }
            });
        } else {
            view.noRouteAvailableLabel().show(true);
            view.routeList().hide(true);
        }
    }

}
