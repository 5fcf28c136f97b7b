/*
 * Loads, searches, saves and deletes a user's routes stored in Firestore under
 * /users/{userId}/routes, and computes new routes from a list of waypoints, reporting every result
 * through callbacks. Stored documents and routing responses all pass through the one
 * V2RouteConverter, which turns JSON lists and maps into Route objects and a Route back into JSON.
 * Route calculation goes either to the service's own /route/calculate endpoint or, when an OSRM
 * URL template is given or configured, directly to that URL through NetworkManager. Both paths
 * share decodeRoute, which first reshapes an OSRM reply into the service's route format, and
 * routing server error codes are mapped to OndagoErrors.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2RouteConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteService extends BaseOndagoAPIService {
    /**
     * Kept so the third-party path can send its request directly rather than through the base
     * class get helper.
     */
    private final NetworkManager networkManager;
    /**
     * Supplies the configured OSRM URL used when calculateRoute gets none.
     */
    private final ApplicationConfiguration applicationConfig;
    /**
     * Shared by every method in both directions: JSON list to route list, JSON map to Route, and
     * Route back to JSON map for saving.
     */
    private V2RouteConverter converter;

    /**
     * Values of the "code" field in a routing server error body; the third-party failure handler
     * switches on them to pick the matching OndagoErrors entry.
     */
    private static final String INVALID_URL = "InvalidUrl";
    private static final String INVALID_VALUE = "InvalidValue";
    private static final String INVALID_SERVICE = "InvalidService";
    private static final String INVALID_VERSION = "InvalidVersion";
    private static final String INVALID_OPTIONS = "InvalidOptions";
    private static final String TOO_BIG = "TooBig";
    private static final String NO_SEGMENT = "NoSegment";
    private static final String INVALID_QUERY = "InvalidQuery";

    public RouteService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfig) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfig);
        this.networkManager = networkManager;
        this.applicationConfig = applicationConfig;
        this.converter = new V2RouteConverter();
    }

    /**
     * Reads the whole routes collection of the user and converts it in one call; a Firestore
     * failure is passed through unchanged.
     */
    public void loadRoutes(final String userId, final ReadCallback<List<Route>> callback) {
        getCollectionFromFirestore("/users/" + userId + "/routes", new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList collection) {
                List<Route> routes = converter.convert(collection);
                callback.handleSuccess(routes);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    public void loadRoute(String userId, final String routeId, final ReadCallback<Route> callback) {
        getDocumentFromFirestore("/users/" + userId + "/routes/" + routeId, new ReadCallback<JSONMap>() {
            @Override
            public void handleSuccess(JSONMap document) {
                // A missing document is reported as a success with null rather than as a failure,
                // so callers must check for null.
                if(document != null) {
                    Route result = converter.convert(document);
                    callback.handleSuccess(result);
                } else {
                    callback.handleSuccess(null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Finds a stored route by its id field, optionally narrowed by bundle and map, and answers
     * with a route only when exactly one document matches.
     */
    public void lookForRoute(String userId, final String routeId, final String bundleId, final String bedFloorId, final ReadCallback<Route> callback) {
        // Without a route id no query is made and the answer is null.
        if (routeId != null) {
            FirestoreQuery query = FirestoreQuery.create("/users/" + userId + "/routes")
                    .where("id", FirestoreQuery.Operator.EQUALS, routeId);
            if (bundleId != null) {
                query.where("bundleId", FirestoreQuery.Operator.EQUALS, bundleId);
            }
            if (bedFloorId != null) {
                // bedFloorId is matched against the stored mapId field, the same name the standard
                // routing API receives it under.
                query.where("mapId", FirestoreQuery.Operator.EQUALS, bedFloorId);
            }
            queryFirestore(query, new ReadCallback<JSONList>() {
                @Override
                public void handleSuccess(JSONList items) {
                    List<Route> routes = converter.convert(items);
                    // Zero matches and several matches both yield null, so an ambiguous result is
                    // treated like no result.
                    if (routes.size() == 1) {
                        callback.handleSuccess(routes.get(0));
                    } else {
                        callback.handleSuccess(null);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            callback.handleSuccess(null);
        }
    }

    public void saveRoute(String userId, final Route route, final WriteCallback callback) {
        // The document path is built from the route's own id, so a route without one gets a
        // "missing route" failure and nothing is written.
        if (route != null && route.getId() != null) {
            JSONMap json = converter.convert(route);
            String path = "/users/" + userId + "/routes/" + route.getId();
            // The wrapper only forwards, so the caller's callback stays the single place the
            // outcome arrives.
            writeDocumentToFirestore(path, json, new WriteCallback() {
                @Override
                public void handleSuccess() {
                    callback.handleSuccess();
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            callback.handleFailure(new OndagoError("missing route", "missing route"));
        }
    }

    public void deleteRoute(String userId, String routeId, final WriteCallback callback) {
        // When either id is null nothing is deleted and success is reported straight away.
        if (userId != null && routeId != null) {
            String path = "/users/" + userId + "/routes/" + routeId;
            deleteDocumentFromFirestore(path, callback);
        } else {
            callback.handleSuccess();
        }
    }

    public void calculateRoute(final String bundleId, final String bedFloorId, final List<Waypoint> waypoints, final String thirdPartyOSRMUrl, final ReadCallback<Route> callback) {
        // A null or empty waypoint list fails with no_waypoint before any request is made.
        if (waypoints != null && waypoints.size() > 0) {
            // retrieve OSRM url if necessary
            if(thirdPartyOSRMUrl != null || applicationConfig.getThirdPartyOSRMServiceUrl() != null) {
                // The argument wins over the configured URL; the standard API is used only when
                // both are null. For example, a null argument with a configured URL still takes
                // the third-party path, using the configured one.
                String osrmUrlToUse = thirdPartyOSRMUrl != null ? thirdPartyOSRMUrl : applicationConfig.getThirdPartyOSRMServiceUrl();
                calculateRouteUsingThirdPartyAPI(bundleId, bedFloorId, waypoints, osrmUrlToUse, callback);
            } else {
                calculateRouteUsingStandardAPI(bundleId, bedFloorId, waypoints, callback);
            }
        } else {
            callback.handleFailure(new OndagoError("no_waypoint", "no waypoint received"));
        }
    }

    /**
     * Sends bundleId and mapId only when present, plus the waypoints as latitude,longitude pairs
     * joined by ";".
     */
    private void calculateRouteUsingStandardAPI(final String bundleId, final String bedFloorId, final List<Waypoint> waypoints, final ReadCallback<Route> callback) {
        Map<String, String> parameters = new HashMap<>();
        if(bundleId != null) {
            parameters.put("bundleId", bundleId);
        }
        if(bedFloorId != null) {
            parameters.put("mapId", bedFloorId);
        }

        StringBuffer sb = new StringBuffer();
        for (Waypoint waypoint : waypoints) {
            Location location = waypoint.getLocation();
            // Waypoints without a location are skipped, so they leave no empty pair in the string.
            if (location != null ) {
                sb.append(location.getLatitude()).append(",").append(location.getLongitude()).append(";");
            }
        }

        String routingWaypointString = sb.toString();
        // Each pair is followed by ";", so the trailing one is cut: two points give
        // "45.5,-73.6;45.6,-73.5;" and then "45.5,-73.6;45.6,-73.5". With no located waypoint the
        // string stays empty.
        if (routingWaypointString.endsWith(";")) {
            routingWaypointString = routingWaypointString.substring(0, routingWaypointString.length() - 1);
        }
        parameters.put("waypoints", routingWaypointString);

        get("/route/calculate", parameters, new BaseOndagoAPICallback() {
            @Override
            public void handleSuccess(NetworkResponse response) {
                // parse route
                Route route = decodeRoute(response, false, waypoints);
                // A reply that does not decode yields null, which is passed on here as a success,
                // unlike the third-party path that turns it into a failure.
                callback.handleSuccess(route);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    private void calculateRouteUsingThirdPartyAPI(final String bundleId, final String mapId, final List<Waypoint> waypoints, final String osrmUrl, final ReadCallback<Route> callback) {
        // Unlike the standard API, coordinates here go longitude first. The same two points give
        // "-73.6,45.5;-73.5,45.6". Waypoints without a location are skipped.
        StringBuilder builder = new StringBuilder();
        for (Waypoint waypoint : waypoints) {
            // The separator is written before a located waypoint only when something is already in
            // the builder, so the string never starts with ";".
            if (builder.length() > 0 && waypoint.getLocation() != null) {
                builder.append(";");
            }
            Location location = waypoint.getLocation();
            if (location != null) {
                builder.append(location.getLongitude());
                builder.append(",");
                builder.append(location.getLatitude());
            }
        }
        // One ";" for each located waypoint except the last located one, so three located waypoints
        // give ";;".
        StringBuilder hintBuilder = new StringBuilder();
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint waypoint = waypoints.get(i);
            Location location = waypoint.getLocation();
            if (location != null) {
                hintBuilder.append(";");
            }
        }
        if (hintBuilder.length() > 0) {
            hintBuilder.setLength(hintBuilder.length() - 1);
        }
        // The URL is a template: each "{waypoints}" and "{hints}" occurrence is replaced by the
        // strings built above, and the result is fetched with a plain GET.
        String url = osrmUrl.replace("{waypoints}", builder.toString()).replace("{hints}", hintBuilder.toString());

        NetworkRequest request = NetworkRequest.create(url).withMethod(NetworkRequest.Method.GET);
        NetworkManager.NetworkManagerCallback nmCallback = new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleProgress(long read, long length) {
            }

            @Override
            public void handleSuccess(NetworkResponse response) {
                // With a null callback the request is still sent, but its outcome is dropped.
                if (callback != null) {
                    // parse route
                    Route route = decodeRoute(response, true, waypoints);
                    if (route != null) {
                        // OSRM replies carry no bundle or map ids, so they are copied from the
                        // arguments onto the decoded route.
                        route.setBundleId(bundleId);
                        route.setMapId(mapId);
                        callback.handleSuccess(route);
                    } else {
                        // unable to find a route.
                        callback.handleFailure(OndagoErrors.routingTimeOutServer());
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse response) {
                if (callback != null) {
                    JSONMap json = null;
                    // The error body is decoded only when a response exists; without one, json
                    // stays null and leads to the routingNullJSONMap failure unless the connection
                    // itself was missing.
                    if(response != null) {
                        json = response.decodeJSONMap();
                    }
                    // A missing network connection is checked first, so it reaches the caller as
                    // is and is never replaced by a routing error.
                    if (error.getCode().equals("network_no_network_connection")) {
                        callback.handleFailure(error);
                    } else if (json == null) {
                        error = OndagoErrors.routingNullJSONMap();
                        callback.handleFailure(error);
                    } else {
                        // map the routing server error code to an Ondago error
                        String errorCode = json.getString("code");
                        // A null or unrecognised code leaves the original network error in place,
                        // since the switch has no default branch.
                        if (errorCode != null) {
                            switch (errorCode) {
                                case INVALID_URL:
                                    error = OndagoErrors.routingInvalidUrl();
                                    break;
                                case INVALID_VALUE:
                                    error = OndagoErrors.routingInvalidValue();
                                    break;
                                case INVALID_SERVICE:
                                    error = OndagoErrors.routingInvalidService();
                                    break;
                                case INVALID_VERSION:
                                    error = OndagoErrors.routingInvalidVersion();
                                    break;
                                case INVALID_OPTIONS:
                                    error = OndagoErrors.routingInvalidOptions();
                                    break;
                                case TOO_BIG:
                                    error = OndagoErrors.routingTooBig();
                                    break;
                                case NO_SEGMENT:
                                    error = OndagoErrors.routingNoSegment();
                                    break;
                                case INVALID_QUERY:
                                    error = OndagoErrors.routingInvalidQuery();
                                    break;
                            }
                        }
                        callback.handleFailure(error);
                    }
                }
            }
        };
        this.networkManager.send(request, nmCallback);
    }

    /**
     * Returns null when the body does not decode to a JSON map; otherwise the map, reshaped first
     * for OSRM replies, goes through the converter.
     */
    private Route decodeRoute(NetworkResponse response, boolean thirdPartyAPI, List<Waypoint> waypoints) {
        JSONMap json = response.decodeJSONMap();
        Route route = null;
        if (json != null) {
            if (thirdPartyAPI) {
                // wrap the first OSRM route into the route service format
                JSONList routes = json.getList("routes");
                if (routes != null) {
                    // Only the first entry of "routes" supplies the distance and duration.
                    JSONMap fastestRoute = routes.getMap(0);
                    Double distance = fastestRoute.getDouble("distance");
                    Long duration = fastestRoute.getLong("duration");
                    JSONList list = new SimpleJSONList();
                    for (int i = 0; i < waypoints.size(); i++) {
                        Waypoint waypoint = waypoints.get(i);
                        Location location = waypoint.getLocation();
                        // Each located waypoint becomes an entry whose id is its index in the
                        // input list, skipped ones included; for A located, B without location and
                        // C located, the ids are 0 and 2.
                        if (location != null) {
                            SimpleJSONMap coordinate = new SimpleJSONMap("id", i, "location", new SimpleJSONMap("latitude", location.getLatitude(), "longitude", location.getLongitude()));
                            list.add(coordinate);

                        }
                    }
                    // The whole OSRM reply is kept under osrmDetail beside the totals and the
                    // waypoint list. If "routes" is absent, the reply map reaches the converter
                    // unchanged.
                    json = new SimpleJSONMap("totalDistance", distance, "totalDuration", duration, "osrmDetail", json, "waypoints", list);
                }
            }
            route = converter.convert(json);
        }
        return route;
    }


}
