/*
 * Builds RecordedActivity objects from a GPS recording and stores, loads and deletes them for a
 * user. Activity documents live in Firestore under /users/{userId}/recordedActivities. Each
 * segment's geo points live in a separate storage file at
 * users/{userId}/recordedActivities/{activityId}/{segmentId}. Saving writes the segment files
 * first and then the document with geoPoints stripped out. Loading reads the documents first and
 * then attaches the downloaded points back onto the segments by position. Deleting loads the
 * activity to learn its segment ids, removes the files, then removes the document; images go
 * through MediaService, keyed on the activity's document path.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2GeoPointConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2RecordedActivityConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2RecordedActivityStatsConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2SharedRecordedActivityConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.gps.GPSRecorderSegment;
import com.raldelio.ondagocommon.gps.GPSRecorderState;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.model.activity.SharedRecordedActivity;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.Base64;
import com.raldelio.ondagocommon.promise.Promise;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service methods report results through ReadCallback/WriteCallback or the media callbacks. The
 * private segment helpers return Promises that the public methods chain on. Firestore paths here
 * start with a slash, while storage file paths do not.
 */
public class RecordedActivityService extends BaseOndagoAPIService {

    /**
     * Receives every image load, add and remove call, keyed on the activity document path.
     */
    private final MediaService mediaService;
    /**
     * Parses the downloaded segment file text into a JSONList before it is converted to GeoPoints.
     */
    private final JSONParser jsonParser;

    /**
     * Converts in both directions: Firestore JSON (list or single map) into RecordedActivity
     * objects, and a RecordedActivity back into a JSONMap for writing.
     */
    private final V2RecordedActivityConverter<RecordedActivity> activityConverter;
    /**
     * Converts a document from /sharedRecordedActivities; its result is passed to the
     * RecordedActivity segment loader, so SharedRecordedActivity is a RecordedActivity subtype.
     */
    private final V2SharedRecordedActivityConverter sharedActivityConverter;
    private final V2RecordedActivityStatsConverter statsConverter;

    /**
     * Network, environment, Firebase, async and configuration dependencies go to the base service,
     * which supplies queryFirestore, getDocumentFromFirestore, writeDocumentToFirestore,
     * deleteDocumentFromFirestore and the file upload/download/delete calls.
     */
    public RecordedActivityService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, Base64 base64, AsyncManager asyncManager, MediaService mediaService, ApplicationConfiguration applicationConfiguration, JSONParser jsonParser) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
        this.mediaService = mediaService;
        this.jsonParser = jsonParser;

        // The converters are built here rather than injected, so every service instance owns its
        // own set.
        this.activityConverter = new V2RecordedActivityConverter<>();
        this.sharedActivityConverter = new V2SharedRecordedActivityConverter();
        this.statsConverter = new V2RecordedActivityStatsConverter();
    }

    // recording
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // create an activity from a recording
    public Promise<RecordedActivity> createRecordedActivityFromGPSRecorderState(GPSRecorderState gpsRecordedActivity) {
        // Chains three asynchronous steps in order: stats, then the segment list, then each
        // segment's geo points. Any rejection along the chain rejects the returned promise with
        // that same error.
        return new Promise<>(promiseCallback -> {
            // A null recorder state resolves to null instead of rejecting, so callers must check
            // the result.
            if (gpsRecordedActivity != null) {
                gpsRecordedActivity.computeCurrentStats()
                .then(stats -> {
                    // Speed and distance are captured before the segments load because the later
                    // lambdas only see these local copies.
                    double averageSpeed = stats.getAverageSpeedInMetersPerHour();
                    double totalDistance = stats.getDistanceInMeters();
                    gpsRecordedActivity.loadSegments()
                    .then(segments -> {
                        List<Promise<List<GeoPoint>>> promises = new ArrayList<>();
                        if (segments != null && segments.size() > 0) {
                            for (GPSRecorderSegment segment : segments) {
                                promises.add(gpsRecordedActivity.loadGeoPointsForSegment(segment.getId()));
                            }
                        }
                        // The geo point lists come back as one list, read below as aligned with
                        // the recorder's segment list.
                        Promise.sequence(promises)
                        .then(geoPointsPerSegment -> {
                            RecordedActivity recordedActivity = new RecordedActivity();
                            // With no recorder segments the promise list is empty. The activity is
                            // then resolved blank, with no segments, times, speed or distance set.
                            if (geoPointsPerSegment != null && geoPointsPerSegment.size() > 0) {
                                List<RecordedActivitySegment> srcSegments = new ArrayList<>();
                                int i = 0;
                                for (GPSRecorderSegment segment : segments) {
                                    RecordedActivitySegment srcSegment = new RecordedActivitySegment();
                                    // Segment ids are positional strings "0", "1", "2"… rather
                                    // than the recorder's own ids. These ids later become the
                                    // storage file names for each segment's points.
                                    srcSegment.setId(Integer.toString(i));
                                    srcSegment.setStartTime(segment.getStartTime());
                                    srcSegment.setEndTime(segment.getEndTime());
                                    // Looks up the matching point list through the segment's index
                                    // in the recorder list, so the nth point list belongs to the
                                    // nth segment.
                                    List<GeoPoint> geoPoints = geoPointsPerSegment.get(segments.indexOf(segment));
                                    srcSegment.setGeoPoints(geoPoints);
                                    // An end time of 0 marks a segment with no recorded end, so
                                    // the last point's timestamp is used instead. For example, a
                                    // segment with end time 0 whose points have timestamps 100,
                                    // 250 and 400 gets end time 400. An empty or null point list
                                    // leaves it at 0.
                                    if (srcSegment.getEndTime() == 0 && (geoPoints != null && geoPoints.size() > 0)) {
                                        srcSegment.setEndTime(geoPoints.get(geoPoints.size() - 1).getTimestamp());
                                    }
                                    srcSegments.add(srcSegment);
                                    i++;
                                }
                                recordedActivity.setSegments(srcSegments);

                                RecordedActivitySegment srcFirstSegment = srcSegments.get(0);
                                // srcSegments has one entry per recorder segment, so
                                // segments.size() - 1 is also the last index of srcSegments.
                                RecordedActivitySegment srcLastSegment = srcSegments.get(segments.size() - 1);
                                recordedActivity.setStartTime(srcFirstSegment.getStartTime());
                                // Takes the activity end from the last segment after the fallback
                                // above, so an open final segment still gives a non-zero end when
                                // it has points.
                                recordedActivity.setEndTime(srcLastSegment.getEndTime());
                                recordedActivity.setAverageSpeedInMetersPerHour(averageSpeed);
                                recordedActivity.setTotalDistanceInMeters(totalDistance);
                                recordedActivity.setGPSAccuracy(gpsRecordedActivity.getGPSAccuracy());
                            }
                            promiseCallback.resolve(recordedActivity);
                        })
                        .error(error -> promiseCallback.reject(error));
                    })
                    .error(error -> promiseCallback.reject(error));
                })
                .error(error -> promiseCallback.reject(error));
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    // update an activity from a recording
    public Promise<RecordedActivity> updateRecordedActivityFromGPSRecorderState(GPSRecorderState gpsRecordedActivity, RecordedActivity activity) {
        // Same steps as creation but written into the given activity, and in a different order:
        // the segment list first, then the stats. Unlike creation, it does not fill a zero end
        // time from the last geo point.
        return new Promise<>(promiseCallback -> {
            if (gpsRecordedActivity != null) {
                gpsRecordedActivity.loadSegments()
                        .then(segments -> {
                            gpsRecordedActivity.computeCurrentStats()
                                    .then(stats -> {
                                        double averageSpeed = stats.getAverageSpeedInMetersPerHour();
                                        double totalDistance = stats.getDistanceInMeters();
                                        List<Promise<List<GeoPoint>>> promises = new ArrayList<>();
                                        if (segments != null && segments.size() > 0) {
                                            for (GPSRecorderSegment segment : segments) {
                                                promises.add(gpsRecordedActivity.loadGeoPointsForSegment(segment.getId()));
                                            }
                                        }

                                        Promise.sequence(promises)
                                                .then(geoPointsPerSegment -> {
                                                    // With no segments the activity is resolved
                                                    // untouched, keeping its previous times, stats and
                                                    // segments.
                                                    if (segments != null && segments.size() > 0) {
                                                        int i = 0;
                                                        GPSRecorderSegment firstSegment = segments.get(0);
                                                        GPSRecorderSegment lastSegment = segments.get(segments.size() - 1);
                                                        activity.setStartTime(firstSegment.getStartTime());
                                                        // The end time comes straight from the last recorder
                                                        // segment, so it stays 0 if that segment has not
                                                        // ended.
                                                        activity.setEndTime(lastSegment.getEndTime());
                                                        activity.setAverageSpeedInMetersPerHour(averageSpeed);
                                                        activity.setTotalDistanceInMeters(totalDistance);
                                                        activity.setGPSAccuracy(gpsRecordedActivity.getGPSAccuracy());

                                                        List<RecordedActivitySegment> srcSegments = new ArrayList<>();
                                                        for (GPSRecorderSegment segment : segments) {
                                                            RecordedActivitySegment r = new RecordedActivitySegment();
                                                            // Ids restart at "0" on each update, and the
                                                            // previous segment list is replaced wholesale below.
                                                            r.setId(Integer.toString(i));
                                                            r.setStartTime(segment.getStartTime());
                                                            r.setEndTime(segment.getEndTime());
                                                            List<GeoPoint> geoPoints = geoPointsPerSegment.get(segments.indexOf(segment));
                                                            r.setGeoPoints(geoPoints);
                                                            srcSegments.add(r);
                                                            i++;
                                                        }
                                                        activity.setSegments(srcSegments);
                                                    }
                                                    promiseCallback.resolve(activity);
                                                })
                                                .error(error -> promiseCallback.reject(error));
                                    })
                                    .error(error -> promiseCallback.reject(error));
                        })
                        .error(error -> promiseCallback.reject(error));
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    // whole activities
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // load activities for bundle + map
    public void loadRecordedActivities(String userId, String recordedOnBundleId, String recordedOnMapId, Integer v1Id, ReadCallback<List<RecordedActivity>> callback) {
        // A null userId succeeds with an empty list rather than failing. Loaded activities come
        // back with their segment geo points already downloaded.
        if (userId != null) {
            FirestoreQuery query = FirestoreQuery.create("/users/" + userId + "/recordedActivities");
            // A v1Id of -1 is treated like null. For example, v1Id 12 filters on
            // recordedOnEvoualaApplicationId == 12, while -1 falls back to matching both bundle
            // and map ids.
            if (v1Id != null && v1Id != -1) {
                query.where("recordedOnEvoualaApplicationId", FirestoreQuery.Operator.EQUALS, v1Id);
            } else {
                // Both equality filters are added, so only activities recorded on that exact
                // bundle and map pair match. The ids are passed through as given, even when null.
                query.where("recordedOnBundleId", FirestoreQuery.Operator.EQUALS, recordedOnBundleId);
                query.where("recordedOnMapId", FirestoreQuery.Operator.EQUALS, recordedOnMapId);
            }
            queryFirestore(query, new ReadCallback<JSONList>() {
                @Override
                public void handleSuccess(JSONList result) {
                    // The geo point files are not part of the documents, so each converted
                    // activity still needs its points downloaded before the caller sees it.
                    List<RecordedActivity> activities = activityConverter.convert(result);
                    loadSegmentsGeoPointsForRecordedActivities(userId, activities)
                            .then(loadedActivities -> {
                                callback.handleSuccess(loadedActivities);
                            })
                            .error(error -> callback.handleFailure(error));
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            // The empty list is created per call, so callers may modify it.
            callback.handleSuccess(new ArrayList<>());
        }
    }

    // load all activities for user
    public void loadAllRecordedActivities(String userId, ReadCallback<List<RecordedActivity>> callback) {
        if (userId != null) {
            // No filter is added: every activity document under the user is returned, and each one
            // triggers its own segment file downloads.
            FirestoreQuery query = FirestoreQuery.create("/users/" + userId + "/recordedActivities");
            queryFirestore(query, new ReadCallback<JSONList>() {
                @Override
                public void handleSuccess(JSONList result) {
                    List<RecordedActivity> activities = activityConverter.convert(result);
                    loadSegmentsGeoPointsForRecordedActivities(userId, activities)
                            .then(loadedActivities -> {
                                callback.handleSuccess(loadedActivities);
                            })
                            .error(error -> callback.handleFailure(error));
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            callback.handleSuccess(new ArrayList<>());
        }
    }

    // get all recorded activities for a list of V1 ids
    public void loadRecordedActivitiesForEvoualaApplicationList(String userId, List<Integer> v1Ids, ReadCallback<List<RecordedActivity>> callback) {
        // Either a null user or a null id list succeeds with an empty list. One Firestore query is
        // issued per V1 id, and all of them run together.
        if (userId != null && v1Ids != null) {
            List<Promise<JSONList>> promises = new ArrayList<>();
            for (Integer v1Id : v1Ids) {
                FirestoreQuery query = FirestoreQuery.create("/users/" + userId + "/recordedActivities");
                // Each query matches a single id. A repeated id in v1Ids therefore yields its
                // activities twice in the merged result.
                query.where("recordedOnEvoualaApplicationId", FirestoreQuery.Operator.EQUALS, v1Id);
                promises.add(queryFirestore(query));
            }

            Promise.all(promises)
                    .then(result -> {
                        // Results from all queries are concatenated in the order of v1Ids before
                        // their geo points are loaded.
                        List<RecordedActivity> activities = new ArrayList<>();
                        if (result != null) {
                            for (JSONList res : result) {
                                activities.addAll(activityConverter.convert(res));
                            }
                        }
                        loadSegmentsGeoPointsForRecordedActivities(userId, activities)
                                .then(recordedActivities -> {
                                    callback.handleSuccess(recordedActivities);
                                })
                                .error(error -> callback.handleFailure(error));
                    })
                    .error(error -> callback.handleFailure(error));
        } else {
            callback.handleSuccess(new ArrayList<>());
        }
    }

    // get activity
    public void loadRecordedActivity(String userId, String activityId, ReadCallback<RecordedActivity> callback) {
        // Missing arguments and a missing document both report success with null, so null means
        // "not found" rather than an error.
        if (userId != null && activityId != null) {
            getDocumentFromFirestore("/users/" + userId + "/recordedActivities/" + activityId, new ReadCallback<JSONMap>() {
                @Override
                public void handleSuccess(JSONMap result) {
                    if (result != null) {
                        // The converted activity's segments carry no points yet. The loader fills
                        // them from the storage files in place and resolves with the same object.
                        RecordedActivity ra = activityConverter.convert(result);
                        loadSegmentsGeoPointsForRecordedActivity(userId, ra)
                                .then(loadedActivity -> {
                                    callback.handleSuccess(loadedActivity);
                                })
                                .error(error -> callback.handleFailure(error));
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

    // save activity
    public void saveRecordedActivity(String userId, RecordedActivity recordedActivity, WriteCallback callback) {
        // Requires a user and an activity. Without them the callback fails with missing_user
        // (checked first) or missing_activity.
        if (userId != null && recordedActivity != null) {
            if (recordedActivity.getId() == null) {
                // Assigns a random UUID when the activity has none, changing the caller's object.
                // This must happen before the segment files are saved because their paths include
                // the activity id.
                recordedActivity.setId(UUID.randomUUID().toString());
            }
            // Segment files are written before the document. A failed upload ends the save without
            // writing the document.
            saveSegmentsGeoPointsForRecordedActivity(userId, recordedActivity)
                    .then(result -> {
                        JSONMap map = activityConverter.convert(recordedActivity);

                        // Assumes the converter stores segments under "segments" as a JSONList of
                        // JSONMaps; a different shape would fail the casts.
                        JSONList segments = (JSONList) map.get("segments");
                        if (segments != null) {
                            for (int i = 0; i < segments.size(); i++) {
                                JSONMap segment = (JSONMap) segments.get(i);
                                // Geo points are removed from each segment map so the document
                                // holds only segment metadata, while the points live solely in the
                                // storage files.
                                segment.remove("geoPoints");
                            }
                        }

                        writeDocumentToFirestore("/users/" + userId + "/recordedActivities/" + recordedActivity.getId(), map, callback);
                    })
                    .error(error -> callback.handleFailure(error));
        } else if (userId == null) {
            callback.handleFailure(new OndagoError("missing_user", "user is null"));
        } else if (recordedActivity == null) {
            callback.handleFailure(new OndagoError("missing_activity", "activity is null"));
        }
    }

    // delete activity
    public void deleteRecordedActivity(String userId, String activityId, WriteCallback callback) {
        if (userId != null && activityId != null) {
            // The activity is loaded first only to learn its segment ids, which also downloads
            // every segment file before deleting them.
            loadRecordedActivity(userId, activityId, new ReadCallback<RecordedActivity>() {
                @Override
                public void handleSuccess(RecordedActivity result) {
                    // A document that does not exist counts as already deleted and reports
                    // success.
                    if (result == null) {
                        callback.handleSuccess();
                        return;
                    }
                    // delete segments files
                    deleteSegmentsGeoPointsForRecordedActivity(userId, result)
                            .then(aVoid -> {
                                deleteDocumentFromFirestore("/users/" + userId + "/recordedActivities/" + activityId, callback);
                            })
                            .error(error -> callback.handleFailure(error));
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else if (userId == null) {
            callback.handleFailure(new OndagoError("missing_user", "user is null"));
        } else if (activityId == null) {
            callback.handleFailure(new OndagoError("missing_activity", "activity id is null"));
        }
    }

    // activity images
    // load activity image
    public void loadRecordedActivityImages(String userId, String recordedActivityId, MediaService.MediaDownloadCallback callback) {
        // Each image method checks its ids in order and reports the first missing one. A null
        // callback is allowed and simply receives nothing.
        if (userId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_user_id", null));
            return;
        }
        if (recordedActivityId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_recorded_activity_id", null));
            return;
        }
        // Images are attached to the activity's Firestore document path, so MediaService decides
        // where the image data itself lives.
        mediaService.loadMediaForFirebaseDocument("/users/" + userId + "/recordedActivities/" + recordedActivityId, callback);

    }
    public void addImageToRecordedActivity(String userId, String recordedActivityId, GenericBitmap image, MediaService.MediaSavedCallback callback) {
        if (userId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_user_id", null));
            return;
        }
        if (recordedActivityId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_recorded_activity_id", null));
            return;
        }
        if (image == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_image", null));
            return;
        }

        // The user id is passed twice: once inside the document path and once as its own argument.
        mediaService.addImageToFirebaseDocument("/users/" + userId + "/recordedActivities/" + recordedActivityId, image, userId, callback);
    }

    // remove from activity
    public void removeImageFromRecordedActivity(String userId, String recordedActivityId, String imageId, MediaService.MediaRemovedCallback callback) {
        if (userId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_user_id", null));
            return;
        }
        if (recordedActivityId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_recorded_activity_id", null));
            return;
        }
        if (imageId == null) {
            if (callback != null) callback.handleFailure(new OndagoError("missing_media_id", null));
            return;
        }

        mediaService.removeMediaFromFirebaseDocument("/users/" + userId + "/recordedActivities/" + recordedActivityId, imageId, callback);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // end activity images

    // shared
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // get a shared activity
    public void loadSharedRecordedActivity(String userId, String sharedActivityId, ReadCallback<SharedRecordedActivity> callback) {
        // Reads from the top-level /sharedRecordedActivities collection, so only the shared id is
        // required. The userId decides where the segment files come from: null means the shared
        // storage path, and non-null means that user's own path.
        if (sharedActivityId != null) {
            getDocumentFromFirestore("/sharedRecordedActivities/" + sharedActivityId, new ReadCallback<JSONMap>() {
                @Override
                public void handleSuccess(JSONMap result) {
                    if (result != null) {
                        SharedRecordedActivity ra = sharedActivityConverter.convert(result);
                        // The loader fills the segments of ra in place and resolves with that same
                        // object, so passing ra to the callback gives the loaded points.
                        loadSegmentsGeoPointsForRecordedActivity(userId, ra)
                                .then(loadedActivity -> {
                                    if (callback != null) callback.handleSuccess(ra);
                                })
                                .error(error -> {
                                    if (callback != null) callback.handleFailure(error);
                                });
                    } else {
                        if (callback != null) callback.handleSuccess(null);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) callback.handleFailure(error);
                }
            });
        } else {
            // A null shared id reports success with null, matching the not-found case; every
            // callback use is null-guarded.
            if (callback != null) callback.handleSuccess(null);
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // end shared

    // segments
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // get geopoints for a list of activities from files
    private Promise<List<RecordedActivity>> loadSegmentsGeoPointsForRecordedActivities(String userId, List<RecordedActivity> activities) {
        // Null or empty input resolves as given, so a null list stays null. Otherwise each
        // activity is loaded in parallel and the resolved list holds the same activity objects.
        return new Promise<>(promiseCallback -> {
            if (activities != null && !activities.isEmpty()) {
                List<Promise<RecordedActivity>> promises = new ArrayList<>();
                for (RecordedActivity activity : activities) {
                    promises.add(loadSegmentsGeoPointsForRecordedActivity(userId, activity));
                }

                Promise.all(promises)
                        .then(result -> {
                            promiseCallback.resolve(result);
                        })
                        .error(error -> promiseCallback.reject(error));
            } else {
                promiseCallback.resolve(activities);
            }
        });
    }

    // get geopoints for an activity from files
    private Promise<RecordedActivity> loadSegmentsGeoPointsForRecordedActivity(String userId, RecordedActivity activity) {
        // The activity must be non-null, since its segments are read straight away. Segment ids
        // double as storage file names for the download.
        return new Promise<>(promiseCallback -> {
            List<RecordedActivitySegment> segments = activity.getSegments();
            if (segments != null && !segments.isEmpty()) {
                List<Promise<List<GeoPoint>>> promises = new ArrayList<>();
                for (RecordedActivitySegment segment : segments) {
                    promises.add(loadGeoPointsForSegment(userId, activity.getId(), segment.getId()));
                }

                Promise.all(promises)
                        .then(result -> {
                            if (result != null) {
                                for (int i = 0; i < result.size(); i++) {
                                    List<GeoPoint> geoPoints = result.get(i);
                                    // A null point list means the file was absent or empty. The
                                    // segment then keeps whatever points it already had instead of
                                    // being cleared.
                                    if (geoPoints != null) {
                                        // Results are matched to segments by position, so this
                                        // relies on Promise.all keeping request order.
                                        RecordedActivitySegment segment = segments.get(i);
                                        segment.setGeoPoints(geoPoints);
                                    }
                                }
                            }
                            promiseCallback.resolve(activity);

                        })
                        .error(error -> {
                            promiseCallback.reject(error);
                        });
            } else {
                promiseCallback.resolve(activity);
            }
        });
    }

    // save geopoints for a list of activities into files
    private Promise<Void> saveSegmentsGeoPointsForRecordedActivities(String userId, List<RecordedActivity> activities) {
        // The list must be non-null because it is iterated directly. Per-activity saves run
        // together and their results are discarded once all succeed.
        return new Promise<>(promiseCallback -> {
            List<Promise<Void>> promises = new ArrayList<>();
            for (RecordedActivity activity : activities) {
                promises.add(saveSegmentsGeoPointsForRecordedActivity(userId, activity));
            }

            Promise.all(promises)
                    .then(result -> {
                        promiseCallback.resolve(null);
                    })
                    .error(error -> promiseCallback.reject(error));
        });
    }

    // save geopoints for an activity into files
    private Promise<Void> saveSegmentsGeoPointsForRecordedActivity(String userId, RecordedActivity activity) {
        // Saves every segment's file in parallel and resolves with null. It does not return the
        // uploaded paths.
        return new Promise<>(promiseCallback -> {
            List<RecordedActivitySegment> segments = activity.getSegments();
            if (segments != null && !segments.isEmpty()) {
                List<Promise<String>> promises = new ArrayList<>();
                for (RecordedActivitySegment segment : segments) {
                    List<GeoPoint> geoPoints = segment.getGeoPoints();
                    // A segment without points is still written, as an empty JSON array. A later
                    // load then gives it an empty list rather than leaving it untouched.
                    if (geoPoints == null) {
                        geoPoints = new ArrayList<>();
                    }
                    promises.add(saveGeoPointsForSegment(userId, activity.getId(), segment.getId(), geoPoints));
                }

                Promise.all(promises)
                        .then(result -> {
                            promiseCallback.resolve(null);

                        })
                        .error(error -> promiseCallback.reject(error));
            } else {
                // delete the segments
                deleteSegmentsGeoPointsForRecordedActivity(userId, activity)
                        .then(result -> promiseCallback.resolve(null))
                        .error(error1 -> promiseCallback.reject(error1));
            }

        });
    }

    // delete geopoints for a list of activities from files
    private Promise<Void> deleteSegmentsGeoPointsForRecordedActivities(String userId, List<RecordedActivity> activities) {
        // The list must be non-null because it is iterated directly. The first failing delete
        // rejects the whole promise with its error.
        return new Promise<>(promiseCallback -> {
            List<Promise<Void>> promises = new ArrayList<>();
            for (RecordedActivity activity : activities) {
                promises.add(deleteSegmentsGeoPointsForRecordedActivity(userId, activity));
            }

            Promise.all(promises)
                    .then(result -> {
                        promiseCallback.resolve(null);
                    })
                    .error(error -> promiseCallback.reject(error));
        });
    }

    // delete geopoints for an activity from files
    private Promise<Void> deleteSegmentsGeoPointsForRecordedActivity(String userId, RecordedActivity activity) {
        // Builds one delete per listed segment id. An activity with no segments resolves
        // immediately with nothing deleted.
        return new Promise<>(promiseCallback -> {
            List<RecordedActivitySegment> segments = activity.getSegments();
            if (segments != null && !segments.isEmpty()) {
                List<Promise<Void>> promises = new ArrayList<>();
                for (RecordedActivitySegment segment : segments) {
                    promises.add(deleteGeoPointsForSegment(userId, activity.getId(), segment.getId()));
                }

                Promise.all(promises)
                        .then(result -> {
                            promiseCallback.resolve(null);

                        })
                        .error(error -> promiseCallback.reject(error));
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    // get geopoints for segment from files
    private Promise<List<GeoPoint>> loadGeoPointsForSegment(String userId, String activityId, String segmentId) {
        // Picks the storage path from the userId: non-null gives the user's own file, null gives
        // the shared copy under sharedRecordedActivities/{activityId}/{segmentId}.
        return new Promise<>(promiseCallback -> {
           downloadFile(userId != null ?
                            "users/" + userId + "/recordedActivities/" + activityId + "/" + segmentId :
                            "sharedRecordedActivities/" + activityId + "/" + segmentId,
                        new DownloadCallback() {
                            @Override
                            public void handleSuccess(byte[] downloadedFile) {
                                if (downloadedFile != null) {
                                    // The file is UTF-8 text holding a JSON array of geo points,
                                    // the same compact form that saveGeoPointsForSegment writes.
                                    String fileContent = new String(downloadedFile, Charset.forName("UTF-8"));
                                    JSONList geoPointList = jsonParser.parseArray(fileContent);
                                    // A new point converter is created on each download rather
                                    // than kept as a field.
                                    List<GeoPoint> geoPoints = (new V2GeoPointConverter()).convert(geoPointList);
                                    promiseCallback.resolve(geoPoints);
                                } else {
                                    promiseCallback.resolve(null);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                // A missing file resolves to null instead of failing, so an
                                // activity whose segment files were never written still loads.
                                // Every other error rejects.
                                if ("firebase_file_not_found".equals(error.getCode())) {
                                    promiseCallback.resolve(null);
                                } else {
                                    promiseCallback.reject(error);
                                }
                            }
                        });
        });
    }

    // save geopoint for segment onto file
    private Promise<String> saveGeoPointsForSegment(String userId, String activityId, String segmentId, List<GeoPoint> geoPoints) {
        // Resolves with the storage path reported by the upload, so callers can see where the file
        // went.
        return new Promise<String>(promiseCallback -> {
            // Any null argument rejects with the service's missing-info error before anything is
            // uploaded; an empty point list is still written.
            if (userId != null && activityId != null && segmentId != null && geoPoints != null) {
                JSONList geoPointList = (new V2GeoPointConverter()).convert(geoPoints);
                // The compact JSON string is what loadGeoPointsForSegment later decodes as UTF-8
                // and parses as an array.
                String fileContent = geoPointList.toCompactString();
                byte[] fileData = fileContent.getBytes(Charset.forName("UTF-8"));

                // Always writes under the user's path. Shared segment files are read by this
                // service but never written by it.
                String filePath = "users/" + userId + "/recordedActivities/" + activityId + "/" + segmentId;
                uploadFile(filePath, fileData, new FirebaseManager.UploadCallback() {
                    @Override
                    public void handleSuccess(String path) {
                        promiseCallback.resolve(path);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });

            } else {
                promiseCallback.reject(OndagoErrors.recordedActivityServiceUserMissingInfo());
            }
        });
    }

    // delete geopoint files
    private Promise<Void> deleteGeoPointsForSegment(String userId, String activityId, String segmentId) {
        return new Promise<>(promiseCallback -> {
            // Always targets the user's path, with no shared branch. Storage errors are passed
            // through unchanged.
            deleteFile(
                    "users/" + userId + "/recordedActivities/" + activityId + "/" + segmentId,
                    new WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
        });
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // end segments
}
