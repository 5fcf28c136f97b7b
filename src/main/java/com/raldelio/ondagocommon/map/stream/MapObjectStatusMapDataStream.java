/*
 * Loads map object statuses for one publisher, bundle and map, attaches each status to its
 * template, and publishes the result on the change observable. Each load first fetches the
 * templates, using an empty list if that fails, then asks the status service for statuses. It
 * passes along the statuses and timestamp kept from the previous success, then updates the state,
 * the cache flag and the last update, notifies the callback, and may start a refresh timer.
 * refresh probes network quality first, reload always forces an online load, and a change in
 * feature availability starts a load that is not forced. internalUnload clears the kept data and
 * detaches the listener, the observers and the timer.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class MapObjectStatusMapDataStream extends MapDataStream<MapObjectStatus> {

    /**
     * Both are passed back to the service on every load and reset in internalUnload; the timestamp
     * is the local clock time of the last success, not the service's lastUpdated.
     */
    private List<MapObjectStatus> loadedStatuses = null;
    private long loadedStatusTimestamp = 0;
    /**
     * Set from each successful load; a failed status load resets fromLocalCache to false but keeps
     * the previous lastUpdate.
     */
    private boolean fromLocalCache;
    private long lastUpdate;

    private final MapObjectStatusService mapObjectStatusService;
    private List<MapObjectStatusTemplate> mapObjectStatusTemplates;
    private final String publisherId;
    private final String mapBundleId;
    private final Map map;
    private final EvoualaStatus evoualaStatus;
    /**
     * Callback used for loads triggered by feature availability changes; loadStatus checks it for
     * null before each use.
     */
    private final MapObjectStatusLoadedCallback statusLoadedCallack;
    private final NetworkManager networkManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;

    /**
     * Any change in feature availability reloads the statuses, without forcing an online load.
     */
    private FeatureAvailabilityManager.FeaturesAvailabilityListener featuresAvailabilityListener = new FeatureAvailabilityManager.FeaturesAvailabilityListener() {
        @Override
        public void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {
            MapObjectStatusMapDataStream.this.loadStatus(false, MapObjectStatusMapDataStream.this.statusLoadedCallack);
        }
    };

    public MapObjectStatusMapDataStream(String name,
                                        MapObjectStatusService mapObjectStatusService,
                                        FeatureAvailabilityManager featureAvailabilityManager,
                                        NetworkManager networkManager,
                                        String publisherId,
                                        String mapBundleId,
                                        Map map,
                                        EvoualaStatus evoualaStatus,
                                        MapObjectStatusLoadedCallback statusLoadedCallack,
                                        Integer refreshInterval, AsyncManager asyncManager) {

        super(name, refreshInterval, asyncManager);
        this.mapObjectStatusService = mapObjectStatusService;
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.map = map;
        this.evoualaStatus = evoualaStatus;
        this.statusLoadedCallack = statusLoadedCallack;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.networkManager = networkManager;

        // Registered here and removed only in internalUnload, so an instance that is never
        // unloaded stays registered.
        this.featureAvailabilityManager.addListener(this.featuresAvailabilityListener, null);
    }

    @Override
    public List<MapObjectStatus> findElementsInBounds(Location southwestLocation, Location northEastLocation) {
        // No spatial query is supported; this returns an empty list, while the tile methods below
        // return null.
        return new ArrayList<>();
    }

    private final Observable<List<MapObjectStatus>> changeObservable = Observable.defaultObservable(true);

    @Override
    public Observable<List<MapObjectStatus>> observeChanges() {
        return this.changeObservable;
    }

    @Override
    protected void internalUnload() {
        this.loadedStatuses = null;
        this.loadedStatusTimestamp = 0;
        // Removing the listener stops reloads triggered by feature changes after the stream is
        // unloaded.
        this.featureAvailabilityManager.removeListener(this.featuresAvailabilityListener);

        if (this.changeObservable != null) {
            this.changeObservable.unsubscribeAll();
        }
        stopRefreshTimer();
    }

    @Override
    public void flushCache(boolean clearFromMemory) {
        //NOP
    }

    @Override
    public List<MapObjectStatus> getElementsForOSMTile(int x, int y, int zoom) {
        return null;
    }

    @Override
    public MapObjectStatus findSuggestion(String query) {
        return null;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public boolean isIndexedByOSMTile() {
        return false;
    }

    @Override
    public List<Float> getZoomStops() {
        return null;
    }

    @Override
    public Observable<List<MapObjectStatus>> observeSelectionChanges() {
        return null;
    }

    @Override
    public void setBounds(Location southwest, Location northEast) {

    }

    @Override
    public void pauseObserveChanges() {

    }

    @Override
    public void resumeObserveChanges(boolean flushQueueWhenAvailable) {

    }

    @Override
    public MapObjectStatus findElementById(String id) {
        return null;
    }

    private final Observable<MapDataStreamState> stateObservable = Observable.defaultObservable(true);

    @Override
    public Observable<MapDataStreamState> observeState() {
        return this.stateObservable;
    }

    @Override
    public List<MapObjectStatus> filterElementsForOSMTile(List<MapObjectStatus> inputElements, int osmTileX, int osmTileY, int osmTileZoom) {
        return null;
    }

    @Override
    public Promise<Void> refresh() {
        // Adapts the callback-based refresh to a Promise: it resolves with null on success and
        // rejects with the service error.
        return new Promise<>(callback -> {
            refresh(new MapObjectStatusLoadedCallback() {
                @Override
                public void handleSuccess(boolean fromLocalCache, long lastUpdated) {
                    callback.resolve(null);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    @Override
    public Promise<Void> reload() {
        return new Promise<>(callback -> {
            // Calls flushAccumulatedData on the change observable before loading; loadStatus's
            // success path makes the same call again before publishing.
            MapObjectStatusMapDataStream.this.observeChanges().flushAccumulatedData();
            loadStatus(true, new MapObjectStatusLoadedCallback() {
                @Override
                public void handleSuccess(boolean fromLocalCache, long lastUpdated) {
                    callback.resolve(null);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    public interface MapObjectStatusLoadedCallback {
        void handleSuccess(boolean fromLocalCache, long lastUpdated);

        void handleFailure(OndagoError error);
    }

    public void refresh(final MapObjectStatusLoadedCallback callback) {
        this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                // Only a GOOD result forces an online load; any other quality, and a failed probe,
                // load with forceLoadOnline set to false.
                boolean forceLoadOnline = NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality);
                MapObjectStatusMapDataStream.this.loadStatus(forceLoadOnline, callback);
            }

            @Override
            public void handleFailure(OndagoError error) {
                MapObjectStatusMapDataStream.this.loadStatus(false, callback);
            }
        });
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public boolean isFromLocalCache() {
        return this.fromLocalCache;
    }

    private void loadStatus(final boolean forceLoadOnline, final MapObjectStatusLoadedCallback callback) {
        // LOADING is set before the templates are requested; the status load then ends in IDLE or
        // ERROR.
        this.setState(State.LOADING, MapDataStreamResources.LOADING_TRAIL_STATUS.toMultiValue());
        this.loadMapObjectStatusTemplates(new BaseOndagoAPIService.ReadCallback<List<MapObjectStatusTemplate>>() {
            @Override
            public void handleSuccess(List<MapObjectStatusTemplate> mapObjectStatusTemplates) {
                // Replaces the stored templates; findTemplateForId resolves against these.
                MapObjectStatusMapDataStream.this.mapObjectStatusTemplates = mapObjectStatusTemplates;
                // The statuses and timestamp kept from the previous success are passed in together
                // with the force flag.
                MapObjectStatusMapDataStream.this.mapObjectStatusService.loadMapObjectStatuses(publisherId, mapBundleId, map, evoualaStatus, forceLoadOnline, MapObjectStatusMapDataStream.this.loadedStatuses, MapObjectStatusMapDataStream.this.loadedStatusTimestamp, new MapObjectStatusService.MapObjectStatusCallback() {
                    @Override
                    public void handleSuccess(List<MapObjectStatus> mapObjectStatuses, boolean hasPendingUnavailableUpdates, boolean fromLocalCache, long lastUpdated) {

                        MapObjectStatusMapDataStream.this.changeObservable.flushAccumulatedData();
                        MapObjectStatusMapDataStream.this.loadedStatuses = mapObjectStatuses;
                        // Stamped with the local time at the moment of success, separately from
                        // the lastUpdated value the service reports.
                        MapObjectStatusMapDataStream.this.loadedStatusTimestamp = System.currentTimeMillis();
                        MapObjectStatusMapDataStream.this.setState(State.IDLE, null);

                        MapObjectStatusMapDataStream.this.lastUpdate = lastUpdated;
                        MapObjectStatusMapDataStream.this.fromLocalCache = fromLocalCache;

                        // Statuses with a null template id keep whatever template they already
                        // had; a template id that matches no template sets the template to null.
                        if (mapObjectStatuses != null) {
                            for (MapObjectStatus status : mapObjectStatuses) {
                                String statusTemplateId = status.getMapObjectStatusTemplateId();
                                if (statusTemplateId != null) {
                                    status.setMapObjectStatusTemplate(MapObjectStatusMapDataStream.this.findTemplateForId(statusTemplateId, MapObjectStatusMapDataStream.this.mapObjectStatusTemplates));
                                }
                            }
                        }
                        // Observers receive the statuses before the callback runs and before any
                        // refresh timer is scheduled.
                        MapObjectStatusMapDataStream.this.changeObservable.next(mapObjectStatuses);
                        if (callback != null) callback.handleSuccess(fromLocalCache, lastUpdated);
                        // Scheduled after both success and failure of the status load, so periodic
                        // refresh continues after errors.
                        MapObjectStatusMapDataStream.this.scheduleRefreshIfRequired();
                    }

                    @Override
                    public void handleFailure(final OndagoError error, final int errorCode) {

                        MapObjectStatusMapDataStream.this.setState(State.ERROR,
                                MapDataStreamResources.ERROR_UNABLE_TO_LOAD_MAP_OBJECT_STATUS.toMultiValue());
                        MapObjectStatusMapDataStream.this.fromLocalCache = false;

                        // On failure, observers get an empty list, while loadedStatuses keeps the
                        // last successful result.
                        MapObjectStatusMapDataStream.this.changeObservable.next(new ArrayList<MapObjectStatus>());
                        if (callback != null) callback.handleFailure(error);
                        MapObjectStatusMapDataStream.this.scheduleRefreshIfRequired();
                    }
                });

            }

            @Override
            public void handleFailure(final OndagoError error) {
                setState(State.ERROR, null);
                if (callback != null) callback.handleFailure(error);
            }
        });
    }

    /**
     * No timer starts when evoualaStatus is null or its interval is zero or less; otherwise the
     * interval is divided by 1000 before being passed, e.g. 30000 gives 30.
     */
    private void scheduleRefreshIfRequired() {
        if (this.evoualaStatus != null) {
            if (this.evoualaStatus.getRefreshInterval() > 0) {
                startRefreshTimer(this.evoualaStatus.getRefreshInterval() / 1000);
            }
        }
    }

    private void loadMapObjectStatusTemplates(final BaseOndagoAPIService.ReadCallback<List<MapObjectStatusTemplate>> callback) {
        this.mapObjectStatusService.loadMapObjectStatusTemplates(this.publisherId, new BaseOndagoAPIService.ReadCallback<List<MapObjectStatusTemplate>>() {
            @Override
            public void handleSuccess(List<MapObjectStatusTemplate> mapObjectStatusTemplateList) {
                callback.handleSuccess(mapObjectStatusTemplateList);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Failure is turned into success with no templates, so the status load still
                // proceeds; statuses that carry a template id then get a null template.
                List<MapObjectStatusTemplate> defaultStatusTemplates = new ArrayList<>();
                callback.handleSuccess(defaultStatusTemplates);
            }
        });
    }

    /**
     * Linear search that returns the first template whose id equals templateId; null for a null
     * list or when nothing matches.
     */
    private MapObjectStatusTemplate findTemplateForId(String templateId, List<MapObjectStatusTemplate> mapObjectStatusTemplateList) {
        MapObjectStatusTemplate statusTemplate = null;
        if (mapObjectStatusTemplateList != null) {
            for (MapObjectStatusTemplate status : mapObjectStatusTemplateList) {
                if (ObjectUtils.areValuesEqual(templateId, status.getId())) {
                    statusTemplate = status;
                    break;
                }
            }
        }
        return statusTemplate;
    }
}
