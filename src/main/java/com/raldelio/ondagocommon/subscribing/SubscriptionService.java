package com.raldelio.ondagocommon.subscribing;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2NotificationTopicConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.NotificationTopic;
import com.raldelio.ondagocommon.model.NotificationTopicMapObject;
import com.raldelio.ondagocommon.model.NotificationTopicRoute;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;

import java.util.List;

/**
 * Reads and writes notification topics stored per device under
 * /deviceTokens/{token}/notificationTopics in Firestore. Every public method settles its Promise
 * on every path, either directly or from the Firestore callback.
 */
public class SubscriptionService extends BaseOndagoAPIService {

    private final V2NotificationTopicConverter notificationTopicConverter;

    public SubscriptionService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfiguration) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
        // One converter is shared by all calls on this service. It turns Firestore lists into
        // NotificationTopic objects and turns topics back into documents.
        notificationTopicConverter = new V2NotificationTopicConverter();
    }

    /**
     * Load all notification topics for a device from Firestore
     * @param deviceToken
     *          the current device token
     * @param authenticatedUser
     *          the current user, which must be authenticated
     * @return
     *          a Promise that resolves into a list of NotificationTopic objects for a specific user registered to a device
     *          if everything goes fine, or an OndagoError if something goes wrong
     */
    public Promise<List<NotificationTopic>> loadNotificationTopicsForDevice(final String deviceToken, final AuthenticatedUser authenticatedUser) {
        // No else branch is needed. When mayAccessFirebase returns false it has already rejected
        // the promise, so nothing is left pending.
        return new Promise<>(promiseCallback -> {
            // step 1: verify if the data can be retrieved
            if (mayAccessFirebase(deviceToken, authenticatedUser, promiseCallback)) {
                // step 2: read the data from the database and convert it to NotificationTopic objects
                this.getCollectionFromFirestore("/deviceTokens/" + deviceToken + "/notificationTopics", new ReadCallback<JSONList>() {
                    @Override
                    public void handleSuccess(JSONList dataObject) {
                        List<NotificationTopic> notificationTopics = notificationTopicConverter.convert(dataObject);
                        promiseCallback.resolve(notificationTopics);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });
            }
        });
    }

    /**
     * Load a specific notification topic for a device from Firestore
     * @param deviceToken
     *          the current device token
     * @param notificationTopicId
     *          the ID of the notification topic for the given device
     * @param authenticatedUser
     *          the current user, which must be authenticated
     * @return
     *          a Promise that resolves into a NotificationTopic object for a specific user registered to a device
     *          if everything goes fine, a null object if the given notification ID matches no notification topic for
     *          the given device or an OndagoError if something goes wrong
     */
    public Promise<NotificationTopic> loadNotificationTopicForDevice(final String deviceToken, final String notificationTopicId, final AuthenticatedUser authenticatedUser) {
        return new Promise<>(promiseCallback -> {
            // step 1: verify if the data can be retrieved
            if (mayAccessFirebase(deviceToken, authenticatedUser, promiseCallback)) {
                // A null id resolves to null instead of rejecting, so callers see "no topic"
                // rather than an error.
                if (notificationTopicId != null) {
                    // step 2.a: read the user data from the database and try to convert it to a NotificationTopic object
                    FirestoreQuery query = FirestoreQuery.create("/deviceTokens/" + deviceToken + "/notificationTopics");
                    // This matches on the stored "id" field, while save and delete address
                    // documents by path using getId().
                    query.where("id", FirestoreQuery.Operator.EQUALS, notificationTopicId);
                    this.queryFirestore(query, new ReadCallback<JSONList>() {
                        @Override
                        public void handleSuccess(JSONList dataObject) {
                            List<NotificationTopic> notificationTopics = notificationTopicConverter.convert(dataObject);
                            // Zero matches and duplicate matches both resolve to null. Only a
                            // single hit is returned.
                            if (notificationTopics.size() == 1) {
                                promiseCallback.resolve(notificationTopics.get(0));
                            } else {
                                promiseCallback.resolve(null);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    // step 2.b: resolve the promise with null because no valid notification topic id is given
                    promiseCallback.resolve(null);
                }
            }
        });
    }

    /**
     * Look for an existing notification topic for a specific map object passed to this method
     * @param deviceToken
     *          the current device token
     * @param publisherId
     *          the ID of the publisher of the the map bundle
     * @param mapBundleId
     *          the ID of the map bundle that contains the given map object
     * @param mapId
     *          the ID of the map repository where the map layer is stored
     * @param apiServerUrl
     *          the url of the API server where the resource is loaded from
     * @param applicationId
     *          the application ID the notification topic was registered for
     * @param mapObjectId
     *          the ID of the map object
     * @return
     *           a Promise that resolves into a NotificationTopicMapObject object for a specific user on a given device
     *           if everything goes fine, a null object if no notification topic can be found for the given params or
     *           a OndagoError if something goes wrong
     */
    public Promise<NotificationTopicMapObject> lookForMapObjectNotificationTopic(final String deviceToken, final String publisherId, final String mapBundleId, final String mapId, final String apiServerUrl, final String applicationId, final String mapObjectId) {
        // Unlike the load, save and delete methods, this lookup needs no AuthenticatedUser. Only a
        // missing device token rejects.
        return new Promise<>(promiseCallback -> {
            // step 1: verify if the data can be retrieved
            if (deviceToken != null) {
                // step 2.a: process the question to the database and try to convert it to a NotificationTopicMapObject object
                if (mapObjectId != null) {
                    FirestoreQuery query = FirestoreQuery.create("/deviceTokens/" + deviceToken + "/notificationTopics");
                    // The type filter uses the lower-cased string of the converter's type, so
                    // stored "type" values must match that lower-case form.
                    query.where("type", FirestoreQuery.Operator.EQUALS, V2NotificationTopicConverter.NotificationType.MAP_OBJECT.toString().toLowerCase());
                    query.where("mapObjectId", FirestoreQuery.Operator.EQUALS, mapObjectId);
                    // Each optional filter is added only when its argument is non-null, so a null
                    // argument widens the search. Example: a null apiServerUrl matches topics from
                    // any server.
                    if (apiServerUrl != null) {
                        query.where("apiServerUrl", FirestoreQuery.Operator.EQUALS, apiServerUrl);
                    }
                    if (applicationId != null) {
                        query.where("applicationId", FirestoreQuery.Operator.EQUALS, applicationId);
                    }
                    if (publisherId != null) {
                        query.where("publisherId", FirestoreQuery.Operator.EQUALS, publisherId);
                    }
                    if (mapBundleId != null) {
                        query.where("mapBundleId", FirestoreQuery.Operator.EQUALS, mapBundleId);
                    }
                    if (mapId != null) {
                        query.where("mapId", FirestoreQuery.Operator.EQUALS, mapId);
                    }
                    this.queryFirestore(query, new ReadCallback<JSONList>() {
                        @Override
                        public void handleSuccess(JSONList dataObject) {
                            List<NotificationTopic> notificationTopics = notificationTopicConverter.convert(dataObject);
                            // When optional filters are left out, more than one topic can match.
                            // That case resolves to null, the same as no match.
                            if (notificationTopics.size() == 1) {
                                // The cast relies on the converter producing a
                                // NotificationTopicMapObject for documents of the map object type.
                                // The type filter above keeps other types out of the result.
                                promiseCallback.resolve((NotificationTopicMapObject) notificationTopics.get(0));
                            } else {
                                promiseCallback.resolve(null);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    // step 2.b: resolve the promise with a null value because no valid map object id is given
                    promiseCallback.resolve(null);
                }
            } else {
                // This rejects with the same invalid-token error that mayAccessFirebase uses.
                promiseCallback.reject(OndagoErrors.subscriptionServiceInvalidDeviceToken());
            }
        });
    }

    /**
     * Look for an existing notification topic for a specific route passed to this method
     * @param deviceToken
     *          the current device token
     * @param apiServerUrl
     *          the url of the API server where the route is loaded from
     * @param applicationId
     *          the application ID used in the context of the route calculation
     * @param route
     *          the route to be checked for an existing notification topic with same parameters
     * @return
     *          a promise that resolves into a NotificationTopicRoute object for a specific user on a given device if
     *          everything goes fine, a null object if no notification topic can be found for the given params or
     *          a OndagoError if something goes wrong
     */
    public Promise<NotificationTopicRoute> lookForRouteNotificationTopic(final String deviceToken, final String apiServerUrl, final String applicationId, final Route route) {
        return new Promise<>(promiseCallback -> {
            // step 1: verify if the data can be retrieved
            if (deviceToken != null) {
                // step 2.a: read the data from the database and try to convert it to a notificationTopicRoute object
                if (route != null && route.getId() != null && !route.getId().isEmpty()) {
                    FirestoreQuery query = FirestoreQuery.create("/deviceTokens/" + deviceToken + "/notificationTopics");
                    query.where("type", FirestoreQuery.Operator.EQUALS, V2NotificationTopicConverter.NotificationType.ROUTE.toString().toLowerCase());
                    query.where("routeId", FirestoreQuery.Operator.EQUALS, route.getId());
                    if (apiServerUrl != null) {
                        query.where("apiServerUrl", FirestoreQuery.Operator.EQUALS, apiServerUrl);
                    }
                    if (applicationId != null) {
                        query.where("applicationId", FirestoreQuery.Operator.EQUALS, applicationId);
                    }
                    // The route's bundle id is matched against the "mapBundleId" field, the same
                    // field map object topics use. No publisherId filter is applied for routes.
                    if (route.getBundleId() != null) {
                        query.where("mapBundleId", FirestoreQuery.Operator.EQUALS, route.getBundleId());
                    }
                    if (route.getMapId() != null) {
                        query.where("mapId", FirestoreQuery.Operator.EQUALS, route.getMapId());
                    }
                    this.queryFirestore(query, new ReadCallback<JSONList>() {
                        @Override
                        public void handleSuccess(JSONList dataObject) {
                            List<NotificationTopic> notificationTopics = notificationTopicConverter.convert(dataObject);
                            if (notificationTopics.size() == 1) {
                                // As with map objects, the cast relies on the route type filter
                                // limiting results to route topics.
                                promiseCallback.resolve((NotificationTopicRoute) notificationTopics.get(0));
                            } else {
                                promiseCallback.resolve(null);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    // step 2.b: resolve the promise with null because no valid route id is given
                    promiseCallback.resolve(null);
                }
            } else {
                // step 2.c: reject the promise because no device token is given
                promiseCallback.reject(OndagoErrors.subscriptionServiceInvalidDeviceToken());
            }
        });
    }

    /**
     * Writes the given notification topic to Firestore
     * @param deviceToken
     *          the current device token
     * @param authenticatedUser
     *          the current user, which must be authenticated
     * @param notificationTopic
     *          the notification topic to be saved
     * @return
     *          a Promise that contains nothing if the notification topic is successfully updated, or
     *          an OndagoError if something goes wrong
     */
    public Promise<Void> saveNotificationTopicForDevice(final String deviceToken, final AuthenticatedUser authenticatedUser, final NotificationTopic notificationTopic) {
        return new Promise<>(promiseCallback -> {
            // step 1: verify if the data can be retrieved
            if (mayAccessFirebase(deviceToken, authenticatedUser, promiseCallback)) {
                // A null topic resolves successfully without touching Firestore. The topic id is
                // the document key, so saving the same topic again targets the same document.
                if (notificationTopic != null) {
                    // step 2.a: update the notification topic in the database with the given data
                    this.writeDocumentToFirestore("/deviceTokens/" + deviceToken + "/notificationTopics/" + notificationTopic.getId(), notificationTopicConverter.convert(notificationTopic), new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    promiseCallback.resolve(null);
                }
            }
        });
    }

    /**
     * Deletes the given notification topic from Firestore
     * @param deviceToken
     *          the current device token
     * @param authenticatedUser
     *          the current user, which must be authenticated
     * @param notificationTopic
     *          the notification topic to be deleted
     * @return
     *          a Promise that contains nothing if the notification topic is successfully deleted, or
     *          an OndagoError if something goes wrong
     */
    public Promise<Void> deleteNotificationTopicForDevice(final String deviceToken, final AuthenticatedUser authenticatedUser, final NotificationTopic notificationTopic) {
        return new Promise<>(promiseCallback -> {
            // step 1: verify if the data can be retrieved
            if (mayAccessFirebase(deviceToken, authenticatedUser, promiseCallback)) {
                // As with save, a null topic resolves without any call, and the topic id selects
                // the document to delete.
                if (notificationTopic != null) {
                    // step 2.a: delete the notification topic in the database with the given data
                    this.deleteDocumentFromFirestore("/deviceTokens/" + deviceToken + "/notificationTopics/" + notificationTopic.getId(), new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    promiseCallback.resolve(null);
                }
            }
        });
    }

    /**
     * Checks the preconditions for the authenticated calls. On failure it rejects the given
     * callback itself and returns false, so callers must only proceed on true and must not settle
     * the promise again.
     */
    private boolean mayAccessFirebase(String deviceToken, AuthenticatedUser authenticatedUser, Promise.PromiseCallback<?> promiseCallback) {

        // The device token is checked first. When both the token and the user are missing, the
        // error reported is the invalid-token one.
        if (deviceToken == null) {
            promiseCallback.reject(OndagoErrors.subscriptionServiceInvalidDeviceToken());
            return false;
        }

        if (authenticatedUser == null) {
            promiseCallback.reject(OndagoErrors.authNotAuthenticated());
            return false;
        }

        return true;
    }
}
