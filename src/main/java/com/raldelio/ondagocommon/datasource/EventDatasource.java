/*
 * Reads and writes event and event-attendee records in a Firebase-backed store, turning JSON into
 * models through the V2 converters, and can also download and parse each event's GPX file. Every
 * operation is asynchronous and reports back through one of the three callback interfaces declared
 * at the end. Looking up an attendee by user id alone takes two reads: first the
 * userEventAttendees index entry, then the attendee record it points to. findEventAttendee loads a
 * map's events and probes them one at a time until an attendee with the given id turns up. GPS
 * loading runs one download task per event in a parallel batch; the tasks fill a shared map that
 * is handed to the caller when the batch ends.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.converter.V2.V2EventAttendeeConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2EventConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2UserEventAttendeeConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSDocumentManager;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.event.Event;
import com.raldelio.ondagocommon.model.event.EventAttendee;
import com.raldelio.ondagocommon.model.gps.GPSDocument;
import com.raldelio.ondagocommon.model.user.UserEventAttendee;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds four injected managers plus three converters of its own; no request state is kept between
 * calls, so each public method stands alone.
 */
public class EventDatasource {
    private final FirebaseManager firebaseManager;
    private final NetworkManager networkManager;
    private final AsyncManager asyncManager;
    private final GPSDocumentManager gpsDocumentManager;
    private final V2EventConverter eventConverter;
    private final V2EventAttendeeConverter eventAttendeeConverter;
    private final V2UserEventAttendeeConverter userEventAttendeeConverter;

    public EventDatasource(FirebaseManager firebaseManager, NetworkManager networkManager, AsyncManager asyncManager, GPSDocumentManager gpsDocumentManager) {
        this.firebaseManager = firebaseManager;
        this.networkManager = networkManager;
        this.asyncManager = asyncManager;
        this.gpsDocumentManager = gpsDocumentManager;
        // The converters are created per instance rather than injected, so every datasource uses
        // the V2 JSON format.
        eventConverter = new V2EventConverter();
        eventAttendeeConverter = new V2EventAttendeeConverter();
        userEventAttendeeConverter = new V2UserEventAttendeeConverter();
    }

    /**
     * Reads, once, every event whose mapId equals "prefix/suffix". Success carries the event list
     * and, only when withGPSDocuments is true, a map of parsed GPS documents; otherwise that map
     * is null. With a null callback, failures are dropped and read results are ignored.
     */
    public void loadEvents(final String mapIdPrefix, String mapIdSuffix, final boolean withGPSDocuments, final EventReceivedCallback callback) {
        String mapId = forgeMapId(mapIdPrefix, mapIdSuffix);
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("events")
                .orderBy("mapId")
                .equalTo(mapId)
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON json) {
                if (callback == null) {
                    return;
                }
                if (json != null) {
                    // The same query can come back either as a list or as a map keyed by child
                    // key, so both shapes are handled.
                    if (json.isList()) {
                        List<Event> eventList = eventConverter.convert((JSONList) json);
                        // In this case success is not reported here; loadGPSFilesForEvents reports
                        // it once all downloads have finished.
                        if (withGPSDocuments) {
                            loadGPSFilesForEvents(eventList, callback);
                        } else {
                            callback.handleSuccess(eventList, null);
                        }
                    } else if (json.isMap()) {
                        // Each key names one event record; the events are listed in the order
                        // keySet yields them.
                        JSONMap jsonMap = (JSONMap) json;

                        List<Event> eventList = new ArrayList<>();
                        for (String key : jsonMap.keySet()) {
                            JSONMap current = jsonMap.getMap(key);
                            eventList.add(eventConverter.convert(current));
                        }
                        if (withGPSDocuments) {
                            loadGPSFilesForEvents(eventList, callback);
                        } else if (callback != null) {
                            callback.handleSuccess(eventList, null);
                        }
                    }
                } else if (callback != null) {
                    // A null result means no event matched, so the caller gets an empty list
                    // rather than a failure.
                    callback.handleSuccess(new ArrayList<Event>(), null);
                }
            }
        });
    }

    /**
     * Reads the single record at eventAttendees/eventId/attendeeId. Returning early for a null
     * callback means no query is sent. "Not found" is a success with a null attendee, and
     * EventAttendeeFinder relies on that to move on to the next event.
     */
    public void loadEventAttendee(final String eventId, String attendeeId, final EventAttendeeReceivedCallback callback) {
        if (callback == null) {
            return;
        }
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("eventAttendees")
                .readChild(eventId)
                .readChild(attendeeId)
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON json) {
                if (callback == null) {
                    return;
                }
                EventAttendee eventAttendee = null;
                // An empty result counts as a missing attendee, not as an error.
                if (json != null && !json.isEmpty()) {
                    eventAttendee = eventAttendeeConverter.convert((JSONMap) json);
                }
                callback.handleSuccess(eventId, eventAttendee);
            }
        });
    }

    /**
     * Searches an event's attendees for the one whose userId matches. The result may be a list or
     * a map, so it is normalised by convertEventAttendeeJSON; with no match, success carries a
     * null attendee.
     */
    public void loadEventAttendeeForUserId(final String eventId, String userId, final EventAttendeeReceivedCallback callback) {
        if (callback == null) {
            return;
        }
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("eventAttendees")
                .readChild(eventId)
                .orderBy("userId").equalTo(userId)
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON json) {
                if (callback == null) {
                    return;
                }
                EventAttendee attendee = convertEventAttendeeJSON(json);
                callback.handleSuccess(eventId, attendee);
            }
        });
    }

    /**
     * Two-step lookup with no event id: read the user's index entry, then load the attendee it
     * names. With no index entry, success is reported with both the event id and the attendee
     * null.
     */
    public void loadEventAttendeeForUserId(String userId, final EventAttendeeReceivedCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .readOnce(true)
                .readChild("userEventAttendees")
                .readChild(userId)
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON json) {
                if (json != null) {
                    UserEventAttendee attendee = userEventAttendeeConverter.convert((JSONMap) json);
                    if (attendee != null) {
                        // The callback goes straight to the second read, so the caller receives
                        // loadEventAttendee's result and its failures.
                        loadEventAttendee(attendee.getEventId(), attendee.getEventAttendeeId(), callback);
                    } else {
                        callback.handleSuccess(null, null);
                    }
                } else {
                    callback.handleSuccess(null, null);
                }
            }
        });
    }

    /**
     * Writes the index entry that loadEventAttendeeForUserId(userId, callback) reads. Its path is
     * keyed by user id alone, so a user has one entry there, naming one event and one attendee.
     */
    public void associateUserIdToEventAttendee(String userId, String eventId, String eventAttendeeId, final EventAttendeeSavedCallback callback) {
        UserEventAttendee deprecatedAttendee = new UserEventAttendee();
        deprecatedAttendee.setUserId(userId);
        deprecatedAttendee.setEventId(eventId);
        deprecatedAttendee.setEventAttendeeId(eventAttendeeId);

        JSONMap attendeeAsMap = userEventAttendeeConverter.convert(deprecatedAttendee);
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .write("/userEventAttendees/" + userId, attendeeAsMap)
                .build();
        firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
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
     * Deletes only the user's index entry; the attendee record under eventAttendees is not
     * touched.
     */
    public void dissociateUserIdFromEventAttendee(String userId, final EventAttendeeSavedCallback callback) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .deleteChild("userEventAttendees")
                .deleteChild(userId)
                .build();
        firebaseManager.executeForDelete(query, new FirebaseManager.FirebaseManagerWriteCallback() {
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
     * Finds which event of a map holds the attendee id. Events are loaded first, then checked in
     * list order; success carries the first event whose attendee record exists.
     */
    public void findEventAttendee(String mapIdPrefix, String mapIdSuffix, final String eventAttendeeId, final EventAttendeeReceivedCallback callback) {
        loadEvents(mapIdPrefix, mapIdSuffix, false, new EventReceivedCallback() {
            @Override
            public void handleSuccess(List<Event> data, Map<Event, GPSDocument> gpsDocumentsByEvent) {
                // The finder consumes this list. Passing false above skips the GPS downloads,
                // which the search does not need.
                new EventAttendeeFinder(data, eventAttendeeId, callback).execute();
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
     * Normalises the shapes a userId query can return into one attendee. Null or empty gives null.
     * A list gives its first element. A map that has an "id" value is taken as the record itself.
     * Otherwise it is taken as keyed by child key and the first entry is used, e.g. {"k1": {"id":
     * "a7", ...}} yields the inner map. When several attendees match, all but the first are
     * ignored.
     */
    private EventAttendee convertEventAttendeeJSON(JSON json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        JSONMap attendeeAsMap;
        if (json.isList()) {
            attendeeAsMap = ((JSONList) json).getMap(0);
        } else {
            JSONMap STAIndexed = (JSONMap) json;
            if (STAIndexed.hasValue("id")) {
                attendeeAsMap = STAIndexed;
            } else {
                attendeeAsMap = STAIndexed.getMap(STAIndexed.keySet().iterator().next());
            }
        }
        return eventAttendeeConverter.convert(attendeeAsMap);
    }

    /**
     * A null event id or attendee fails at once with a null error and no write. The write path
     * eventAttendees/eventId/attendeeId is the same one loadEventAttendee reads, so a saved
     * attendee can be read back by event id and attendee id.
     */
    public void saveEventAttendee(String eventId, EventAttendee attendee, final EventAttendeeSavedCallback callback) {
        if (eventId == null || attendee == null) {
            if (callback != null) {
                callback.handleFailure(null);
            }
            return;
        }

        JSONMap eventAttendeeJSON = eventAttendeeConverter.convert(attendee);
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .write("/eventAttendees/" + eventId + "/" + attendee.getId(), eventAttendeeJSON)
                .build();
        firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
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
     * Builds one task per event that has a GPX path; events without a path get no task and never
     * appear in the result map. When the batch ends, the caller gets the full event list,
     * including events with no GPS document, along with the map.
     */
    private void loadGPSFilesForEvents(final List<Event> events, final EventReceivedCallback callback) {
        final Map<Event, GPSDocument> gpsDocumentsByEvent = new HashMap<>();
        List<AsyncManagerSyncTask> asyncTasks = new ArrayList<>();
        for (final Event currentEvent : events) {
            final String gpsPath = currentEvent.getGpxFilePath();
            if (gpsPath == null) {
                continue;
            }
            AsyncManagerSyncTask task = new AsyncManagerSyncTask() {
                @Override
                protected void doExecute() {
                    // RELOAD_IF_NEWER_EXIST is the cache policy this request asks for, so a cached
                    // copy of the GPX file can serve the request.
                    NetworkRequest request = NetworkRequest.create(gpsPath)
                            .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IF_NEWER_EXIST);
                    networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                        @Override
                        public void handleSuccess(NetworkResponse response) {
                            if (response.getData() != null) {
                                // new String(byte[]) decodes with the platform default charset.
                                String gpxText = new String(response.getData());
                                GPSDocument gpsDocument = gpsDocumentManager.parseGPX(gpxText);
                                // Data that does not parse leaves the event out of the map without
                                // failing the batch.
                                if (gpsDocument != null) {
                                    gpsDocumentsByEvent.put(currentEvent, gpsDocument);
                                }
                            }
                            // Both the success and failure paths mark the task completed, so a
                            // failed download only leaves that event out of the map.
                            setCompleted(true);
                        }

                        @Override
                        public void handleFailure(OndagoError error, NetworkResponse response) {
                            setCompleted(true);
                        }

                        @Override
                        public void handleProgress(long bytesDownloaded, long totalBytesToDownload) {

                        }
                    });
                }
            };
            asyncTasks.add(task);
        }
        asyncManager.executeInParallel(0, new AsyncManager.BatchCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute() {
                // Events with no parsed document are still in the list; looking them up in the map
                // gives null.
                callback.handleSuccess(events, gpsDocumentsByEvent);
            }
        }, asyncTasks);
    }

    /**
     * Joins the two parts with a slash, e.g. "region" and "42" give "region/42", the value matched
     * against each event's mapId.
     */
    private String forgeMapId(String mapIdPrefix, String mapIdSuffix) {
        return mapIdPrefix + "/" + mapIdSuffix;
    }

    /**
     * gpsDocumentsByEvent is null whenever GPS documents were not requested.
     */
    public interface EventReceivedCallback {
        void handleSuccess(List<Event> data, Map<Event, GPSDocument> gpsDocumentsByEvent);

        void handleFailure(OndagoError error);
    }

    /**
     * A null eventAttendee means not found. eventId is also null when no index entry exists or
     * when a search ran through every event without a match.
     */
    public interface EventAttendeeReceivedCallback {
        void handleSuccess(String eventId, EventAttendee eventAttendee);

        void handleFailure(OndagoError error);
    }

    /**
     * Used by the write and delete operations, which have no result data to return.
     */
    public interface EventAttendeeSavedCallback {
        void handleSuccess();

        void handleFailure(OndagoError error);
    }

    /**
     * Sequential search that consumes its list: each execute call removes the head event and reads
     * that event's attendee record. It stops at the first hit, or at the first failure, which goes
     * to the caller. When the list is empty, success is reported with nulls. Example: events [A,
     * B, C] with the attendee in B: A's read returns null, execute runs again, B's read returns
     * the attendee, it is reported with B's id, and C is never read.
     */
    private class EventAttendeeFinder {
        private List<Event> eventsToLookInto;
        private String attendeeId;
        private EventAttendeeReceivedCallback callback;

        public EventAttendeeFinder(List<Event> eventsToLookInto, String attendeeId, EventAttendeeReceivedCallback callback) {
            this.eventsToLookInto = eventsToLookInto;
            this.attendeeId = attendeeId;
            this.callback = callback;
        }

        public void execute() {
            if (eventsToLookInto.size() > 0) {
                // remove(0) changes the list passed in, which here is the list loadEvents
                // produced.
                Event event = eventsToLookInto.remove(0);
                loadEventAttendee(event.getId(), attendeeId, new EventAttendeeReceivedCallback() {
                    @Override
                    public void handleSuccess(String eventId, EventAttendee eventAttendee) {
                        if (eventAttendee != null) {
                            if (callback != null) {
                                callback.handleSuccess(eventId, eventAttendee);
                            }
                        } else {
                            // The next probe starts only after the previous read has answered, so
                            // at most one attendee read is in flight at a time.
                            execute();
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            } else if (callback != null) {
                callback.handleSuccess(null, null);
            }
        }
    }
}
