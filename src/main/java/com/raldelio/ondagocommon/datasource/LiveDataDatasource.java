/*
 * Reads, listens to, writes and deletes live data records kept under the liveData/private and
 * liveData/public nodes of a Firebase database, which are filtered by the user they are shared
 * with, the map they are shared on, their owner or an event_attendee key. Every Firebase result
 * goes through convertJSONLiveData, which turns a list, a keyed map or a single record into a list
 * of LiveData, and every write goes through the V2 converter built in the constructor. Listener
 * methods keep a map from the caller's callback to the FirebaseManager callback they registered,
 * so that the matching stop method can unregister it. Save and delete-by-type first load the
 * user's owned records and then act on them inside that read's callback, so their work is two
 * chained asynchronous calls.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.converter.V2.V2LiveDataConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapLiveData;
import com.raldelio.ondagocommon.model.livedata.LiveData;
import com.raldelio.ondagocommon.network.UrlResolver;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class LiveDataDatasource {
    static final String GET_LIVE_DATA_API = "getLiveData";

    static final String PARAM_API_VERSION = "api";

    static final String PARAM_MAP_OBJECT_ID = "mapObjectId";
    static final String PARAM_MAP_ID = "mapId";
    static final String PARAM_LATITUDE = "latitude";
    static final String PARAM_LONGITUDE = "longitude";

    /**
     * Turns LiveData into JSONMap for writes and turns JSON back into LiveData for reads; it is
     * shared by every method here.
     */
    private final V2LiveDataConverter liveDataConverter;
    private final FirebaseManager firebaseManager;

    /**
     * Maps each caller's callback to the FirebaseManager callback registered for it by
     * startListeningToLiveData. Keying by the caller's callback means one listener per callback
     * object: registering it again replaces the older listener.
     */
    private HashMap<LiveDataReceivedCallback, FirebaseManager.FirebaseManagerReadCallback> liveDataReceivedCallbacks;
    /**
     * Same role as liveDataReceivedCallbacks, but for listeners started by
     * startListeningToLiveDataToUpdateForEvent. The two maps are separate, so stopping one kind of
     * listener never removes the other.
     */
    private HashMap<LiveDataReceivedCallback, FirebaseManager.FirebaseManagerReadCallback> liveDataToUpdateForEventAttendeeCallback;

    public LiveDataDatasource(FileLocator fileLocator, NumberFactory numberFactory, UrlResolver urlResolver, FirebaseManager firebaseManager,
                              NewNotificationManager newNotificationManager, ApplicationConfiguration applicationConfiguration,
                              MapObjectService mapObjectService, GenericBitmapFactory bitmapFactory,
                              AsyncManager asyncManager) {
        this.firebaseManager = firebaseManager;
        // The converter is given the bundles installation path from the FileLocator together with
        // the other services; the remaining constructor arguments are passed straight through to
        // it.
        this.liveDataConverter = new V2LiveDataConverter(
                fileLocator.bundlesInstallationPath(),
                numberFactory,
                newNotificationManager,
                applicationConfiguration,
                mapObjectService,
                bitmapFactory,
                asyncManager);
        this.liveDataReceivedCallbacks = new HashMap<>();
        this.liveDataToUpdateForEventAttendeeCallback = new HashMap<>();
    }

    /**
     * Reads once (readOnce) and delivers the converted list to the callback. Private data is
     * filtered by sharedWithUserId equal to userId, and public data by sharedOnMapId equal to
     * mapId. A null callback still runs the query, but the result is dropped.
     */
    public void loadLiveData(String userId, String mapId, boolean isPrivate, final LiveDataReceivedCallback callback) {
        String dataPath = isPrivate ? "/liveData/private" : "/liveData/public";

        FirebaseQuery query;
        if (isPrivate) {
            query = FirebaseQueryBuilder.create()
                    .readOnce(true)
                    .readChild(dataPath)
                    .orderBy("sharedWithUserId").equalTo(userId)
                    .build();
        } else {
            FirebaseQueryBuilder builder = FirebaseQueryBuilder.create()
                    .readOnce(true)
                    .readChild(dataPath);
            // A null mapId adds no sharedOnMapId filter to the public query.
            if (mapId != null) {
                builder.orderBy("sharedOnMapId").equalTo(mapId)
                        .build();
            }
            query = builder.build();
        }

        // Failures are passed through unchanged. Data, including null or non-list/non-map data, is
        // converted by convertJSONLiveData, which returns an empty list in those cases.
        FirebaseManager.FirebaseManagerReadCallback firebaseManagerCallback = new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        };

        firebaseManager.executeForRead(query, firebaseManagerCallback);
    }

    /**
     * Uses the same filters as loadLiveData but omits readOnce(true). The FirebaseManager callback
     * is kept in liveDataReceivedCallbacks so that stopListeningToLiveData can unregister it
     * later. The caller's callback may be invoked each time FirebaseManager reports data for this
     * query.
     */
    public void startListeningToLiveData(String userId, String mapId, boolean isPrivate, final LiveDataReceivedCallback callback) {
        String dataPath = isPrivate ? "/liveData/private" : "/liveData/public";

        FirebaseQuery query;
        if (isPrivate) {
            query = FirebaseQueryBuilder.create()
                    .readChild(dataPath)
                    .orderBy("sharedWithUserId").equalTo(userId)
                    .build();
        } else {
            FirebaseQueryBuilder builder = FirebaseQueryBuilder.create()
                    .readChild(dataPath);
            if (mapId != null) {
                builder.orderBy("sharedOnMapId").equalTo(mapId)
                        .build();
            }
            query = builder.build();
        }

        FirebaseManager.FirebaseManagerReadCallback firebaseManagerCallback = new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        };

        firebaseManager.executeForRead(query, firebaseManagerCallback);
        // The new listener is started before the old one is removed, so for a short time both may
        // deliver data to the same callback. put returns the previous mapping for this callback,
        // and that previous listener is then unregistered.
        FirebaseManager.FirebaseManagerReadCallback previousCallback = this.liveDataReceivedCallbacks.put(callback, firebaseManagerCallback);
        if (previousCallback != null) {
            firebaseManager.removeReadCallback(previousCallback);
        }
    }

    /**
     * Unregisters only what was stored under this exact callback. An unknown callback, or one that
     * was already stopped, makes remove return null, so the call does nothing.
     */
    public void stopListeningToLiveData(final LiveDataReceivedCallback callback) {
        FirebaseManager.FirebaseManagerReadCallback firebaseManagerCallback = this.liveDataReceivedCallbacks.remove(callback);
        if (firebaseManagerCallback != null) {
            firebaseManager.removeReadCallback(firebaseManagerCallback);
        }
    }

    /**
     * Listens to records whose eventEventAttendee equals eventId + "_" + attendeeId. For example,
     * event "e1" and attendee "a7" match the value "e1_a7". The listener is tracked in
     * liveDataToUpdateForEventAttendeeCallback and is stopped with
     * stopListeningToLiveDataToUpdateForEvent.
     */
    public void startListeningToLiveDataToUpdateForEvent(String eventId, String attendeeId, boolean isPrivate, final LiveDataReceivedCallback callback) {
        String dataPath = isPrivate ? "/liveData/private" : "/liveData/public";

        FirebaseQuery query;
        query = FirebaseQueryBuilder.create()
                .readChild(dataPath)
                .orderBy("eventEventAttendee").equalTo(eventId + "_" + attendeeId)
                .build();

        FirebaseManager.FirebaseManagerReadCallback firebaseManagerCallback = new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        };

        firebaseManager.executeForRead(query, firebaseManagerCallback);
        // Works like the replacement in startListeningToLiveData: a second start with the same
        // callback replaces the earlier listener.
        FirebaseManager.FirebaseManagerReadCallback previousCallback = this.liveDataToUpdateForEventAttendeeCallback.put(callback, firebaseManagerCallback);
        if (previousCallback != null) {
            firebaseManager.removeReadCallback(previousCallback);
        }
    }

    /**
     * The counterpart of startListeningToLiveDataToUpdateForEvent; it only looks in the
     * event-attendee map.
     */
    public void stopListeningToLiveDataToUpdateForEvent(final LiveDataReceivedCallback callback) {
        FirebaseManager.FirebaseManagerReadCallback firebaseManagerCallback = this.liveDataToUpdateForEventAttendeeCallback.remove(callback);
        if (firebaseManagerCallback != null) {
            firebaseManager.removeReadCallback(firebaseManagerCallback);
        }
    }


    /**
     * A null or empty list reports success at once without touching Firebase. Otherwise it loads
     * every record the user owns in the chosen node, then the private saveLiveData merges the
     * given items with those records and writes them all in one query.
     */
    public void saveLiveData(final List<LiveData> liveData, final AuthenticatedUser user, final boolean isPrivate, final LiveDataSavedCallback callback) {
        if (liveData == null || liveData.size() <= 0) {
            if (callback != null) {
                callback.handleSuccess();
            }
            return;
        }

        // The owned records must be loaded first, because the merge decides for each item whether
        // to create it, update existing copies or skip it.
        loadAllOwnedLiveData(user, isPrivate, new LiveDataReceivedCallback() {
            @Override
            public void handleSuccess(List<LiveData> existingLiveData) {
                saveLiveData(liveData, existingLiveData, user, isPrivate, callback);
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Writes a single record under its own id, replacing whatever is stored at that path. Unlike
     * saveLiveData, it does not load existing data and does not change the owner.
     */
    public void saveSharedWithLiveData(final LiveData liveData, final boolean isPrivate, final LiveDataSavedCallback callback) {
        String dataPath = isPrivate ? "liveData/private" : "liveData/public";
        dataPath += "/" + liveData.getId();
        JSONMap liveDataMap = this.liveDataConverter.convert(liveData);

        /*
        save liveData to Firebase
         */
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .write(dataPath, liveDataMap)
                .build();

        this.firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Reads once the private records whose sharedWithUserId equals the user's UID; it builds the
     * path as two readChild steps instead of one "/liveData/private" string.
     */
    public void loadPrivateSharedWithLiveData(final AuthenticatedUser user, final LiveDataReceivedCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("liveData")
                .readChild("private")
                .orderBy("sharedWithUserId").equalTo(user.getUID())
                .build();

        this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        });
    }

    /**
     * Reads once from sharedLocations/events/{eventId}/{attendeeId}, a separate tree from
     * liveData. The node found there is converted the same way, so a single record map becomes a
     * one-item list.
     */
    public void loadSourceLiveDataForEventAttendee(final String eventId, final String attendeeId,
                                                   final LiveDataReceivedCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("sharedLocations")
                .readChild("events")
                .readChild(eventId)
                .readChild(attendeeId)
                .build();

        this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        });
    }

    /**
     * A single read of the same eventEventAttendee filter that
     * startListeningToLiveDataToUpdateForEvent uses, for example "e1_a7".
     */
    public void loadLiveDataForEventAttendee(final String eventId, final String attendeeId, final boolean isPrivate,
                                             final LiveDataReceivedCallback callback) {
        String privateOrPublic = isPrivate ? "private" : "public";
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("liveData")
                .readChild(privateOrPublic)
                .orderBy("eventEventAttendee").equalTo(eventId + "_" + attendeeId)
                .build();

        this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        });
    }

    /**
     * Loads the records whose ownerId equals userId. A null type returns them all; otherwise only
     * records whose getType() equals type are kept.
     */
    public void loadLiveDataOwnedByUser(String userId, boolean isPrivate, final LiveData.Type type,
                                        final LiveDataReceivedCallback callback) {
        String privateOrPublic = isPrivate ? "private" : "public";
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("liveData")
                .readChild(privateOrPublic)
                .orderBy("ownerId").equalTo(userId)
                .build();

        this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    List<LiveData> liveDataList = convertJSONLiveData(data);
                    // Filtering happens on the client after conversion. For example, three owned
                    // records where only one has the requested type give the callback a one-item
                    // list.
                    if (type == null) {
                        callback.handleSuccess(liveDataList);
                    } else {
                        List<LiveData> liveDataOfType = new ArrayList<>();
                        for (LiveData liveData: liveDataList) {
                            if (type.equals(liveData.getType())) {
                                liveDataOfType.add(liveData);
                            }
                        }
                        callback.handleSuccess(liveDataOfType);
                    }
                }
            }
        });
    }

    /**
     * Deletes liveData/{private|public}/{id}. The callback receives the outcome of this single
     * delete, and a null callback is allowed.
     */
    public void deleteLiveData(String id, boolean isPrivate, final LiveDataSavedCallback callback) {
        String privateOrPublic = isPrivate ? "private" : "public";
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .deleteChild("liveData")
                .deleteChild(privateOrPublic)
                .deleteChild(id)
                .build();

        this.firebaseManager.executeForDelete(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Loads the user's owned records and issues a delete for each record whose type equals type.
     * Success is reported as soon as the deletes have been issued, not when they complete, and the
     * outcome of each delete is not passed to the callback because each one is given a null
     * callback.
     */
    public void deleteLiveDataForOwner(final AuthenticatedUser user, final boolean isPrivate, final LiveData.Type type,
                                       final LiveDataSavedCallback callback) {

        /*
        load live data for user
         */
        loadAllOwnedLiveData(user, isPrivate, new LiveDataReceivedCallback() {
            @Override
            public void handleSuccess(List<LiveData> existingLiveData) {
                // When no owned record has the type, nothing is deleted and success is still
                // reported.
                for (LiveData liveData: existingLiveData) {
                    if (type.equals(liveData.getType())) {
                        deleteLiveData(liveData.getId(), isPrivate, null);
                    }
                }
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Reads once the records for eventId_attendeeId and sets the user's UID as owner on each
     * record not already owned by that user, then writes only those changed records back in one
     * query. When the callback is null, the whole handler is skipped, so nothing is rewritten.
     */
    public void updateLiveDataOwnerForEvent(final AuthenticatedUser user, final String eventId, final String attendeeId,
                                            final boolean isPrivate, final LiveDataSavedCallback callback) {
        String dataPath = isPrivate ? "/liveData/private" : "/liveData/public";
        FirebaseQuery query;
        query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild(dataPath)
                .orderBy("eventEventAttendee").equalTo(eventId + "_" + attendeeId)
                .build();

        FirebaseManager.FirebaseManagerReadCallback firebaseManagerCallback = new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    List<LiveData> modifiedLiveData = new ArrayList<>();
                    List<LiveData> liveData = convertJSONLiveData(data);
                    for (LiveData liveDataItem: liveData) {
                        // Records already owned by the user are left out of the write.
                        if (!user.getUID().equals(liveDataItem.getOwnerId())) {
                            liveDataItem.setOwnerId(user.getUID());
                            modifiedLiveData.add(liveDataItem);
                        }
                    }

                    FirebaseQueryBuilder builder = FirebaseQueryBuilder.create();
                    for (LiveData liveDataItem: modifiedLiveData) {
                        JSONMap liveDataMap = liveDataConverter.convert(liveDataItem);
                        // Each changed record is written to dataPath/{id} within the same builder,
                        // so all of them go out together in the single executeForWrite below.
                        builder.write(dataPath + "/" + liveDataItem.getId(), liveDataMap);
                    }

                    // If no record needed a change, the builder holds no writes but is still
                    // executed, and success or failure then comes from FirebaseManager.
                    firebaseManager.executeForWrite(builder.build(), new FirebaseManager.FirebaseManagerWriteCallback() {
                        @Override
                        public void handleQuerySucceeded() {
                            if (callback != null) {
                                callback.handleSuccess();
                            }
                        }

                        @Override
                        public void handleQueryFailed(OndagoError error) {
                            if (callback != null) {
                                callback.handleFailure(error);
                            }
                        }
                    });

                }
            }
        };

        this.firebaseManager.executeForRead(query, firebaseManagerCallback);

    }

    /*
    private methods
     */
    private void loadAllOwnedLiveData(final AuthenticatedUser user, final boolean isPrivate,
                                      final LiveDataReceivedCallback callback) {
        // Although the variable is named privateOrPublic, it holds the full node path. Calling
        // readOnce after orderBy/equalTo is part of the same builder chain as in the other read
        // methods.
        String privateOrPublic = isPrivate ? "/liveData/private" : "/liveData/public";
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readChild(privateOrPublic)
                .orderBy("ownerId").equalTo(user.getUID())
                .readOnce(true)
                .build();

        this.firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON data) {
                if (callback != null) {
                    convertResultAndCallback(data, callback);
                }
            }
        });
    }

    /**
     * Accepts the three shapes a Firebase read can return. A list is converted as a whole by the
     * converter. A map whose values are maps is read as records keyed by id. Null and any other
     * JSON give an empty list, so callers never receive null.
     */
    private List<LiveData> convertJSONLiveData(JSON json) {
        List<LiveData> liveData;
        if (json != null) {
            if (json.isList()) {
                liveData = this.liveDataConverter.convert((JSONList) json);
            } else if (json.isMap()) {
                liveData = new ArrayList<>();
                JSONMap jsonMap = (JSONMap) json;
                // For {"k1":{...},"k2":{...}}, each value map is converted, giving two items in
                // the map's key iteration order. For a single record such as {"id":...,
                // "ownerId":...}, the first value that is not a map triggers the fallback, which
                // converts the whole map as one record.
                for (String key: jsonMap.keySet()) {
                    LiveData liveDataItem;
                    JSONMap liveDataJSON =jsonMap.getMap(key);
                    if (liveDataJSON != null) {
                        liveDataItem = this.liveDataConverter.convert(liveDataJSON);
                    } else {
                        // A value that is not a map means the map itself is one entry.
                        liveData.clear();
                        liveDataItem = this.liveDataConverter.convert(jsonMap);
                    }
                    // The converter may return null, for example for JSON it cannot read; such
                    // entries are skipped and do not end the loop.
                    if (liveDataItem != null) {
                        liveData.add(liveDataItem);
                    }
                    // After the whole map has been converted once there is nothing left to read
                    // key by key, so the loop ends.
                    if (liveDataJSON == null) {
                        break;
                    }
                }
            } else {
                liveData = new ArrayList<>();
            }
        } else {
            liveData = new ArrayList<>();
        }
        return liveData;
    }

    /**
     * The callback must not be null; every caller checks this before calling.
     */
    private void convertResultAndCallback(JSON json, final LiveDataReceivedCallback callback) {
        callback.handleSuccess(convertJSONLiveData(json));
    }

    /**
     * Every incoming item is stamped with the user's UID as owner before it is converted. All
     * resulting writes are collected in one builder, so they are sent in a single executeForWrite
     * call.
     */
    private void saveLiveData(final List<LiveData> liveData, final List<LiveData> existingLiveData,
                              final AuthenticatedUser user, final boolean isPrivate, final LiveDataSavedCallback callback) {
        /*
        create list of live data to save and their corresponding JSON
         */
        FirebaseQueryBuilder queryBuilder = FirebaseQueryBuilder.create();

        String dataPath;
        if (isPrivate) {
            dataPath = "/liveData/private";
        } else {
            dataPath = "/liveData/public";
        }

        for (LiveData liveDataItem: liveData) {
            liveDataItem.setOwnerId(user.getUID());

            // An item with a null id is new. It gets a random UUID, which is set on the caller's
            // object itself, and it is written to dataPath/{uuid}.
            if (liveDataItem.getId() == null) {
                liveDataItem.setId(UUID.randomUUID().toString());
                JSONMap newLiveDataJSON = this.liveDataConverter.convert(liveDataItem);
                queryBuilder.write(dataPath +"/" + forgeInMapId(liveDataItem), newLiveDataJSON);
            } else {
                List<LiveData> sameLiveDataItems = findLiveDataById(liveDataItem.getId(), existingLiveData);
                // An item whose id matches none of the user's owned records is written only when
                // it has a sharedWithUserId. Otherwise it is skipped without an error, and the
                // callback still reports success.
                if (sameLiveDataItems == null || sameLiveDataItems.size() <= 0) {
                    /*
                    if live data item is shared with someone, set it to Firebase
                     */
                    if (liveDataItem.getSharedWithUserId() != null) {
                        JSONMap newLiveDataJSON = this.liveDataConverter.convert(liveDataItem);
                        queryBuilder.write(dataPath +"/" + forgeInMapId(liveDataItem), newLiveDataJSON);
                    }
                } else {
                    // Each owned copy with the same id is updated from the incoming item with
                    // updateFrom, and then the updated copy, not the incoming item, is written to
                    // Firebase.
                    for (LiveData existingLiveDataItem: sameLiveDataItems) {
                        existingLiveDataItem.updateFrom(liveDataItem);
                        JSONMap liveDataJSON = this.liveDataConverter.convert(existingLiveDataItem);
                        queryBuilder.write(dataPath +"/" + forgeInMapId(existingLiveDataItem), liveDataJSON);
                    }
                }
            }
        }

        /*
        create update query and call server
         */
        FirebaseQuery query = queryBuilder.build();
        // If every item was skipped, an empty write query is still executed.
        this.firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Matches ids with equals against liveDataId, which must not be null; in saveLiveData it never
     * is on this branch. It returns every match, or an empty list, and never null.
     */
    private List<LiveData> findLiveDataById(String liveDataId, List<LiveData> liveDataList) {
        List<LiveData> matchingLiveData = new ArrayList<>();
        for (LiveData liveData: liveDataList) {
            if (liveDataId.equals(liveData.getId())){
                matchingLiveData.add(liveData);
            }
        }
        return matchingLiveData;
    }

    /**
     * The database key used for a record is just its id, so writes go to dataPath/{id}, for
     * example /liveData/public/{id}.
     */
    private String forgeInMapId(LiveData liveData) {
        return liveData.getId();
    }

    /*
    callbacks
     */
    @Deprecated
    public interface LiveDataDatasourceCallback {
        /**
         * Delivers a whole MapLiveData rather than a list, and reports progress as a step out of a
         * total.
         */
        void handleSuccess(MapLiveData mapLiveData);
        void handleProgress(int step, int total);
        void handleFailure(OndagoError error);
    }

    /**
     * Completion callback for writes and deletes; handleSuccess carries no data.
     */
    public interface LiveDataSavedCallback {
        void  handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * Result callback for reads and listeners. handleSuccess always receives a list, which is
     * empty when nothing matched or the data could not be read.
     */
    public interface LiveDataReceivedCallback {
        void handleSuccess(List<LiveData> liveData);
        void handleFailure(OndagoError error);
    }
}
