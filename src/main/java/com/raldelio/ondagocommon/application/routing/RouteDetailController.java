/*
 * Drives the route detail panel of a map: it binds a RouteDetailView's controls to a Route and
 * lets the user name, save, delete, share and subscribe to that route. It also shows turn-by-turn
 * text built from the route's OSRM result. Callers construct it with its services, then call
 * setup, which wires the control listeners once and rebinds the view to the given or a fresh route
 * on every call. Route field changes reach an observer that refreshes the summary, the instruction
 * list and, on the main thread, the button states computed by updateControls. Save and delete need
 * a non-anonymous user and report back through RouteDetailListener, while subscription state lives
 * in notificationTopic, fetched during setup and toggled by the subscribe button.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.detail.DetailResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.NotificationTopicRoute;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.osrm.TextInstructions;
import com.raldelio.ondagocommon.osrm.TextInstructionsResources;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.routing.RouteEncoder;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.subscribing.SubscriptionManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;

import java.util.ArrayList;
import java.util.List;

public class RouteDetailController {
    private final RouteDetailView view;
    private final RouteService routeService;
    private final ResourceManager resourceManager;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final SettingsManager settingsManager;
    private final TextInstructionsResources textInstructionsResources;
    private final ShareInformationManager shareInformationManager;
    private final ApplicationConfiguration applicationConfig;
    private final AnalyticsManager analyticsManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    private final SubscriptionManager subscriptionManager;
    private final AsyncManager asyncManager;

    /**
     * Map and bundle identifiers given to setup; they feed the new-route constructor, the share
     * deep link and every analytics call.
     */
    private String mapId;
    private String bundleId;
    /**
     * May be null; every callback site checks it before use.
     */
    private RouteDetailListener listener;
    /**
     * The route shown and edited. It is replaced on each setup, and the listeners registered once
     * in setupUI read this field at event time, so they always act on the current route.
     */
    private Route currentRoute;
    /**
     * Tracks whether switchToMinimizedUI or switchToFullUI ran last; it is only reported through
     * isMinifiedUI.
     */
    private boolean minifiedUI;
    /**
     * Keeps setupUI from registering placeholders and click listeners more than once when setup is
     * called again for another route.
     */
    private boolean uiSetupDone;
    /**
     * Instruction strings last pushed to the list control. updateControls reads its size to choose
     * between the available and unavailable instruction titles. It is null until the first
     * setupView, which is why setupController runs setupView before updateControls.
     */
    private List<String> lastInstructions;
    /**
     * Topic returned by the subscription manager for the current route. It is set by the lookup in
     * setupView or by a successful subscribe, and cleared by setupView or a successful
     * unsubscribe.
     */
    private NotificationTopicRoute notificationTopic = null;



    /**
     * Only stores the collaborators; nothing touches the view until setup is called.
     */
    public RouteDetailController(RouteDetailView view, RouteService routeService,
                                 ResourceManager resourceManager, AuthenticationManager authenticationManager,
                                 NavigationManager navigationManager, SettingsManager settingsManager,
                                 TextInstructionsResources textInstructionsResources, ShareInformationManager shareInformationManager,
                                 ApplicationConfiguration applicationConfig, AnalyticsManager analyticsManager,
                                 FeatureAvailabilityManager featureAvailabilityManager, AlertManager alertManager,
                                 SubscriptionManager subscriptionManager, AsyncManager asyncManager) {
        this.view = view;
        this.routeService = routeService;
        this.resourceManager = resourceManager;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.settingsManager = settingsManager;
        this.textInstructionsResources = textInstructionsResources;
        this.shareInformationManager = shareInformationManager;
        this.applicationConfig = applicationConfig;
        this.analyticsManager = analyticsManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.alertManager = alertManager;
        this.subscriptionManager = subscriptionManager;
        this.asyncManager = asyncManager;
    }

    /**
     * Entry point before the controller is used. With a null route it builds an empty Route for
     * the given bundle and map, so all later code can assume currentRoute is non-null. The
     * controller can be reused by calling setup again with another route.
     */
    public void setup(String bundleId, String mapId, Route route, RouteDetailListener listener) {
        this.bundleId = bundleId;
        this.mapId = mapId;
        this.listener = listener;
        if (route == null) {
            this.currentRoute = new Route(bundleId, mapId);
        } else {
            this.currentRoute = route;
        }
        setupController();
    }

    public void switchToViewMode() {
        view.switchToViewMode();
    }

    /**
     * A route without an id has never been saved, so the view gets create mode instead of edit
     * mode.
     */
    public void switchToEditMode() {
        if (currentRoute != null && currentRoute.getId() != null) {
            view.switchToEditMode();
        } else {
            view.switchToCreateMode();
        }
    }

    /**
     * Hides the details, share and subscribe buttons and the summary. switchToFullUI only shows
     * the first and last of these again and leaves share and subscribe to updateControls, which
     * decides whether they qualify.
     */
    public void switchToMinimizedUI() {
        this.minifiedUI = true;
        view.showDetailsButton().hide(true);
        view.shareRouteButton().hide(true);
        view.subscribeRouteButton().hide(true);
        view.routeSummaryLabel().hide(true);
    }

    public void switchToFullUI() {
        this.minifiedUI = false;
        view.showDetailsButton().show(true);
        view.routeSummaryLabel().show(true);
        updateControls();
    }

    public boolean isMinifiedUI() {
        return minifiedUI;
    }

    /**
     * A non-null topic means the user is subscribed; the field is cleared after a successful
     * unsubscribe and when a route is set up.
     */
    public boolean isSubscribed() {
        return notificationTopic != null;
    }

    /**
     * Order matters: setupUI wires listeners, setupView loads route data and fills
     * lastInstructions, and updateControls then depends on both.
     */
    private void setupController() {
        setupUI();
        setupView();
        updateControls();
    }

    private void setupUI() {
        // Everything inside this block runs on the first setup only. The switchToViewMode after it
        // runs on every call.
        if (!uiSetupDone) {
            view.nameTextInput().setPlaceHolder(resourceManager.getString(RouteDetailResources.ROUTE_NAME_PLACE_HOLDER));
            view.nameTextInput().setValueChangedListener(new OnValueChangedListener() {
                @Override
                public void handleValueChanged(String value) {
                    // Each edit replaces the route's name with a single-value MultiValue holding
                    // the typed text. This triggers the route observer, if it reports name
                    // changes, and the name label refreshes through updateControls.
                    currentRoute.setName(new MultiValue<>(value));
                }
            });

            view.saveButton().hide(false);
            view.saveButton().setTitle(resourceManager.getString(RouteDetailResources.SAVE_ROUTE_BUTTON));
            // The full and collapsed save buttons share one handler, so both go through the same
            // login, waypoint and name checks in trySaveCurrentRoute.
            view.saveButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    trySaveCurrentRoute();
                }
            });

            view.collapsedSaveButton().setTitle(resourceManager.getString(RouteDetailResources.SAVE_BUTTON));
            view.collapsedSaveButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    trySaveCurrentRoute();
                }
            });

            view.deleteButton().setTitle(resourceManager.getString(RouteDetailResources.DELETE_ROUTE_BUTTON));
            view.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    // Deletion only happens after the positive button of this confirmation alert;
                    // the neutral and cancel buttons do nothing.
                    alertManager.showAlertWithButtons(
                            resourceManager.getString(RouteDetailResources.ARE_YOU_SURE_YOU_WANT_TO_DELETE_TITLE),
                            resourceManager.getString(RouteDetailResources.ARE_YOU_SURE_YOU_WANT_TO_DELETE_MESSAGE),
                            resourceManager.getString(RouteDetailResources.DELETE_BUTTON), null,
                            resourceManager.getString(RouteDetailResources.CANCEL_BUTTON),

                            new AlertWithButtonsControl.OnCloseListener() {
                                @Override
                                public void onCloseWithPositiveActionButton() {
                                    deleteCurrentRoute();
                                }

                                @Override
                                public void onCloseWithNeutralActionButton() {

                                }

                                @Override
                                public void onCloseWithCancelButton() {

                                }
                            }
                    );
                }
            });

            view.shareRouteButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    // With route sharing unavailable for this user, an upsell alert appears
                    // instead; its positive button opens the pro subscription screen and the other
                    // buttons do nothing.
                    if (featureAvailabilityManager.isRouteSharingAvailable()) {
                        // The waypoints are packed into one string by RouteEncoder and placed in a
                        // deep link together with the app domain, bundle and map. The link is
                        // passed through the configured transformer and then handed to the
                        // platform share sheet.
                        String lat = RouteEncoder.encodeWaypoints(currentRoute.getWaypoints());
                        String longUrl = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain())
                                .forMapBundle(bundleId)
                                .forMap(mapId)
                                .forRouteWaypoints(lat)
                                .withTransformer(applicationConfig.getDeepLinkingTransformer())
                                .build();
                        shareInformationManager.shareUrlWithOtherApps(null, longUrl, null);
                    } else {
                        alertManager.showAlertWithButtons(null,
                                resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_FOR_ROUTE_SHARING),
                                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON),
                                null,
                                resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON),
                                new AlertWithButtonsControl.OnCloseListener() {
                                    @Override
                                    public void onCloseWithCancelButton() {

                                    }

                                    @Override
                                    public void onCloseWithPositiveActionButton() {
                                        navigationManager.navigateToSubscribeToPro();
                                    }

                                    @Override
                                    public void onCloseWithNeutralActionButton() {

                                    }
                                });
                    }
                }
            });

            view.subscribeRouteButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    // Checks run in order: a subscription manager that is not ready stops with an
                    // error alert, an available feature toggles the subscription, and otherwise
                    // the upsell alert is shown.
                    if (!subscriptionManager.isReady()) {
                        alertManager.showAlertWithOKButton(resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_MANAGER_NOT_SET_PROPERLY_TITLE),
                                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_MANAGER_NOT_SET_PROPERLY_MESSAGE),
                                null);
                    } else if (featureAvailabilityManager.isRouteSubscriptionAvailable()) {
                        subscribeToRoute();
                    } else {
                        alertManager.showAlertWithButtons(null,
                                resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_FOR_ROUTE_SUBSCRIBING),
                                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON),
                                null,
                                resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON),
                                new AlertWithButtonsControl.OnCloseListener() {
                                    @Override
                                    public void onCloseWithCancelButton() {

                                    }

                                    @Override
                                    public void onCloseWithPositiveActionButton() {
                                        navigationManager.navigateToSubscribeToPro();
                                    }

                                    @Override
                                    public void onCloseWithNeutralActionButton() {

                                    }
                                });
                    }
                }
            });

            view.closeButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl buttonControl) {
                    // Refreshes the labels and button visibility before the listener closes the
                    // panel, so that the view is in a consistent state if it is reopened.
                    updateControls();
                    if (listener != null) {
                        listener.handleCloseDetails();
                    }
                }
            });

            uiSetupDone = true;
        }
        view.switchToViewMode();
    }

    private void setupView() {
        view.switchToViewMode();

        // An invalid name clears the input instead of leaving text from the route shown before.
        if (currentRoute.isValidName()) {
            view.nameTextInput().setText(currentRoute.getName().getDefaultValue());
        } else {
            view.nameTextInput().setText("");
        }

        // The summary text is only the formatted total distance, from buildSummaryString.
        view.routeSummaryLabel().setText(buildSummaryString());

        view.showDetailsButton().setTitle(resourceManager.getString(RouteDetailResources.SHOW_DETAILS_BUTTON));
        // Unlike the listeners in setupUI, this one is registered again on every setup. It reads
        // currentRoute when clicked and logs the route id, distance and waypoint count alongside
        // the listener call.
        view.showDetailsButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                if (listener != null) {
                    listener.handleShowDetails();
                }
                analyticsManager.logRouting("routingShowRouteDetailsButtonTouched",
                        currentRoute.getId(), bundleId, mapId, null,
                        currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });

        lastInstructions = buildRouteInstructions();
        view.instructionsList().setData(lastInstructions);

        // Every row uses a new InstructionCellController, and the definition provider below always
        // picks the first definition it is offered, so all instruction rows look the same.
        view.instructionsList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<String>() {
            @Override
            public ListControl.ListControlCellController<String, ?> chooseController(String s) {
                return new InstructionCellController();
            }
        });

        view.instructionsList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<String>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(String s, List<ListControl.ListControlCellDefinition> list) {
                return list.get(0);
            }
        });


        // Reacts to the route's field change notifications. A change to total distance or duration
        // rebuilds the summary, and a change to the OSRM detail rebuilds the instruction list and
        // lastInstructions. Any field change queues updateControls.
        currentRoute.subscribe(new BaseObserver<ObjectData<?, ?>>() {
            @Override
            public void next(ObjectData<?, ?> objectData) {
                String field = objectData.getFieldName();
                if (field.equals("totalDistance") || field.equals("totalDuration")) {
                    view.routeSummaryLabel().setText(buildSummaryString());
                } else if (field.equals("osrmDetail")) {
                    lastInstructions = buildRouteInstructions();
                    view.instructionsList().setData(lastInstructions);
                }

                // updateControls is queued through asyncManager on the main thread, whichever
                // field changed and whichever thread delivered the notification.
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateControls();
                    }
                });
            }
        });


        // The topic is cleared first so that isSubscribed reports false until the lookup for this
        // route answers.
        notificationTopic = null;
        // The route is captured so that a lookup that answers after setup has already switched
        // routes is ignored. This keeps an old route's topic from being marked as subscribed on
        // the new route.
        final Route lookedUpRoute = currentRoute;
        subscriptionManager.getNotificationTopicForRoute(currentRoute)
                .then(topicRoute -> {
                    if (lookedUpRoute == currentRoute) {
                        notificationTopic = topicRoute;
                        view.updateUI();
                    }
                });

    }

    /**
     * Recomputes the name label, the instructions title and the visibility of the share and
     * subscribe buttons from currentRoute. It runs after setup, after a field change, after a save
     * and on close.
     */
    private void updateControls() {
        if (currentRoute != null) {
            // An invalid name shows the new-route title while the route has no id, and the
            // unnamed-route title once it has been saved.
            if (!currentRoute.isValidName()) {
                if (currentRoute.getId() == null) {
                    view.nameLabel().setText(resourceManager.getString(RouteDetailResources.NEW_ROUTE_TITLE));
                } else {
                    view.nameLabel().setText(resourceManager.getString(RouteDetailResources.UNNAMED_ROUTE));
                }
            } else {
                view.nameLabel().setText(currentRoute.getName().getDefaultValue());
            }

            if (lastInstructions.size() == 0) {
                view.instructionsLabel().setText(resourceManager.getString(RouteDetailResources.ROUTE_INSTRUCTIONS_UNAVAILABLE));
            } else {
                view.instructionsLabel().setText(resourceManager.getString(RouteDetailResources.ROUTE_INSTRUCTIONS));
            }

            // When the configuration disables route sharing, the share and subscribe buttons stay
            // hidden whatever the route holds.
            if (applicationConfig.isShareRouteDisabled()) {
                view.shareRouteButton().hide(false);
                view.subscribeRouteButton().hide(false);
            } else {
                boolean enoughWaypoints = false;
                // Only waypoints that have a location count. For example, three waypoints with one
                // unlocated give located = 2 and enable sharing, while two waypoints with one
                // unlocated give located = 1 and keep both buttons hidden.
                if (currentRoute.getWaypoints() != null && currentRoute.getWaypoints().size() >= 2) {
                    int located = 0;
                    for (Waypoint p : currentRoute.getWaypoints()) {
                        if (p.getLocation() != null) {
                            located++;
                        }
                    }
                    if (located >= 2) {
                        enoughWaypoints = true;
                    }
                }

                if (enoughWaypoints) {
                    view.shareRouteButton().show(true);
                } else {
                    view.shareRouteButton().hide(false);
                }

                // Subscribing also needs activated subscriptions and a saved route (non-null id),
                // so a new route can be shared but not subscribed to until it is saved.
                if (subscriptionManager.isSubscriptionActivated()
                        && currentRoute.getId() != null
                        && enoughWaypoints) {
                    view.subscribeRouteButton().show(true);
                } else {
                    view.subscribeRouteButton().hide(false);
                }
            }

        }
    }

    /**
     * Toggles the subscription: with a known topic it unsubscribes, otherwise it subscribes. On
     * success the topic field is updated, the view is refreshed, a toast is shown and the action
     * is logged. The loading indicator is hidden on both success and error.
     */
    private void subscribeToRoute() {
        view.loadingIndicator().show(true);
        if (isSubscribed()) {
            subscriptionManager.unsubscribe(notificationTopic)
                    .then(v -> {
                        notificationTopic = null;
                        view.updateUI();
                        view.loadingIndicator().hide(true);
                        alertManager.showToastAlert(resourceManager.getString(DetailResources.TOAST_UNSUBSCRIBED_MESSAGE),
                                AlertManager.Duration.SHORT,
                                AlertManager.Style.STANDARD);
                        analyticsManager.logRouting("routingSubscribeRoute", currentRoute.getId(), bundleId, mapId, "unsubscribe",
                                currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
                    })
                    .error(e -> {
                        view.loadingIndicator().hide(true);
                        // A null error or any code other than the server-answer error gets the
                        // generic unable-to-unsubscribe alert; only that code gets the
                        // server-temporarily-unavailable alert.
                        if (e == null || e.getCode() == null || !e.getCode().equals("subscription_server_answer_error")) {
                            alertManager.showAlertWithOKButton(resourceManager.getString(RouteDetailResources.UNABLE_TO_UNSUBSCRIBE_FROM_ROUTE_TITLE),
                                    resourceManager.getString(RouteDetailResources.UNABLE_TO_UNSUBSCRIBE_FROM_ROUTE_MESSAGE),
                                    null);
                        } else {
                            alertManager.showAlertWithOKButton(resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_TITLE),
                                    resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_MESSAGE),
                                    null);
                        }
                    });
        } else {
            subscriptionManager.subscribeToRoute(currentRoute)
                    .then(topicRoute -> {
                        notificationTopic = topicRoute;
                        view.updateUI();
                        view.loadingIndicator().hide(true);
                        alertManager.showToastAlert(resourceManager.getString(DetailResources.TOAST_SUBSCRIBED_MESSAGE),
                                AlertManager.Duration.SHORT,
                                AlertManager.Style.STANDARD);
                        analyticsManager.logRouting("routingSubscribeRoute", currentRoute.getId(), bundleId, mapId, "subscribe",
                                currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
                    })
                    .error(e -> {
                        view.loadingIndicator().hide(true);
                        // The error detail is checked before the code, so a missing API server URL
                        // asks for a configuration update even if the code is the server-answer
                        // error. All other failures, including a null error, get the generic
                        // unable-to-subscribe alert.
                        if (e != null && e.getDetail() != null && e.getDetail().equals("No API server URL provided.")) {
                            alertManager.showAlertWithOKButton(resourceManager.getString(FeatureAvailabilityResources.UPDATE_CONFIGURATION_TO_USE_SUBSCRIPTION_FEATURE_TITLE),
                                    resourceManager.getString(FeatureAvailabilityResources.UPDATE_CONFIGURATION_TO_USE_SUBSCRIPTION_FEATURE_MESSAGE),
                                    null);
                        } else if (e != null && e.getCode() != null && e.getCode().equals("subscription_server_answer_error")) {
                            alertManager.showAlertWithOKButton(resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_TITLE),
                                    resourceManager.getString(FeatureAvailabilityResources.SUBSCRIPTION_SERVER_TEMPORARILY_UNAVAILABLE_MESSAGE),
                                    null);
                        } else {
                            alertManager.showAlertWithOKButton(resourceManager.getString(RouteDetailResources.UNABLE_TO_SUBSCRIBE_TO_ROUTE_TITLE),
                                    resourceManager.getString(RouteDetailResources.UNABLE_TO_SUBSCRIBE_TO_ROUTE_MESSAGE),
                                    null);
                        }
                    });
        }
    }


    /**
     * Shows the loading indicator first. An anonymous or missing user is routed to askForLogin,
     * whose positive and cancel buttons hide the indicator again. Otherwise stray waypoints are
     * cleaned up before validity is checked, and a route that is still invalid gets the
     * minimum-waypoints alert.
     */
    private void trySaveCurrentRoute() {
        view.loadingIndicator().show(true);

        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user == null || user.isAnonymous()) {
            askForLogin();
            return;
        }

        currentRoute.cleanUpWaypoints();
        if (currentRoute.isValidRoute()) {
            // The name check reads the text input rather than the route. An empty field prompts
            // for a name, and only a non-empty answer is written back and saved.
            if (view.nameTextInput().getText() == null || view.nameTextInput().getText().isEmpty()) {
                alertManager.showAlertWithInput(
                        resourceManager.getString(RouteDetailResources.ADD_ROUTE_NAME_TITLE),
                        resourceManager.getString(RouteDetailResources.ADD_ROUTE_NAME_MESSAGE),
                        resourceManager.getString(RouteDetailResources.ADD_ROUTE_NAME_PLACEHOLDER), null,
                        resourceManager.getString(RouteDetailResources.ADD_ROUTE_NAME_ACTION_LABEL),
                        resourceManager.getString(RouteDetailResources.CANCEL_BUTTON),
                        new AlertWithInputControl.OnCloseListener() {
                            @Override
                            public void onClose(String _value) {
                                // An empty or null answer hides the loading indicator and shows
                                // the invalid-name alert.
                                if (_value != null && !_value.isEmpty()) {
                                    view.nameTextInput().setText(_value);
                                    saveRouteAfterAllVerfication(user.getUID());
                                } else {
                                    view.loadingIndicator().forceHide(true);
                                    alertManager.showAlertWithOKButton(
                                            resourceManager.getString(RouteDetailResources.INVALID_ROUTE_NAME_TITLE),
                                            null,
                                            null);
                                }
                            }

                            @Override
                            public void onCancel() {
                                view.loadingIndicator().forceHide(true);
                            }
                        }
                );
            } else {
                saveRouteAfterAllVerfication(user.getUID());
            }
        } else {
            view.loadingIndicator().hide(true);

            alertManager.showAlertWithOKButton(
                    resourceManager.getString(RouteDetailResources.YOU_MUST_SELECT_A_MINIMUM_OF_WAYPOINTS_TITLE),
                    resourceManager.getString(RouteDetailResources.YOU_MUST_SELECT_A_MINIMUM_OF_WAYPOINTS_MESSAGE),
                    null);
        }
    }

    /**
     * Runs only after the login, waypoint and name checks. A route without an id gets the decimal
     * string of the current epoch milliseconds as its id. The timestamp is refreshed on every
     * save, so a re-save of an existing route keeps its id and updates only the timestamp.
     */
    private void saveRouteAfterAllVerfication(String uid) {
        if (currentRoute.getId() == null) {
            currentRoute.setId(Long.toString(System.currentTimeMillis()));
        }
        currentRoute.setTimestamp(System.currentTimeMillis());
        routeService.saveRoute(uid, currentRoute, new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                view.loadingIndicator().forceHide(true);
                view.switchToViewMode();
                // The route now has an id, so updateControls can switch the name label from the
                // new-route title and make the subscribe button eligible.
                updateControls();
                if (listener != null) {
                    listener.handleRouteSaved();
                }

                alertManager.showAlertWithOKButton(
                        resourceManager.getString(RouteDetailResources.ROUTE_SAVED_TITLE),
                        resourceManager.getString(RouteDetailResources.ROUTE_SAVED_MESSAGE),
                        null);

                analyticsManager.logRouting("routingSaveRoute", currentRoute.getId(), bundleId, mapId, "saved",
                        currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }

            @Override
            public void handleFailure(OndagoError error) {
                view.loadingIndicator().forceHide(true);

                alertManager.showAlertWithOKButton(
                        resourceManager.getString(RouteDetailResources.ERROR_OCCURRED_TITLE),
                        resourceManager.getString(RouteDetailResources.ERROR_OCCURRED_WHILE_SAVING),
                        null);

                analyticsManager.logRouting("routingSaveRoute", currentRoute.getId(), bundleId, mapId, "failed",
                        currentRoute.getTotalDistance(), currentRoute.getWaypoints().size());
            }
        });
    }

    /**
     * Unlike save, the login check comes before the loading indicator is shown, so a rejected
     * delete never shows the indicator.
     */
    private void deleteCurrentRoute() {
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user == null || user.isAnonymous()) {
            askForLogin();
            return;
        }

        view.loadingIndicator().show(true);
        // Captured so that the analytics in both callbacks describe the route that was deleted
        // even if setup replaces currentRoute before the service answers.
        final Route deletedRoute = currentRoute;
        routeService.deleteRoute(user.getUID(), currentRoute.getId(), new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                analyticsManager.logRouting("routingDeleteRoute", deletedRoute.getId(), bundleId, mapId, "deleted",
                        deletedRoute.getTotalDistance(), deletedRoute.getWaypoints().size());
                view.loadingIndicator().hide(true);
                if (listener != null) {
                    listener.handleRouteDeleted();
                }
                // Once the route is gone its notification topic is also unsubscribed. A failure
                // there is only logged as an internal error and never shown to the user.
                if (RouteDetailController.this.isSubscribed()) {
                    RouteDetailController.this.subscriptionManager.unsubscribe(RouteDetailController.this.notificationTopic)
                            .error(e -> {
                                analyticsManager.logInternalError("notificationTopicForRouteCouldNotBeDeleted", e);
                            });
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                analyticsManager.logRouting("routingDeleteRoute", deletedRoute.getId(), bundleId, mapId, "failed",
                        deletedRoute.getTotalDistance(), deletedRoute.getWaypoints().size());
                view.loadingIndicator().hide(true);

                alertManager.showAlertWithOKButton(
                        resourceManager.getString(RouteDetailResources.ERROR_OCCURRED_TITLE),
                        resourceManager.getString(RouteDetailResources.ERROR_OCCURRED_WHILE_DELETING),
                        null);
            }
        });
    }

    /**
     * Checks the user again and shows the login alert only when it is still missing or anonymous.
     * The close listener is attached before show so every button press is handled; the positive
     * button opens the account screen, and positive and cancel both hide the loading indicator.
     */
    private void askForLogin() {
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user == null || user.isAnonymous()) {
            view.askForLoginAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    navigationManager.navigateToUserAccountDetail();
                    view.loadingIndicator().hide(true);
                }

                @Override
                public void onCloseWithNeutralActionButton() {

                }

                @Override
                public void onCloseWithCancelButton() {
                    view.loadingIndicator().hide(true);
                }
            });
            view.askForLoginAlert().show(resourceManager.getString(RouteDetailResources.YOU_MUST_BE_LOGGED_IN_TITLE),
                    resourceManager.getString(RouteDetailResources.YOU_MUST_BE_LOGGED_IN_MESSAGE),
                    resourceManager.getString(RouteDetailResources.YOU_MUST_BE_LOGGED_ACTION_BUTTON),
                    resourceManager.getString(RouteDetailResources.YOU_MUST_BE_LOGGED_CANCEL_BUTTON));
        }
    }

    /**
     * Reads the OSRM result as routes, then legs, then steps, using only the first route. Each
     * step is compiled into one sentence in the display language, with road refs included when the
     * configuration asks for them. For example, two legs with 3 and 4 steps give 7 strings. A
     * missing detail or an empty routes list gives an empty list, which updateControls shows as
     * instructions unavailable.
     */
    private List<String> buildRouteInstructions() {
        List<String> instructionsList = new ArrayList<>();

        if (currentRoute != null && currentRoute.getOsrmDetail() != null) {
            TextInstructions textInstructions = new TextInstructions(settingsManager.getContentDisplayLanguage(), "v5", textInstructionsResources);

            JSONList routes = currentRoute.getOsrmDetail().getList("routes");
            if (routes != null && routes.size() > 0) {
                JSONList legs = routes.getMap(0).getList("legs");

                for (int i = 0; i < legs.size(); i++) {
                    JSONList steps = legs.getMap(i).getList("steps");
                    for (int j = 0; j < steps.size(); j++) {
                        instructionsList.add(textInstructions.compile(steps.getMap(j), applicationConfig.isIncludeRefInRouteInstructions()));
                    }
                }
            }
        }

        return instructionsList;
    }

    /**
     * Returns an empty string when there is no route; otherwise only the distance formatted by the
     * resource manager.
     */
    private String buildSummaryString() {
        StringBuffer buffer = new StringBuffer();
        if (currentRoute != null) {
            buffer.append(resourceManager.formatDistance(currentRoute.getTotalDistance()));
        }
        return buffer.toString();
    }

    /**
     * Callbacks to the screen hosting the panel: close and show-details come from their buttons,
     * saved follows a successful save, and deleted follows a successful delete.
     */
    public static interface RouteDetailListener {
        public void handleCloseDetails();

        public void handleShowDetails();

        public void handleRouteSaved();

        public void handleRouteDeleted();
    }

    /**
     * Platform view behind the controller. The controller fetches each control through these
     * accessors every time it needs one and does not keep references to them.
     */
    public static interface RouteDetailView {
        void switchToViewMode();

        void switchToEditMode();

        void switchToCreateMode();

        void updateUI();

        RouteDetailController getController();

        TextInputControl nameTextInput();

        ListControl<String> instructionsList();

        ButtonControl saveButton();

        ButtonControl collapsedSaveButton();

        ButtonControl deleteButton();

        ButtonControl shareRouteButton();

        ButtonControl subscribeRouteButton();

        ButtonControl closeButton();

        ButtonControl showDetailsButton();

        LabelControl nameLabel();

        LabelControl routeSummaryLabel();

        LabelControl instructionsLabel();

        LoadingIndicatorControl loadingIndicator();

        AlertWithButtonsControl askForLoginAlert();
    }
}
