/*
 * Map data stream that keeps a list of map elements loaded by a subclass and republishes that list
 * whenever an element or the set changes. Loading runs initialize, then loadMapElements, then
 * processLoadedMapElements. That last step subscribes an observer to each element, adds it to the
 * optional OSM tile index and the zoom helper, sets the state back to IDLE and publishes a
 * snapshot through the change observable. Element field events then trigger further publications
 * or selection updates, and authentication events clear and reload everything. The element list is
 * guarded by lock and the observer map by its own monitor; requestInitialize performs the first
 * load and registers the authentication listener.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.map.helper.MinZoomMaxZoomHelper;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.util.OSMTileIndexer;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.platform.WeakOuter;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MapElementMapDataStream<TYPE extends MapElement> extends MapDataStream<TYPE> {

    /**
     * Pass this as zoomIndexMax to build no tile index, since the constructor only creates one for
     * values of zero or more.
     */
    public static final int NO_INDEX = -1;

    /**
     * Returns a copy taken under lock, so callers can iterate without holding it and later list
     * changes don't reach them.
     */
    public final List<TYPE> getAvailableMapElements() {
        synchronized (lock) {
            return new ArrayList<>(availableMapElements);
        }
    }

    @Override
    public List<Float> getZoomStops() {
        return zoomHelper.getAvailableZoomStops();
    }

    @Override
    public Observable<List<TYPE>> observeChanges() {
        return changeObservable;
    }

    @Override
    public Observable<List<TYPE>> observeSelectionChanges() {
        return selectionChangeObservable;
    }

    /**
     * The flag also makes updateSelection ignore selection events until resume.
     */
    @Override
    public void pauseObserveChanges() {
        observeChangesPaused = true;
        if (changeObservable != null) {
            changeObservable.pause();
        }
    }

    /**
     * With update true, a fresh snapshot is published right after resuming.
     */
    @Override
    public void resumeObserveChanges(boolean update) {
        observeChangesPaused = false;
        if (changeObservable != null) {
            changeObservable.resume();
        }
        if (update) {
            update();
        }
    }

    @Override
    public Promise<Void> refresh() {
        return update();
    }

    /**
     * Clears the stream while keeping the authentication listener, then loads again; if a load is
     * already running, the returned promise resolves without starting another.
     */
    @Override
    public Promise<Void> reload() {
        return internalRequestInitialize();
    }

    /**
     * Linear scan of a snapshot that returns the first element whose id matches; a null id or no
     * match gives null.
     */
    @Override
    public TYPE findElementById(String id) {
        if (id != null) {
            final List<TYPE> availables = getAvailableMapElements();
            for (TYPE availableMapElement : availables) {
                if (id.equals(availableMapElement.getId())) {
                    return availableMapElement;
                }
            }
        }
        return null;
    }

    @Override
    public List<TYPE> findElementsInBounds(Location topLeft, Location bottomRight) {
        final List<TYPE> elementsInBounds = new ArrayList<>();
        for (TYPE mapElement : getAvailableMapElements()) {
            Location mapElementTopLeft = mapElement.getTopLeftBounds();
            Location mapElementBottomRight = mapElement.getBottomRightBounds();
            // An element qualifies when it is visible and at least one of its two corner points
            // lies inside the given box.
            if ((GPSUtils.isWithinBounds(mapElementTopLeft, topLeft, bottomRight) || GPSUtils.isWithinBounds(mapElementBottomRight, topLeft, bottomRight)) && mapElement.isVisible()) {
                elementsInBounds.add(mapElement);
            }
        }
        return elementsInBounds;
    }

    /**
     * Per-element observers are removed through the current list before it is cleared, because
     * afterwards the snapshot would be empty. The second pass over the observer map reaches
     * elements that are no longer in the list but still have entries there.
     */
    @Override
    protected void internalUnload() {
        unsubscribeAllBinders();
        synchronized (observersByElement) {
            for (TYPE mapElement : getAvailableMapElements()) {
                Observer<ObjectData<?, ?>> observer = observersByElement.remove(mapElement);
                if (observer != null) {
                    mapElement.unsubscribe(observer);
                }
                mapElement.flushCache(false);
            }
        }
        synchronized (lock) {
            availableMapElements.clear();
        }
        selectedMapElements.clear();
        zoomHelper.clear();
        synchronized (observersByElement) {
            Set<MapElement> mapElements = observersByElement.keySet();
            for (MapElement mapElement : mapElements) {
                mapElement.unsubscribeAll();
                if (mapElement instanceof MapObjectMapElement) {
                    ((MapObjectMapElement) mapElement).getMapObject().unsubscribeAll();
                }
            }
            observersByElement.clear();
        }
        // Publishing null tells change and selection subscribers that the stream is now empty.
        changeObservable.flushAccumulatedData();
        changeObservable.next(null);
        selectionChangeObservable.flushAccumulatedData();
        selectionChangeObservable.next(null);
        if (indexer != null) {
            indexer.removeAll();
        }
        authenticationManager.removeAuthenticationListener(authenticationListener);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // Runs the shared clearing steps with keepListener false.
        partialInternalUnload(false);
    }

    @Override
    public boolean isIndexedByOSMTile() {
        return indexer != null;
    }

    /**
     * Precondition: isIndexedByOSMTile() is true, since indexer is dereferenced without a check.
     * Returns null when the indexer does; otherwise returns a new list holding only the non-null
     * visible entries for that tile.
     */
    @Override
    public List<TYPE> getElementsForOSMTile(int tileX, int tileY, int zoom) {
        List<TYPE> value = this.indexer.get(tileX, tileY, zoom);
        if (value != null) {
            List<TYPE> valueToReturn = new ArrayList<>();
            for (TYPE item : value) {
                // keep only visible elements
                if ((item != null) && item.isVisible()) {
                    valueToReturn.add(item);
                }
            }
            return valueToReturn;
        }
        return null;
    }

    /**
     * Returns the input elements that are also visible in the given tile, in input order. A null
     * or empty input, or a tile with no visible entries, gives an empty list, never null.
     * Membership uses equals through contains.
     */
    @Override
    public List<TYPE> filterElementsForOSMTile(List<TYPE> elements, int tileX, int tileY, int zoom) {
        List<TYPE> elementsToReturn = new ArrayList<>();
        if (elements != null && elements.size() > 0) {
            List<TYPE> inItems = getElementsForOSMTile(tileX, tileY, zoom);
            if (inItems != null && inItems.size() > 0) {
                for (TYPE element : elements) {
                    if (inItems.contains(element)) {
                        elementsToReturn.add(element);
                    }
                }
            }
        }
        return elementsToReturn;
    }

    /**
     * A signed-in, non-anonymous user gets a direct initialize; otherwise the stream is cleared
     * first. The listener is registered afterwards, so later sign-in, sign-out and account
     * deletion events reload the stream.
     */
    protected void requestInitialize() {
        if (authenticationManager.getAuthenticatedUser() != null && !authenticationManager.getAuthenticatedUser().isAnonymous()) {
            if (authenticationManager.getAuthenticatedUser() != null) {
                initialize();
            }
        } else {
            internalRequestInitialize();
        }
        authenticationManager.addAuthenticationListener(authenticationListener);
    }

    /**
     * Clearing with keepListener true lets reloads started by the listener itself keep the stream
     * subscribed to authentication events.
     */
    private Promise<Void> internalRequestInitialize() {
        partialInternalUnload(true);
        return initialize();
    }

    /**
     * Nulls are skipped; each element is appended, subscribed and indexed under lock, then one
     * snapshot is published for the whole batch.
     */
    protected void addMapElements(List<TYPE> mapElements) {
        if (mapElements != null) {
            synchronized (lock) {
                for (TYPE mapElement : mapElements) {
                    if (mapElement != null) {
                        availableMapElements.add(mapElement);
                        prepareMapElement(mapElement);
                    }
                }
            }
        }
        update();
    }

    /**
     * Each non-null element loses its first equal entry in the list, then one snapshot is
     * published for the batch.
     */
    protected void removeMapElements(List<TYPE> mapElements) {
        if (mapElements != null) {
            synchronized (lock) {
                for (TYPE mapElement : mapElements) {
                    if (mapElement != null) {
                        availableMapElements.remove(mapElement);
                    }
                }
            }
        }
        update();
    }

    /**
     * If the state is already LOADING, the promise resolves at once and no second load starts.
     * Otherwise the state goes to LOADING and the promise resolves only when the subclass calls
     * back. Until then the state stays LOADING, which also makes the refresh timer skip its ticks.
     */
    protected Promise<Void> initialize() {
        return new Promise<>(promiseCallback -> {
            if (!ObjectUtils.areValuesEqual(State.LOADING, getState().getState())) {
                setState(State.LOADING, null);
                unsubscribeAllBinders();

                loadMapElements(mapElements -> {
                    processLoadedMapElements(mapElements);
                    promiseCallback.resolve(null);
                });
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    /**
     * Rebuilds the stream from a fresh load. The index is emptied, each non-null element has its
     * cache flushed and is subscribed and indexed again, and the list is then swapped under lock.
     * A null list leaves the stream empty. Setting IDLE publishes a state change because
     * initialize set LOADING.
     */
    private void processLoadedMapElements(List<TYPE> mapElements) {
        unsubscribeAllBinders();
        List<TYPE> elementsToSet = new ArrayList<>();
        if (indexer != null) {
            indexer.removeAll();
        }
        if (mapElements != null) {
            // Iterates over a copy so changes to the caller's list during the loop cannot affect
            // it.
            List<TYPE> mapElementsCopy = new ArrayList<>(mapElements);
            for (TYPE mapElement : mapElementsCopy) {
                if (mapElement != null) {
                    mapElement.flushCache(false);
                    prepareMapElement(mapElement);
                    elementsToSet.add(mapElement);
                }
            }
        }
        synchronized (lock) {
            availableMapElements.clear();
            availableMapElements.addAll(elementsToSet);
        }
        zoomHelper.setAvailableObjects(availableMapElements);
        setState(State.IDLE, null);
        update();
    }

    /**
     * Records the observer in observersByElement so unload can unsubscribe it; field names not
     * handled below are ignored.
     */
    private void prepareMapElement(TYPE element) {
        // this will propagate changes in the element into the current map stream
        BaseObserver<ObjectData<?, ?>> observer = new BaseObserver<ObjectData<?, ?>>() {
            public void next(ObjectData<?, ?> value) {
                if ("visible".equals(value.getFieldName())) {
                    update();
                    // A selected element that turns invisible is dropped from the selection.
                    if (element.isSelected() && Boolean.FALSE.equals(value.getNewValue())) {
                        updateSelection(element);
                    }
                } else if ("selected".equals(value.getFieldName())) {
                    updateSelection(element);
                } else if ("statusVisible".equals(value.getFieldName())) {
                    update();
                } else if ("location".equals(value.getFieldName())) {
                    update();
                } else if ("draggable".equals(value.getFieldName())) {
                    update();
                } else if ("changed".equals(value.getFieldName())) {
                    update();
                } else if ("deleted".equals(value.getFieldName())) {
                    // The list entry goes here and the index is rebuilt without it. The observer
                    // stays until the next unload or load.
                    synchronized (lock) {
                        availableMapElements.remove(element);
                        if (indexer != null) {
                            indexer.removeAll();
                            for (TYPE remaining : availableMapElements) {
                                indexer.add(remaining);
                            }
                        }
                    }
                    update();
                }
            }
        };
        element.subscribe(observer);
        synchronized (observersByElement) {
            observersByElement.put(element, observer);
        }

        if (indexer != null) {
            indexer.add(element);
        }
    }

    /**
     * Discards any data the change observable has accumulated, then publishes a fresh snapshot and
     * resolves.
     */
    private Promise<Void> update() {
        return new Promise<>(callback -> {
            changeObservable.flushAccumulatedData();
            changeObservable.next(getAvailableMapElements());
            callback.resolve(null);
        });
    }

    /**
     * Ignored entirely while change observation is paused, so selection events during a pause are
     * lost rather than queued. A visible, selected element not yet present is added, and an
     * invisible or unselected one is removed. A visible, selected one already present returns
     * without publishing.
     */
    private void updateSelection(TYPE mapElement) {
        if (!observeChangesPaused) {
            if (mapElement.isVisible() && mapElement.isSelected() && !selectedMapElements.contains(mapElement)) {
                selectedMapElements.add(mapElement);
            } else if (!mapElement.isVisible() || !mapElement.isSelected()) {
                selectedMapElements.remove(mapElement);
            } else {
                return;
            }
            // Publishes the selection list itself, not a copy.
            selectionChangeObservable.next(selectedMapElements);
        }
    }

    /**
     * Subclasses fetch their elements and must call the callback for initialize's promise to
     * resolve and for the state to leave LOADING.
     */
    protected abstract void loadMapElements(LoadMapElementCallback<TYPE> callback);

    /**
     * Only elements still in the list are reached; observer map entries for any others remain.
     */
    private void unsubscribeAllBinders() {
        synchronized (observersByElement) {
            for (TYPE mapElement : getAvailableMapElements()) {
                Observer<ObjectData<?, ?>> observer = observersByElement.remove(mapElement);
                if (observer != null) {
                    mapElement.unsubscribe(observer);
                }
            }
        }
    }

    /**
     * Shared clearing step used by reload and unload. It unsubscribes observers, empties the list,
     * selection, zoom helper and index, publishes null on both observables and cancels the update
     * timer. With keepListener false it also removes the authentication listener.
     */
    private void partialInternalUnload(Boolean keepListener) {
        synchronized (observersByElement) {
            for (TYPE mapElement : getAvailableMapElements()) {
                Observer<ObjectData<?, ?>> observer = observersByElement.remove(mapElement);
                if (observer != null) {
                    mapElement.unsubscribe(observer);
                }
            }
        }
        synchronized (lock) {
            availableMapElements.clear();
        }
        selectedMapElements.clear();
        zoomHelper.clear();

        synchronized (observersByElement) {
            // Iterates a copy of the key set, then clears the map afterwards.
            for (MapElement mapElement : new ArrayList<>(observersByElement.keySet())) {
                mapElement.unsubscribeAll();
                if (mapElement instanceof MapObjectMapElement) {
                    ((MapObjectMapElement) mapElement).getMapObject().unsubscribeAll();
                }
            }

            observersByElement.clear();
        }
        changeObservable.flushAccumulatedData();
        changeObservable.next(null);
        selectionChangeObservable.flushAccumulatedData();
        selectionChangeObservable.next(null);
        if (indexer != null) {
            indexer.removeAll();
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if (!keepListener) {
            authenticationManager.removeAuthenticationListener(authenticationListener);
        }
    }

    /**
     * Holds the stream only through WeakOuter; every authentication event triggers a full clear
     * and reload.
     */
    private AuthenticationListenerImpl<TYPE> authenticationListener = new AuthenticationListenerImpl<>(this);
    private final AuthenticationManager authenticationManager;
    private final MinZoomMaxZoomHelper<TYPE> zoomHelper = new MinZoomMaxZoomHelper<>();
    private final Observable<List<TYPE>> changeObservable;
    private final Observable<List<TYPE>> selectionChangeObservable;
    /**
     * Guarded by its own monitor and keyed by element, so it relies on the elements' equals and
     * hashCode.
     */
    private final Map<MapElement, Observer<ObjectData<?, ?>>> observersByElement;
    /**
     * Stays null when zoomIndexMax is negative, which leaves the tile lookups without an index.
     */
    private OSMTileIndexer<TYPE> indexer;
    /**
     * Guards availableMapElements; selectedMapElements is not covered by it.
     */
    private final Object lock;
    private final List<TYPE> availableMapElements;
    private final List<TYPE> selectedMapElements;
    private boolean observeChangesPaused;
    private long lastUpdateTimestamp;
    private Timer updateTimer;
    private TimerTask updateTimerTask;
    private boolean updateTimerTaskScheduled;
    private boolean mustUpdate;

    /**
     * super runs first and starts the refresh timer before these fields are set. A zoomIndexMax of
     * 16 builds an indexer up to zoom 16, while NO_INDEX builds none. The change observable is
     * created with true, the selection one with false.
     */
    public MapElementMapDataStream(String id, int zoomIndexMax, AuthenticationManager authenticationManager, Integer refreshInterval, AsyncManager asyncManager) {
        super(id, refreshInterval, asyncManager);
        lock = new Object();
        availableMapElements = new ArrayList<>();
        selectedMapElements = new ArrayList<>();
        observeChangesPaused = false;
        updateTimer = null;
        updateTimerTask = null;
        updateTimerTaskScheduled = false;
        mustUpdate = false;
        this.authenticationManager = authenticationManager;
        changeObservable = Observable.defaultObservable(true);
        selectionChangeObservable = Observable.defaultObservable(false);
        observersByElement = new HashMap<>();
        if (zoomIndexMax >= 0) {
            indexer = new OSMTileIndexer<>(zoomIndexMax);
        }
    }

    /**
     * Sign-in, sign-out and account deletion each clear the stream while keeping this listener,
     * then load again.
     */
    private static class AuthenticationListenerImpl<TYPE extends MapElement> implements AuthenticationManager.AuthenticationListener {

        private final WeakOuter<MapElementMapDataStream<TYPE>> weakOuter;

        public AuthenticationListenerImpl(MapElementMapDataStream<TYPE> outer) {
            weakOuter = new WeakOuter<>(outer);
        }

        public void handleUserSignedOut(AuthenticatedUser oldUser) {
            weakOuter.getOuter().internalRequestInitialize();
        }

        public void handleUserDeletedAccount() {
            weakOuter.getOuter().internalRequestInitialize();
        }

        public void handleUserSignedIn(AuthenticatedUser oldUser) {
            weakOuter.getOuter().internalRequestInitialize();
        }
    }

    /**
     * Called by the subclass with the loaded elements; null entries are skipped, and a null list
     * yields an empty stream.
     */
    public interface LoadMapElementCallback<TYPE> {

        void handleMapElementsLoaded(List<TYPE> mapElements);
    }
}
