/*
 * Keeps a lock-guarded list of map elements, one per recorded activity, turns the visible ones
 * into point groups for the base stream to draw, and exposes all of them as searchable children
 * under a single group object. Activities come in from the service on sign-in, reload or sync, or
 * one at a time through add or a shared-link load. They leave through remove, sync, unload or
 * sign-out. Each element is observed, so a change to its "visible" field rebuilds the drawn
 * groups. Each list change is followed by updateSearchableObjects and updateMapElements, and both
 * read a copy of the list taken under the lock.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.RecordedActivitiesSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapElementSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.RecordedActivityMapElement;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.model.activity.SharedRecordedActivity;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordedActivityMapDataStream extends BaseRecordedActivityMapDataStream implements SearchableObjectDataStream {

    /**
     * Created on the first updateSearchableObjects call and kept from then on; later calls only
     * replace its children, including after an unload.
     */
    private RecordedActivitiesSearchableObject recordedActivitiesSearchableObject;
    /**
     * One observer instance is shared by every element, so the same reference must be passed to
     * unsubscribe. Only changes to the "visible" field cause a redraw; other field changes are
     * ignored.
     */
    private BaseObserver<ObjectData<?, ?>> recordedActivityMapElementObserver = new BaseObserver<ObjectData<?, ?>>() {
        @Override
        public void next(ObjectData<?, ?> objectData) {
            if ("visible".equals(objectData.getFieldName())) {
                updateMapElements();
            }
        }
    };
    /**
     * Guarded by lock, and replaced wholesale by internalUnload and
     * replaceAllRecordedActivitiesMapElements, so readers outside the lock should use the copy
     * from getRecordedActivitiesMapElements.
     */
    private List<RecordedActivityMapElement> recordedActivitiesMapElements = new ArrayList<>();
    /**
     * Receives the single-item list that holds the group object; observers then see element
     * changes through that object's children.
     */
    private final Observable<List<SearchableObject>> searchableObjectsObservable = Observable.defaultObservable(true);
    /**
     * Guards both changes to the element list and reassignment of the list field.
     */
    private final Object lock = new Object();

    private final GeoJSONFeatureFactory featureFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final RecordedActivityService recordedActivityService;
    private final AuthenticationManager authenticationManager;
    private final ResourceManager resourceManager;
    private final ProjectionProxy projectionProxy;
    private final String mapBundleId;
    private final String mapId;
    private final Integer evoualaApplicationId;
    private GenericBitmap recordedActivityGroupBitmap;

    public RecordedActivityMapDataStream(String sourceId,
                                         GeoJSONFeatureFactory featureFactory,
                                         GenericBitmapFactory bitmapFactory,
                                         GenericBitmapRepository bitmapRepository,
                                         ResourceManager resourceManager,
                                         RecordedActivityService recordedActivityService,
                                         AuthenticationManager authenticationManager,
                                         String mapBundleId,
                                         String mapId,
                                         Integer evoualaApplicationId,
                                         GenericBitmap recordedActivityGroupBitmap,
                                         final ProjectionProxy projectionProxy,
                                         Integer glLineWidth,
                                         AsyncManager asyncManager) {
        super(sourceId, true, bitmapFactory, bitmapRepository, featureFactory, projectionProxy, glLineWidth, asyncManager);
        this.featureFactory = featureFactory;
        this.bitmapRepository = bitmapRepository;
        this.recordedActivityService = recordedActivityService;
        this.authenticationManager = authenticationManager;
        this.resourceManager = resourceManager;
        this.projectionProxy = projectionProxy;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.evoualaApplicationId = evoualaApplicationId;
        this.recordedActivityGroupBitmap = recordedActivityGroupBitmap;

        // Ties the stream's content to the session: sign-out and account deletion clear it, and
        // sign-in fetches the user's activities.
        authenticationManager.addAuthenticationListener(new AuthenticationManager.AuthenticationListener() {
            @Override
            public void handleUserSignedOut(final AuthenticatedUser user) {
                unload();
            }

            @Override
            public void handleUserDeletedAccount() {
                unload();
            }

            @Override
            public void handleUserSignedIn(AuthenticatedUser user) {
                loadRecordedActivities();
            }
        });
    }

    /**
     * Returns a snapshot so callers can iterate without holding the lock; adding to or removing
     * from the returned list does not change the stream.
     */
    public List<RecordedActivityMapElement> getRecordedActivitiesMapElements() {
        synchronized (lock) {
            return new ArrayList<>(recordedActivitiesMapElements);
        }
    }

    /**
     * Deduplicates by id. If an element with the same id exists, it is returned as is, with no
     * change to visibility and no redraw. Otherwise a new element is stored, made visible,
     * subscribed, and both the search tree and the map are refreshed. The result is null only when
     * the activity is null.
     */
    public RecordedActivityMapElement addRecordedActivity(RecordedActivity recordedActivity) {
        RecordedActivityMapElement recordedActivityMapElement = null;
        if (recordedActivity != null) {
            for (RecordedActivityMapElement existingElement : getRecordedActivitiesMapElements()) {
                if (ObjectUtils.areValuesEqual(existingElement.getId(), recordedActivity.getId())) {
                    recordedActivityMapElement = existingElement;
                    break;
                }
            }
            if (recordedActivityMapElement == null) {
                recordedActivityMapElement = new RecordedActivityMapElement(
                    recordedActivity,
                    featureFactory,
                    bitmapRepository,
                    resourceManager.getString(RecordedActivityMapDataStreamResources.UNNAMED_ACTIVITY),
                    recordedActivityGroupBitmap,
                    projectionProxy
                );
                synchronized (lock) {
                    recordedActivitiesMapElements.add(recordedActivityMapElement);
                }
                // Visibility is set before the observer is attached, and the redraw is done
                // explicitly two lines below.
                recordedActivityMapElement.setVisible(true);
                recordedActivityMapElement.subscribe(recordedActivityMapElementObserver);
                updateSearchableObjects();
                updateMapElements();
            }
        }
        return recordedActivityMapElement;
    }

    /**
     * Finds the element by id and detaches the observer before dropping it, so later visibility
     * changes on the removed element no longer trigger redraws. A null activity or an unknown id
     * does nothing.
     */
    public void removeRecordedActivity(RecordedActivity recordedActivity) {
        if (recordedActivity != null) {
            RecordedActivityMapElement mapElement = null;
            for (RecordedActivityMapElement existingElement : getRecordedActivitiesMapElements()) {
                if (ObjectUtils.areValuesEqual(existingElement.getId(), recordedActivity.getId())) {
                    mapElement = existingElement;
                    break;
                }
            }
            if (mapElement != null) {
                mapElement.unsubscribe(recordedActivityMapElementObserver);
                synchronized (lock) {
                    recordedActivitiesMapElements.remove(mapElement);
                }
                updateSearchableObjects();
                updateMapElements();
            }
        }
    }

    /**
     * A null shareUID does nothing and never calls the callback. On success, a non-null activity
     * is added, or the existing element with its id is reused, and the requested visibility is
     * applied before a redraw. The callback gets the result even when it is null. Failures are
     * only forwarded.
     */
    public void loadSharedRecordedActivity(final String shareUID, final boolean visible, final BaseOndagoAPIService.ReadCallback<SharedRecordedActivity> callback) {
        if (shareUID != null) {
            recordedActivityService.loadSharedRecordedActivity(
                null,
                shareUID,
                new BaseOndagoAPIService.ReadCallback<SharedRecordedActivity>() {
                    @Override
                    public void handleSuccess(SharedRecordedActivity sharedRecordedActivity) {
                        if (sharedRecordedActivity != null) {
                            RecordedActivityMapElement mapElement = addRecordedActivity(sharedRecordedActivity);
                            mapElement.setVisible(visible);
                            mapElement.subscribe(recordedActivityMapElementObserver);
                            updateMapElements();
                        }
                        if (callback != null) {
                            callback.handleSuccess(sharedRecordedActivity);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        if (callback != null) {
                            callback.handleFailure(ondagoError);
                        }
                    }
                }
            );
        }
    }

    /**
     * Detaches the observer from the current elements before the list is replaced, so the old
     * elements stop triggering redraws. It also drops every subscriber of the searchable
     * observable, then refreshes the group object so it has no children.
     */
    @Override
    protected void internalUnload() {
        super.internalUnload();
        unregisterObserversFromRecordedActivityShapeMapElements();
        searchableObjectsObservable.unsubscribeAll();
        synchronized (lock) {
            recordedActivitiesMapElements = new ArrayList<>();
        }
        updateSearchableObjects();
    }

    /**
     * The returned promise settles when the fetch does, or at once when no signed-in,
     * non-anonymous user exists; in that case the stream stays empty.
     */
    @Override
    public Promise<Void> reload() {
        this.unload();
        return loadRecordedActivities();
    }

    /**
     * Matches by prefix: the first element, in list order, whose id starts elementId wins. For
     * example, an element with id "a1" is found for both "a1" and "a1/2". If one element's id is a
     * prefix of another's, the element listed earlier is returned.
     */
    @Override
    public MapElement findElementById(String elementId) {
        MapElement result = null;
        if (elementId != null) {
            List<RecordedActivityMapElement> allElements = getRecordedActivitiesMapElements();
            for (RecordedActivityMapElement e : allElements) {
                if (e.getId() != null && (elementId.startsWith(e.getId()))) {
                    result = e;
                    break;
                }
            }
        }
        return result;
    }

    // Public Utils

    public void syncDataWithOnlineDatabase(final BaseOndagoAPIService.ReadCallback<List<RecordedActivityMapElement>> callback) {
        // Unlike loadRecordedActivities, this merges instead of rebuilding, so matched elements
        // keep their state. Without a signed-in, non-anonymous user, the callback fails with the
        // user-missing error and the state is left alone. A null server list unloads everything
        // and skips the callback. A non-null list passes the removed elements to the callback.
        // Both service outcomes end in IDLE.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
            setState(State.LOADING, null);
            recordedActivityService.loadRecordedActivities(
                authenticatedUser.getUID(),
                mapBundleId,
                mapId,
                evoualaApplicationId,
                new BaseOndagoAPIService.ReadCallback<List<RecordedActivity>>() {
                    @Override
                    public void handleSuccess(List<RecordedActivity> recordedActivities) {
                        if (recordedActivities == null) {
                            unload();
                        } else {
                            List<RecordedActivityMapElement> unmatchedMapElements = updateRecordedActivitiesMapElements(recordedActivities);
                            if (callback != null) {
                                callback.handleSuccess(unmatchedMapElements);
                            }
                        }
                        setState(State.IDLE, null);
                    }
                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        if (callback != null) {
                            callback.handleFailure(ondagoError);
                        }
                        setState(State.IDLE, null);
                    }
                }
            );
        } else if (callback != null) {
            callback.handleFailure(OndagoErrors.recordedActivityServiceUserMissingOrAnonymous());
        }
    }

    // Private Utils

    // Returns the elements that no longer match any activity from the server.
    private List<RecordedActivityMapElement> updateRecordedActivitiesMapElements(List<RecordedActivity> recordedActivitiesFromServer) {
        // A working copy from which matched activities are removed; whatever is left after the
        // loop is new and gets a new element. Each server activity can match at most one element.
        List<RecordedActivity> remainingRecordedActivitiesToProcess = new ArrayList<>(recordedActivitiesFromServer);
        List<RecordedActivityMapElement> unmatchedMapElements = new ArrayList<>();

        synchronized (lock) {
            int index = 0;
            int arrayLength = recordedActivitiesMapElements.size();
            // An index-based loop, because elements are removed while it runs. After a removal,
            // the index stays and the length shrinks, so the element that shifted into this slot
            // is checked next. For example, with [A,B,C] and a server list of A and C: A matches
            // and the index becomes 1; B is removed, leaving [A,C] with length 2 and the index
            // still 1; C matches, the index becomes 2, and the loop ends.
            while (index < arrayLength) {
                boolean isMatchFound = false;
                RecordedActivityMapElement element = recordedActivitiesMapElements.get(index);
                for (int i = 0; i < remainingRecordedActivitiesToProcess.size(); i++) {
                    RecordedActivity recordedActivity = remainingRecordedActivitiesToProcess.get(i);
                    // Matches by RecordedActivity.equals, not by the id comparison that add and
                    // remove use.
                    if (element.getRecordedActivity().equals(recordedActivity)) {
                        remainingRecordedActivitiesToProcess.remove(i);
                        isMatchFound = true;
                        break;
                    }
                }
                if (isMatchFound) {
                    index++;
                } else {
                    // A dropped element is hidden before its observer is detached, then handed
                    // back to the caller in the result.
                    element.setVisible(false);
                    element.unsubscribe(recordedActivityMapElementObserver);
                    recordedActivitiesMapElements.remove(element);
                    unmatchedMapElements.add(element);
                    arrayLength--;
                }
            }
            // Elements for new activities are subscribed, but their visibility is left at whatever
            // a new element starts with.
            for (RecordedActivity recordedActivity : remainingRecordedActivitiesToProcess) {
                RecordedActivityMapElement mapElement = new RecordedActivityMapElement(
                    recordedActivity,
                    featureFactory,
                    bitmapRepository,
                    resourceManager.getString(RecordedActivityMapDataStreamResources.UNNAMED_ACTIVITY),
                    recordedActivityGroupBitmap,
                    projectionProxy
                );
                recordedActivitiesMapElements.add(mapElement);
                mapElement.subscribe(recordedActivityMapElementObserver);
            }
        }

        // Redraws only when something was added or removed; a sync in which every element matched
        // changes nothing on screen.
        if (remainingRecordedActivitiesToProcess.size() > 0 || unmatchedMapElements.size() > 0) {
            updateSearchableObjects();
            updateMapElements();
        }

        return unmatchedMapElements;
    }

    /**
     * On success, the list is rebuilt from the server result, observers are attached, and the
     * search tree and map are refreshed before resolving. On failure, the list is left as it was
     * (replaceAll ignores null), views are refreshed, and the promise is rejected. Without a
     * usable user, it resolves at once and only the search tree is refreshed.
     */
    private Promise<Void> loadRecordedActivities() {
        return new Promise<>(promiseCallback -> {
            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
                setState(State.LOADING, null);
                recordedActivityService.loadRecordedActivities(
                        authenticatedUser.getUID(),
                        mapBundleId,
                        mapId,
                        evoualaApplicationId,
                        new BaseOndagoAPIService.ReadCallback<List<RecordedActivity>>() {
                            @Override
                            public void handleSuccess(List<RecordedActivity> recordedActivities) {
                                replaceAllRecordedActivitiesMapElements(recordedActivities);
                                // Must follow the replacement, because the freshly built elements
                                // have no observer yet.
                                registerObserversToRecordedActivityShapeMapElements();
                                updateSearchableObjects();
                                updateMapElements();
                                setState(State.IDLE, null);
                                promiseCallback.resolve(null);
                            }

                            @Override
                            public void handleFailure(OndagoError ondagoError) {
                                // Passing null keeps the current elements unchanged; this call
                                // then has no effect on the list.
                                replaceAllRecordedActivitiesMapElements(null);
                                updateSearchableObjects();
                                updateMapElements();
                                setState(State.IDLE, null);
                                promiseCallback.reject(ondagoError);
                            }
                        });
            } else {
                setState(State.IDLE, null);
                updateSearchableObjects();
                promiseCallback.resolve(null);
            }
        });
    }

    /**
     * A null argument leaves the list untouched. Otherwise a new list is built whose elements
     * carry no observer, so the caller must subscribe them. The previous elements are not
     * unsubscribed here.
     */
    private void replaceAllRecordedActivitiesMapElements(List<RecordedActivity> recordedActivities) {
        if (recordedActivities != null) {
            synchronized (lock) {
                recordedActivitiesMapElements = new ArrayList<>();
                for (RecordedActivity recordedActivity : recordedActivities) {
                    RecordedActivityMapElement recordedActivityMapElement = new RecordedActivityMapElement(
                            recordedActivity,
                            featureFactory,
                            bitmapRepository,
                            resourceManager.getString(RecordedActivityMapDataStreamResources.UNNAMED_ACTIVITY),
                            recordedActivityGroupBitmap,
                            projectionProxy
                    );
                    recordedActivitiesMapElements.add(recordedActivityMapElement);
                }
            }
        }
    }

    private void registerObserversToRecordedActivityShapeMapElements() {
        for (RecordedActivityMapElement recordedActivityMapElement : getRecordedActivitiesMapElements()) {
            recordedActivityMapElement.subscribe(recordedActivityMapElementObserver);
        }
    }

    private void unregisterObserversFromRecordedActivityShapeMapElements() {
        for (RecordedActivityMapElement recordedActivityMapElement : getRecordedActivitiesMapElements()) {
            recordedActivityMapElement.unsubscribe(recordedActivityMapElementObserver);
        }
    }

    /**
     * Builds one group per element, whether visible or not. A hidden element still gets a group,
     * but with no point lists, so it is passed as empty instead of being left out. Segments with
     * null or empty points are skipped. For example, a visible element whose segments hold 3, 0
     * and 5 points yields a group with two lists.
     */
    private void updateMapElements() {
        List<GeoPointsGroup> groups = new ArrayList<>();
        for (RecordedActivityMapElement mapElement : getRecordedActivitiesMapElements()) {
            List<List<GeoPoint>> accumulatedGeoPoints = new ArrayList<>();
            if (mapElement.isVisible()) {
                RecordedActivity recordedActivity = mapElement.getRecordedActivity();
                if (recordedActivity != null && recordedActivity.getSegments() != null) {
                    for (RecordedActivitySegment recordedActivitySegment : recordedActivity.getSegments()) {
                        List<GeoPoint> geoPoints = recordedActivitySegment.getGeoPoints();
                        if (geoPoints != null && geoPoints.size() > 0) {
                            accumulatedGeoPoints.add(geoPoints);
                        }
                    }
                }
            }
            groups.add(new GeoPointsGroup(mapElement.getId(), accumulatedGeoPoints, mapElement));
        }
        updateMapElements(groups, false, true);
    }

    /**
     * The group object is published once, when it is first created; afterwards only its children
     * change. Each call rebuilds the children from a fresh snapshot, with one wrapper per element,
     * or an empty list when there are no elements.
     */
    private void updateSearchableObjects() {
        searchableObjectsObservable.flushAccumulatedData();
        if (recordedActivitiesSearchableObject == null) {
            recordedActivitiesSearchableObject = new RecordedActivitiesSearchableObject(recordedActivityGroupBitmap, resourceManager);
            searchableObjectsObservable.next(ArrayUtils.newList(new SearchableObject[]{recordedActivitiesSearchableObject}));
        }
        List<RecordedActivityMapElement> mapElements = getRecordedActivitiesMapElements();
        if (mapElements.size() > 0) {
            List<SearchableObject> searchableObjects = new ArrayList<>();
            for (RecordedActivityMapElement mapElement : mapElements) {
                searchableObjects.add(new MapElementSearchableObject(mapElement));
            }
            recordedActivitiesSearchableObject.setChildren(searchableObjects);
        } else {
            recordedActivitiesSearchableObject.setChildren(new ArrayList<>());
        }
    }

    // SearchableObjectDataStream

    @Override
    public Observable<List<SearchableObject>> observeSearchableObjects() {
        // Always returns the same instance; internalUnload removes all its subscribers, so
        // observers must subscribe again after an unload or reload.
        return searchableObjectsObservable;
    }

}
