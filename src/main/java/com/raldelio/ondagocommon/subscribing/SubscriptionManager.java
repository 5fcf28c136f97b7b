/*
 * Keeps a device's push-notification topic subscriptions in step with its installed maps, saved
 * routes and watched map objects. Route and map-object subscriptions first post a geometry to a
 * REST service to get a geometry id, build a topic named from that id, subscribe on the
 * subscription system and then save the topic under the current device token. Each of these steps
 * rolls back the earlier ones on failure. A new device token triggers cleanup of the old token's
 * topics and then reconciliation for the new one. Sign-in and sign-out events register or
 * unregister the token and resubscribe or unsubscribe the user's saved routes.
 */
package com.raldelio.ondagocommon.subscribing;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.NotificationTopic;
import com.raldelio.ondagocommon.model.NotificationTopicMap;
import com.raldelio.ondagocommon.model.NotificationTopicMapObject;
import com.raldelio.ondagocommon.model.NotificationTopicRoute;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.DeviceTokenService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.MapBundleService;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for three kinds of events: device token refreshes from SubscriptionSystem, and
 * sign-in/sign-out and before-sign-out events from AuthenticationManager. Public operations return
 * Promises that settle only after the remote and stored steps they chain have finished or been
 * rolled back.
 */
public class SubscriptionManager implements SubscriptionSystem.SubscriptionSystemTokenListener, AuthenticationManager.AuthenticationBeforeSignOutListener, AuthenticationManager.AuthenticationListener {

    /**
     * Device token last delivered to handleNewTokenReceived; null until the first one arrives.
     * Every subscriptionService read and write is keyed by this token, so stored topics belong to
     * one token at a time.
     */
    private String currentToken = null;

    // When 'forcedSubscriptionDate' is set different than 0 it is used as subscription date instead of the current one
    private long forcedSubscriptionDate = 0;
    /**
     * The final collaborators from here down are set once by the constructor and never reassigned;
     * currentToken and forcedSubscriptionDate are the only mutable state.
     */
    private final SubscriptionSystem subscriptionSystem;
    private final DeviceTokenService deviceTokenService;
    private final AuthenticationManager authenticationManager;
    private final SettingsManager settingsManager;
    private final MapBundleService mapBundleService;
    private final SubscriptionService subscriptionService;
    private final AnalyticsManager analyticsManager;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final RouteService routeService;

    /**
     * Registers this instance as an authentication listener, a before-sign-out listener and the
     * token refresh listener, so it starts reacting to events as soon as it is built.
     */
    public SubscriptionManager(SubscriptionSystem subscriptionSystem,
                               DeviceTokenService deviceTokenService,
                               AuthenticationManager authenticationManager,
                               SettingsManager settingsManager,
                               SubscriptionService subscriptionService,
                               MapBundleService mapBundleService,
                               AnalyticsManager analyticsManager,
                               EvoualaRestAPIService evoualaRestAPIService,
                               RouteService routeService) {
        this.subscriptionSystem = subscriptionSystem;
        this.deviceTokenService = deviceTokenService;
        // Follow authentication
        this.authenticationManager = authenticationManager;
        authenticationManager.addAuthenticationListener(this);
        authenticationManager.addBeforeSignOutListener(this);
        // Follow settings
        this.settingsManager = settingsManager;
        // Read installed maps
        this.mapBundleService = mapBundleService;
        // Read/Write user's subscriptions
        this.subscriptionService = subscriptionService;
        // Analytics
        this.analyticsManager = analyticsManager;
        // Ondago & remote subscription
        this.evoualaRestAPIService = evoualaRestAPIService;
        // Saved routes
        this.routeService = routeService;

        // Registered after every field has been assigned, so a token callback that arrives right
        // away finds all collaborators set.
        subscriptionSystem.setTokenRefreshListener(this);
    }

    /**
     * Chains three steps: post the route's encoded path to get a geometry id, build the route
     * topic from it, then subscribe and save the topic. Resolves with the topic, with null for a
     * null route, or rejects if any step fails.
     */
    public Promise<NotificationTopicRoute> subscribeToRoute(final Route route) {
        return new Promise<>(promise -> {
            // A null route is not an error; the promise resolves with null.
            if (route != null) {
                // The shared MapContext supplies the map whose subscription server URL receives
                // the geometry; without a context the call rejects.
                MapContext mapContext = MapContext.sharedInstance();
                if (mapContext != null) {
                    // Extract url to post subscription for
                    final Map map = mapContext.getMap();

                    // Extract path location to subscribe to
                    String encodedPath = EncodedPolyline.gatherEncodedPathForRoute(route);

                    // Then post subscription geometry to Ondago to get geometryId
                    evoualaRestAPIService
                            .subscribeToGeometry(map.getAPIServerUrlForSubscription(), null, encodedPath)
                            .then(geometryId -> {

                                // If the returned geometry id is null or empty,
                                // createNotificationTopicForRoute returns null.
                                // subscribeToNotificationTopic then resolves with nothing done,
                                // and this promise resolves with null.
                                NotificationTopicRoute notificationTopicRoute =
                                        createNotificationTopicForRoute(geometryId, map.getAPIServerUrlForSubscription(),
                                                mapContext.getEvoualaApplicationId(), route,
                                                settingsManager.getContentDisplayLanguage(), forcedSubscriptionDate);

                                // And create and save remote subscript to topic here for geometry id created above
                                subscribeToNotificationTopic(notificationTopicRoute)
                                        .then(nothing -> promise.resolve(notificationTopicRoute))
                                        .error(error -> {
                                            // Unsubscribe remotely
                                            evoualaRestAPIService.unsubscribeFromTopic(notificationTopicRoute);

                                            // The remote geometry unsubscribe above is started but
                                            // not awaited; the caller receives the original
                                            // subscribe or save error.
                                            promise.reject(error);
                                        });
                            })
                            .error(error -> promise.reject(error));
                } // On error unable to subscribe to route since no more map context available
                else {
                    // Rejects instead of resolving with null so the caller can tell a missing map
                    // context apart from a null route.
                    promise.reject(OndagoErrors.subscriptionManagerErrorNoMapContext());
                }
            } else {
                promise.resolve(null);
            }
        });
    }

    /**
     * Follows the same flow as subscribeToRoute, but the posted geometry comes from the map object
     * itself and carries the object's default-language name.
     */
    public Promise<NotificationTopicMapObject> subscribeToMapObject(final MapObject mapObject) {
        return new Promise<>(promise -> {
            if (mapObject != null) {
                MapContext mapContext = MapContext.sharedInstance();
                if (mapContext != null) {
                    // Extract url to post subscription for
                    final Map map = mapContext.getMap();

                    // A map object without a name posts a null geometry name instead of failing.
                    final String geometryName = (mapObject.getName() != null)?mapObject.getName().getDefaultValue():null;

                    // Extract path location to subscribe to
                    String encodedPolyline = extractEncodedPolylineFromMapObject(mapObject);

                    // Then post subscription geometry to Ondago to get geometryId
                    evoualaRestAPIService.subscribeToGeometry(map.getAPIServerUrlForSubscription(),
                            geometryName, encodedPolyline)
                            .then(geometryId -> {
                                // Besides the geometry id, the topic records the publisher, bundle
                                // and map ids from the context and the object's id. A null or
                                // empty geometry id again yields a null topic and a null result.
                                NotificationTopicMapObject notificationTopicMapObject =
                                        createNotificationTopicForMapObject(geometryId, mapContext.getPublisherId(),
                                                mapContext.getMapBundleId(), mapContext.getMapId(),
                                                map.getAPIServerUrlForSubscription(), mapContext.getEvoualaApplicationId(),
                                                mapObject.getId(), settingsManager.getContentDisplayLanguage(), forcedSubscriptionDate);
                                // And create and save remote subscript to topic here for geometry id created above
                                subscribeToNotificationTopic(notificationTopicMapObject)
                                        .then(nothing -> promise.resolve(notificationTopicMapObject))
                                        .error(error -> {
                                            // Unsubscribe remotely
                                            evoualaRestAPIService.unsubscribeFromTopic(notificationTopicMapObject);

                                            promise.reject(error);
                                        });
                            })
                            .error(error -> promise.reject(error));
                } // On error unable to subscribe to map object since no more map context available
                else {
                    // Same rule as for routes: no map context means the subscription cannot be
                    // built.
                    promise.reject(OndagoErrors.subscriptionManagerErrorNoMapContext());
                }
            } else {
                // A null map object resolves with null.
                promise.resolve(null);
            }
        });
    }

    /**
     * Removes the topic locally first (remote subscription and stored record), then, for route and
     * map-object topics only, removes the geometry subscription on the server. Map topics have no
     * server geometry, so they finish after the local step.
     */
    public Promise<Void> unsubscribe(final NotificationTopic notificationTopic) {
        return new Promise<>(promise -> {
            if (notificationTopic != null) {
                unsubscribeFromNotificationTopic(notificationTopic)
                        .then(nothing -> {
                            // Unsubscribe to geometrie if subscription is remote subscription
                            if (notificationTopic instanceof NotificationTopicRoute ||
                                    notificationTopic instanceof NotificationTopicMapObject) {
                                // If the server call fails, the local subscription is restored
                                // without waiting, so local and server state stay aligned. The
                                // promise still rejects with the server error.
                                evoualaRestAPIService.unsubscribeFromTopic(notificationTopic)
                                        .then(unsubscribed -> promise.resolve(null))
                                        .error(error -> {
                                            // If unable to unsubscribe remotely restore the local subscription
                                            subscribeToNotificationTopic(notificationTopic);
                                            promise.reject(error);
                                        });
                            } else {
                                promise.resolve(null);
                            }
                        })
                        .error(error -> promise.reject(error));
            } else {
                // A null topic resolves with null and nothing happens.
                promise.resolve(null);
            }
        });
    }

    /**
     * Looks up the stored topic for the route under currentToken. Without a map context or map,
     * the server URL and application id are passed as null and the lookup still runs.
     */
    public Promise<NotificationTopicRoute> getNotificationTopicForRoute(final Route route) {
        return new Promise<>(promise -> {
            String apiServerURLForSubscription = null;
            String applicationId = null;
            MapContext mapContext = MapContext.sharedInstance();
            if (mapContext != null) {
                if (mapContext.getMap() != null) {
                    apiServerURLForSubscription = mapContext.getMap().getAPIServerUrlForSubscription();
                }
                applicationId = mapContext.getEvoualaApplicationId();
            }

            // The stored record is matched against the current server URL and application id, so
            // the same route can map to a different topic when the map context changes.
            subscriptionService.lookForRouteNotificationTopic(currentToken, apiServerURLForSubscription, applicationId, route)
                    .then(notificationTopicRoute -> promise.resolve(notificationTopicRoute))
                    .error(error -> promise.reject(error));
        });
    }

    /**
     * Same lookup as for routes, keyed additionally by publisher, bundle and map ids and the
     * object id. Any context value that is unavailable is passed as null.
     */
    public Promise<NotificationTopicMapObject> getNotificationTopicForMapObject(final MapObject mapObject) {
        return new Promise<>(promise -> {
            MapContext mapContext = MapContext.sharedInstance();

            String publisherId = null;
            String bundleId = null;
            String mapId = null;
            String apiServerUrl = null;
            String applicationId = null;
            if (mapContext != null) {
                publisherId = mapContext.getPublisherId();
                bundleId = mapContext.getMapBundleId();
                mapId = mapContext.getMapId();
                if (mapContext.getMap() != null) {
                    apiServerUrl = mapContext.getMap().getAPIServerUrlForSubscription();
                }
                applicationId = mapContext.getEvoualaApplicationId();
            }

            // mapObject.getId() is read directly, so the caller must pass a non-null map object.
            subscriptionService.lookForMapObjectNotificationTopic(currentToken, publisherId, bundleId,
                    mapId, apiServerUrl, applicationId, mapObject.getId())
                    .then(notificationTopicMapObject -> promise.resolve(notificationTopicMapObject))
                    .error(error -> promise.reject(error));
        });
    }

    /**
     * Loads a single stored topic by id for the current token and the current authenticated user,
     * which may be null.
     */
    public Promise<NotificationTopic> getNotificationTopicFromId(final String topicId) {
        return new Promise<>(promise ->
                subscriptionService.loadNotificationTopicForDevice(currentToken, topicId, authenticationManager.getAuthenticatedUser())
                        .then(notificationTopic -> promise.resolve(notificationTopic))
                        .error(error -> promise.reject(error)));
    }

    /**
     * Loads every stored topic for the device, keeps only the map topics and reconciles them with
     * the installed maps through the private overload, which settles the returned promise. When
     * forceRenew is true, topics that are still installed are renewed and subscribed again.
     */
    public Promise<Void> updateSubscriptionsToMaps(boolean forceRenew) {
        return new Promise<>(promise ->
                subscriptionService.loadNotificationTopicsForDevice(currentToken, authenticationManager.getAuthenticatedUser())
                        .then(values -> updateSubscriptionsToMaps(filterNotificationTopicsForMapsOnly(values), promise, forceRenew))
                        .error(error -> promise.reject(error)));
    }

    // TODO Is this method really necessary?
    public List<NotificationTopicMap> buildTopicListForInstalledMaps() {
        // Builds one expected map topic per installed map across all installed bundles. Null
        // bundle or item lists are treated as empty.
        List<MapBundle> mapBundles = mapBundleService.loadInstalledMapBundles();

        List<NotificationTopicMap> mapsList = new ArrayList<>();

        if (mapBundles != null) {
            for (MapBundle currentMapBundle : mapBundles) {
                List<MapBundleItem> maps = mapBundleService.loadInstalledMapBundleItemsForMapBundle(currentMapBundle);

                if (maps != null) {
                    for (MapBundleItem currentMap : maps) {
                        // The server URL and application id are passed as null, so only the
                        // publisher/bundle/map id form of the topic id can apply. A map whose ids
                        // or display language are null yields null and is skipped.
                        NotificationTopicMap notificationTopicMap = createNotificationTopicForMap(currentMapBundle.getPublisherId(), currentMapBundle.getId(),
                                currentMap.getId(), null,
                                null, settingsManager.getContentDisplayLanguage(), forcedSubscriptionDate);
                        if (notificationTopicMap != null) {
                            mapsList.add(notificationTopicMap);
                        }
                    }
                }
            }
        }

        return mapsList;
    }

    /**
     * Builds the route notification topics for the routes saved by the given user.
     * Routes without a notification topic are left out.
     */
    public Promise<List<NotificationTopicRoute>> buildListOfSubscriptionsForCurrentUserSavedRoutes(AuthenticatedUser authUser) {
        // authUser must be non-null because its UID is read at once. Each saved route gets its own
        // topic lookup; all lookups start before any is awaited, and Promise.all combines them.
        return new Promise<>(callback ->
                routeService.loadRoutes(authUser.getUID(), new BaseOndagoAPIService.ReadCallback<List<Route>>() {
                    @Override
                    public void handleSuccess(List<Route> routes) {
                        List<Promise<NotificationTopicRoute>> promises = new ArrayList<>();
                        // One lookup per loaded route, in route order.
                        for (Route currentRoute : routes) {
                            promises.add(getNotificationTopicForRoute(currentRoute));
                        }
                        Promise.all(promises)
                                .then(values -> {
                                    List<NotificationTopicRoute> topicRoutes = new ArrayList<>();
                                    if (values != null) {
                                        for (NotificationTopicRoute ntr : values) {
                                            // Routes that have no stored topic come back as null
                                            // and are left out, so the result can be shorter than
                                            // the route list.
                                            if (ntr != null) {
                                                topicRoutes.add(ntr);
                                            }
                                        }
                                    }

                                    callback.resolve(topicRoutes);
                                })
                                .error(error -> callback.reject(error));
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // A failure to load the routes rejects the whole promise; no lookups are
                        // started.
                        callback.reject(error);
                    }
                }));
    }

    /**
     * True only when a map context exists, it has a map and that map's subscription server URL is
     * non-null and non-empty.
     */
    public boolean isSubscriptionActivated() {
        boolean isActive = false;

        // Verify if context has specified the servcie is subscribable
        MapContext mapContext = MapContext.sharedInstance();
        if (mapContext != null){
            Map map = mapContext.getMap();
            if (map != null) {
                isActive = (map.getAPIServerUrlForSubscription() != null && !map.getAPIServerUrlForSubscription().isEmpty());
            }
        }

        return isActive;
    }

    /**
     * Same as the full overload with a subscription date of 0, which means no date is set on the
     * topic.
     */
    public static NotificationTopicMap createNotificationTopicForMap(String publisherId, String bundleId,
                                                                     String mapId, String APIServerUrl,
                                                                     String applicationId, String displayLanguage) {
        return createNotificationTopicForMap(publisherId, bundleId, mapId, APIServerUrl,
                applicationId, displayLanguage, 0);
    }

    /**
     * Builds a map topic, preferring the publisher form of the id and falling back to the server
     * form. Returns null when neither form has all of its parts.
     */
    public static NotificationTopicMap createNotificationTopicForMap(String publisherId, String bundleId,
                                                                     String mapId, String APIServerUrl,
                                                                     String applicationId, String displayLanguage, long subscriptionDate) {
        NotificationTopicMap notificationTopic = null;

        String topicId = null;
        if (publisherId != null && bundleId != null && mapId != null && displayLanguage != null) {
            // Example: publisherId p1, bundleId b2, mapId m3 and language en give
            // publishers_p1_bundles_b2_maps_m3_en.
            topicId = "publishers_" + publisherId + "_bundles_" + bundleId + "_maps_" + mapId + "_" + displayLanguage;
        } else if (APIServerUrl != null && applicationId != null && displayLanguage != null) {
            // Used only when a publisher id, bundle id or map id is missing. Example: server srv,
            // application app7 and language en give srv_application_app7_en.
            topicId = APIServerUrl + "_application_" + applicationId + "_" + displayLanguage;
        }

        // All six values are copied onto the topic, including nulls, whichever id form was chosen.
        if (topicId != null) {
            notificationTopic = new NotificationTopicMap(topicId);
            notificationTopic.setPublisherId(publisherId);
            notificationTopic.setMapBundleId(bundleId);
            notificationTopic.setMapId(mapId);
            notificationTopic.setAPIServerUrl(APIServerUrl);
            notificationTopic.setApplicationId(applicationId);
            notificationTopic.setDisplayLanguage(displayLanguage);
        }

        // A date of 0 leaves the topic's own default subscription date untouched.
        if (subscriptionDate != 0 && notificationTopic != null) {
            notificationTopic.setSubscriptionDate(subscriptionDate);
        }

        return notificationTopic;
    }

    /**
     * Same as the full overload with a subscription date of 0.
     */
    public static NotificationTopicRoute createNotificationTopicForRoute(String geometryId, String APIServerUrl,
                                                                         String applicationId, Route route,
                                                                         String displayLanguage) {
        return createNotificationTopicForRoute(geometryId, APIServerUrl, applicationId, route, displayLanguage, 0);
    }


    /**
     * Builds a route topic whose id is the geometry id plus the display language. Returns null
     * when the geometry id is null or empty.
     */
    public static NotificationTopicRoute createNotificationTopicForRoute(String geometryId, String APIServerUrl,
                                                                         String applicationId, Route route,
                                                                         String displayLanguage, long subscriptionDate) {
        NotificationTopicRoute routeNTM = null;

        // If there is a valid geometry id
        if (geometryId != null && !geometryId.isEmpty()) {
            // Example: geometry g42 with language fr gives the topic id g42_fr. A null language
            // gives g42_null.
            routeNTM = new NotificationTopicRoute(geometryId + "_" + displayLanguage);
            routeNTM.setAPIServerUrl(APIServerUrl);
            // route is read only on this branch, so a null route is tolerated only when the
            // geometry id is invalid.
            routeNTM.setMapBundleId(route.getBundleId());
            routeNTM.setMapId(route.getMapId());
            routeNTM.setApplicationId(applicationId);
            routeNTM.setRouteId(route.getId());
            routeNTM.setDisplayLanguage(displayLanguage);
        }

        if (subscriptionDate != 0 && routeNTM != null) {
            routeNTM.setSubscriptionDate(subscriptionDate);
        }

        return routeNTM;
    }

    /**
     * Same as the full overload with a subscription date of 0.
     */
    public static NotificationTopicMapObject createNotificationTopicForMapObject(String geometryId, String publisherId,
                                                                                 String mapBundleId, String mapId,
                                                                                 String apiServerUrl, String applicationId,
                                                                                 String mapObjectId, String displayLanguage) {
        return createNotificationTopicForMapObject(geometryId, publisherId, mapBundleId, mapId, apiServerUrl, applicationId, mapObjectId, displayLanguage, 0);
    }

    /**
     * Builds a map-object topic with the same geometryId_language id rule as route topics. Returns
     * null for a null or empty geometry id.
     */
    public static NotificationTopicMapObject createNotificationTopicForMapObject(String geometryId, String publisherId,
                                                                                 String mapBundleId, String mapId,
                                                                                 String apiServerUrl, String applicationId,
                                                                                 String mapObjectId, String displayLanguage, long subscriptionDate) {
        NotificationTopicMapObject mapObjectNTM = null;

        // If there is a valid geometry id
        if (geometryId != null && !geometryId.isEmpty()) {
            mapObjectNTM = new NotificationTopicMapObject(geometryId + "_" + displayLanguage);
            mapObjectNTM.setPublisherId(publisherId);
            mapObjectNTM.setMapBundleId(mapBundleId);
            mapObjectNTM.setMapId(mapId);
            mapObjectNTM.setAPIServerUrl(apiServerUrl);
            mapObjectNTM.setApplicationId(applicationId);
            mapObjectNTM.setMapObjectId(mapObjectId);
            mapObjectNTM.setDisplayLanguage(displayLanguage);
        }

        // Zero means no date override, as in the other factory methods.
        if (subscriptionDate != 0 && mapObjectNTM != null) {
            mapObjectNTM.setSubscriptionDate(subscriptionDate);
        }

        return mapObjectNTM;
    }

    /**
     * Returns a new list holding only the map topics, in their original order. A null input gives
     * an empty list. The input list is not changed.
     */
    public static List<NotificationTopicMap> filterNotificationTopicsForMapsOnly(List<NotificationTopic> notificationTopics) {
        List<NotificationTopicMap> notificationTopicsMapsOnly = new ArrayList<>();

        if (notificationTopics != null) {
            for (NotificationTopic currentNotificationTopic : notificationTopics) {
                if (currentNotificationTopic instanceof NotificationTopicMap) {
                    notificationTopicsMapsOnly.add((NotificationTopicMap) currentNotificationTopic);
                }
            }
        }

        return notificationTopicsMapsOnly;
    }

    /**
     * Same filtering rule as for maps, keeping only route topics.
     */
    public static List<NotificationTopicRoute> filterNotificationTopicsForRoutesOnly(List<NotificationTopic> notificationTopics) {
        List<NotificationTopicRoute> notificationTopicsRoutesOnly = new ArrayList<>();

        if (notificationTopics != null) {
            for (NotificationTopic currentNotificationTopic : notificationTopics) {
                if (currentNotificationTopic instanceof NotificationTopicRoute) {
                    notificationTopicsRoutesOnly.add((NotificationTopicRoute) currentNotificationTopic);
                }
            }
        }

        return notificationTopicsRoutesOnly;
    }

    /**
     * Same filtering rule, keeping only map-object topics.
     */
    public static List<NotificationTopicMapObject> filterNotificationTopicsForMapObjectsOnly(List<NotificationTopic> notificationTopics) {
        List<NotificationTopicMapObject> notificationTopicsMapObjectsOnly = new ArrayList<>();

        if (notificationTopics != null) {
            for (NotificationTopic currentNotificationTopic : notificationTopics) {
                if (currentNotificationTopic instanceof NotificationTopicMapObject) {
                    notificationTopicsMapObjectsOnly.add((NotificationTopicMapObject) currentNotificationTopic);
                }
            }
        }

        return notificationTopicsMapObjectsOnly;
    }

    /**
     * Ready once any token has been received; subscriptionService calls before that receive a null
     * token.
     */
    public boolean isReady() {
        return (currentToken != null);
    }

    //region Private Methods

    private Promise<Void> subscribeToNotificationTopic(final NotificationTopic notificationTopic) {
        // Subscribes on the subscription system first and saves the topic under currentToken only
        // after that succeeds. The field is read when the save runs, not when this method is
        // called.
        return new Promise<>(promise -> {
            if (notificationTopic != null) {
                subscriptionSystem.subscribeToRemoteNotificationTopic(notificationTopic)
                        .then(nothing -> subscriptionService.saveNotificationTopicForDevice(currentToken, authenticationManager.getAuthenticatedUser(), notificationTopic)
                                .then(saved -> promise.resolve(null))
                                .error(error -> {
                                    // If the save fails, the remote subscription is undone without
                                    // waiting, so no remote subscription is left without a stored
                                    // record.
                                    subscriptionSystem.unsubscribeFromRemoteNotificationTopic(notificationTopic);
                                    promise.reject(error);
                                }))
                        .error(error -> promise.reject(error));
            } else {
                promise.resolve(null);
            }
        });
    }

    /**
     * Mirror of subscribeToNotificationTopic: remote unsubscribe first, then deletion of the
     * stored record.
     */
    private Promise<Void> unsubscribeFromNotificationTopic(final NotificationTopic notificationTopic) {
        return new Promise<>(promise -> {
            if (notificationTopic != null) {
                subscriptionSystem.unsubscribeFromRemoteNotificationTopic(notificationTopic)
                        .then(nothing -> subscriptionService.deleteNotificationTopicForDevice(currentToken, authenticationManager.getAuthenticatedUser(), notificationTopic)
                                .then(deleted -> promise.resolve(null))
                                .error(error -> {
                                    // If the deletion fails, the remote subscription is restored
                                    // without waiting, so the stored record and the remote state
                                    // still agree.
                                    subscriptionSystem.subscribeToRemoteNotificationTopic(notificationTopic);
                                    promise.reject(error);
                                }))
                        .error(error -> promise.reject(error));
            } else {
                promise.resolve(null);
            }
        });
    }

    /**
     * Uses the object's pre-encoded geometry when present; otherwise it encodes its geometry
     * locations. Returns null when the object has neither.
     */
    private String extractEncodedPolylineFromMapObject(MapObject mapObject) {
        String encodedGeometry = null;

        if (mapObject.getEncodedGeometry() != null) {
            encodedGeometry = mapObject.getEncodedGeometry();
        } else if (mapObject.getGeometryLocations() != null) {
            encodedGeometry = (new EncodedPolyline(mapObject.getGeometryLocations())).getEncodedPath();
        }

        return encodedGeometry;
    }

    /**
     * Reconciles topics for a freshly received token: map topics are synced with installed maps
     * and always renewed, expired route and object topics are unsubscribed, and saved routes are
     * then resubscribed remotely.
     */
    private void updateTopics(final String newToken) {
        subscriptionService.loadNotificationTopicsForDevice(newToken, authenticationManager.getAuthenticatedUser())
                .then(values -> {
                    // Subscribe to maps
                    final List<NotificationTopicMap> mapNotificationTopics = filterNotificationTopicsForMapsOnly(values);
                    // No callback is passed, so the map updates run in parallel with the rest of
                    // this method and their outcome is not awaited.
                    updateSubscriptionsToMaps(mapNotificationTopics, null, true);

                    // Keep only the non-map topics
                    values.removeAll(mapNotificationTopics);

                    List<Promise<Void>> cleanUpPromises = new ArrayList<>();
                    // Check expiration date and unsubscribe if expired
                    int i = 0;
                    // Example: for [A, B, C] with only B expired, i goes 0 to 1, B is removed
                    // leaving [A, C] with i still 1, then C is checked. Removal shifts later items
                    // into slot i, so i advances only when nothing is removed.
                    while (i < values.size()) {
                        final NotificationTopic currentNotificationTopic = values.get(i);
                        // unsubscribe also removes the server geometry subscription for route and
                        // map-object topics.
                        if (currentNotificationTopic.isSubscriptionExpired()) {
                            cleanUpPromises.add(unsubscribe(currentNotificationTopic));
                            values.remove(currentNotificationTopic);
                        } else {
                            i++;
                        }
                    }

                    // Run clean up
                    Promise.all(cleanUpPromises)
                            .then(results -> {
                                // Reactived saved routes on FCM
                                reactiveRemoteRouteSubscriptionsOnFCM(authenticationManager.getAuthenticatedUser());
                            })
                            .error(error -> {
                                // Log internal errors
                                List<OndagoError> internalErrors = error.getSubErrors();
                                // The combined error carries one sub-error per failed cleanup;
                                // each is logged, and saved routes are still reactivated
                                // afterwards.
                                if (internalErrors != null) {
                                    for (final OndagoError currentError : internalErrors) {
                                        analyticsManager.logInternalError("subscriptionManagerFailedExecution", currentError);
                                    }
                                }

                                // Reactived saved routes on FCM
                                reactiveRemoteRouteSubscriptionsOnFCM(authenticationManager.getAuthenticatedUser());
                            });
                });
    }

    /**
     * Compares stored map topics with the topics expected from installed maps. Stored topics that
     * are still installed are kept, and renewed when renew is true. Expected topics with no stored
     * match are subscribed, and stored topics with no installed match are unsubscribed. The first
     * list is modified in place.
     */
    private void updateSubscriptionsToMaps(List<NotificationTopicMap> oldupdatedSubscriptionTopics, final Promise.PromiseCallback<Void> callback, boolean renew) {
        // Topics for installed maps; whatever remains in this list after the loop is new and needs
        // subscribing.
        List<NotificationTopicMap> installedClients = buildTopicListForInstalledMaps();
        // Clean up uninstalled maps
        List<NotificationTopicMap> forceRenewIfOK = new ArrayList<>();
        int i = 0;
        // Example: stored [A, B, C] with B installed. A stays and i becomes 1; B is removed from
        // both lists, leaving [A, C] with i still 1; C stays. A and C are unsubscribed and B is
        // renewed.
        while (oldupdatedSubscriptionTopics.size() > i) {
            NotificationTopic currentNotificationTopic = oldupdatedSubscriptionTopics.get(i);
            // Matching relies on NotificationTopic equality through List.contains and remove, not
            // on object identity.
            if (installedClients.contains(currentNotificationTopic)) {
                // Stop to check for update is the map is found in map update subscriptions
                oldupdatedSubscriptionTopics.remove(currentNotificationTopic);
                installedClients.remove(currentNotificationTopic);

                // Add value to renew list if required
                if (renew) {
                    // Only the stored instance is renewed, so it keeps its existing fields.
                    forceRenewIfOK.add((NotificationTopicMap)currentNotificationTopic);
                }
            } else {
                i++;
            }
        }

        final List<Promise<Void>> updateSubscriptionPromises = new ArrayList<>();
        // Subscribe to new maps
        for (NotificationTopic currentNotificationTopic : installedClients) {
            updateSubscriptionPromises.add(subscribeToNotificationTopic(currentNotificationTopic));
        }

        // Renew subscription for subscriptions requiring
        for (NotificationTopic currentNotificationTopic : forceRenewIfOK) {
            // Without a forced date the topic renews its own subscription date; with one, the date
            // is set to the forced value plus 10.
            if (forcedSubscriptionDate == 0) {
                currentNotificationTopic.renewSubscription();
            } else {
                currentNotificationTopic.setSubscriptionDate(forcedSubscriptionDate + 10);
            }
            updateSubscriptionPromises.add(subscribeToNotificationTopic(currentNotificationTopic));
        }

        // Unsubscribe from old maps
        for (NotificationTopic currentNotificationTopic : oldupdatedSubscriptionTopics) {
            // Topics for maps no longer installed are unsubscribed remotely and deleted from
            // storage.
            updateSubscriptionPromises.add(unsubscribeFromNotificationTopic(currentNotificationTopic));
        }

        // With a null callback, as from updateTopics, nothing waits on these promises.
        if (callback != null) {
            Promise.all(updateSubscriptionPromises)
                    .then(results -> callback.resolve(null))
                    .error(error -> {
                        // Log internal errors
                        List<OndagoError> internalErrors = error.getSubErrors();
                        if (internalErrors != null) {
                            for (final OndagoError currentError : internalErrors) {
                                analyticsManager.logInternalError("subscriptionManagerFailedExecution", currentError);
                            }
                        }

                        callback.reject(error);
                    });
        }
    }

    /**
     * Resubscribes the routes saved by the given user on FCM.
     * @param authUser
     */
    private void reactiveRemoteRouteSubscriptionsOnFCM(final AuthenticatedUser authUser) {
        // Anonymous and signed-in users both pass this check; only a missing user stops it.
        if (authUser == null) {
            return;
        }
        buildListOfSubscriptionsForCurrentUserSavedRoutes(authUser)
                .then(notificationTopicRoutes -> {
                    for (NotificationTopicRoute currentNotificationTopicRoutes : notificationTopicRoutes) {
                        // Resubscribes each saved-route topic on the subscription system only.
                        // Results are not awaited, and no stored records change.
                        subscriptionSystem.subscribeToRemoteNotificationTopic(currentNotificationTopicRoutes);
                    }
                });
    }

    /**
     * Unsubscribes every topic stored under the old token from the subscription system, then runs
     * updateTopics for the new token. Stored records for the old token are left as they are.
     */
    private void cleanupTopics(final String cleanupToken, final String newToken) {
        if (cleanupToken != null) {
            subscriptionService.loadNotificationTopicsForDevice(cleanupToken, authenticationManager.getAuthenticatedUser())
                    .then(notificationTopics -> {
                        List<Promise<Void>> unsubscribePromises = new ArrayList<>();
                        // Unsubscribe all topics of the old token in parallel
                        for (NotificationTopic currentNotificationTopic : notificationTopics) {
                            // All remote unsubscribes start in parallel before any is awaited.
                            unsubscribePromises.add(subscriptionSystem.unsubscribeFromRemoteNotificationTopic(currentNotificationTopic));
                        }

                        // Topics for the new token are updated only once the old topics are unsubscribed
                        if (newToken != null) {
                            // updateTopics runs only after every old-token unsubscribe settles,
                            // whether they succeed or fail. A failure is logged per sub-error but
                            // does not block the new token.
                            Promise.all(unsubscribePromises)
                                    .then(results -> updateTopics(newToken))
                                    .error(error -> {
                                        List<OndagoError> internalErrors = error.getSubErrors();
                                        if (internalErrors != null) {
                                            for (final OndagoError currentError : internalErrors) {
                                                analyticsManager.logInternalError("subscriptionManagerFailedExecution", currentError);
                                            }
                                        }

                                        updateTopics(newToken);
                                    });
                        }
                    });
        } else if (newToken != null) {
            // Without a previous token there is nothing to clean up, so the new token is
            // reconciled directly.
            updateTopics(newToken);
        }
    }

    //endregion Private Methods

    public void setForcedSubscriptionDate(long forcedSubscriptionDate) {
        // A nonzero value is stamped on newly built topics as their subscription date, replaces
        // normal renewal in updateSubscriptionsToMaps and turns off old-token cleanup in
        // handleNewTokenReceived. Setting it to 0 restores normal behavior.
        this.forcedSubscriptionDate = forcedSubscriptionDate;
    }

    //region SubscriptionSystemTokenListener Interface Methods

    @Override
    public void handleNewTokenReceived(final String newToken) {
        // Must run before currentToken is overwritten, because it needs the previous token to find
        // the old topics. With a forced date set, no cleanup or reconciliation happens at all.
        if (forcedSubscriptionDate == 0) {
            cleanupTopics(currentToken, newToken);
        }

        // Later subscribe and save steps, including those started by the cleanup chain, read this
        // new value.
        currentToken = newToken;

        // Sign in to attach device to user
        if (currentToken != null) {
            final AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            // Only a signed-in, non-anonymous user gets the device token linked to their UID.
            if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
                // Both callback outcomes are ignored; registration runs independently of the
                // subscription work.
                deviceTokenService.registerDeviceToken(authenticatedUser.getUID(), currentToken, new BaseOndagoAPIService.WriteCallback() {
                    @Override
                    public void handleSuccess() {
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                    }
                });
            }
        }
    }

    //endregion SubscriptionSystemTokenListener Interface Methods

    //region AuthenticationBeforeSignOutListener Interface Methods

    @Override
    public Promise<Void> handleBeforeSignOut() {
        // Before sign-out, removes the current user's saved-route subscriptions from the
        // subscription system while the user is still known. Resolves at once when there is no
        // token, no user or only an anonymous user.
        return new Promise<>(callback -> {
            if (currentToken != null) {
                // Unsubscribe the user's saved routes on FCM before signing out
                final AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                if (authenticatedUser == null || authenticatedUser.isAnonymous()) {
                    callback.resolve(null);
                } else {
                    buildListOfSubscriptionsForCurrentUserSavedRoutes(authenticatedUser)
                            .then(notificationTopicRoutes -> {
                                for (NotificationTopicRoute currentNotificationTopicRoutes : notificationTopicRoutes) {
                                    // The unsubscribe calls are started but not awaited, so the
                                    // promise resolves as soon as they have been issued.
                                    subscriptionSystem.unsubscribeFromRemoteNotificationTopic(currentNotificationTopicRoutes);
                                }

                                callback.resolve(null);
                            })
                            .error(error -> callback.reject(error));
                }
            }
            else {
                callback.resolve(null);
            }
        });
    }

    //endregion AuthenticationBeforeSignOutListener Interface Methods

    //region AuthenticationListener

    @Override
    public void handleUserSignedIn(AuthenticatedUser authenticatedUser) {
        // On sign-in with a token, links the token to the non-anonymous user. Only after that
        // succeeds are the user's saved routes resubscribed.
        if (currentToken != null) {
            if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
                deviceTokenService.registerDeviceToken(authenticatedUser.getUID(), currentToken, new BaseOndagoAPIService.WriteCallback() {
                    // The authenticated user is read again from authenticationManager rather than
                    // taken from the event argument.
                    @Override
                    public void handleSuccess() {
                        // Reactived saved routes on FCM
                        reactiveRemoteRouteSubscriptionsOnFCM(authenticationManager.getAuthenticatedUser());
                    }

                    @Override
                    public void handleFailure(OndagoError error) {

                    }
                });
            }
        }
    }

    @Override
    public void handleUserSignedOut(AuthenticatedUser previousUser) {
        // On sign-out, unlinks the token from the previous non-anonymous user; the result is not
        // acted on.
        if (currentToken != null) {
            if (previousUser != null && !previousUser.isAnonymous()) {
                deviceTokenService.unregisterDeviceToken(previousUser.getUID(), currentToken, new BaseOndagoAPIService.WriteCallback() {
                    @Override
                    public void handleSuccess() {

                    }

                    @Override
                    public void handleFailure(OndagoError error) {

                    }
                });
            }
        }
    }

    /**
     * Account deletion needs no subscription work here.
     */
    @Override
    public void handleUserDeletedAccount() {

    }

    //endregion AuthenticationListener
}
