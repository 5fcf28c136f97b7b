/*
 * Offers map tilesets that fully cover the current view and are not yet installed, and publishes
 * them as MapTilesetData lists on a change observable. setBounds calls update() only when the
 * bounds actually change. update() sets LOADING, asks mapService for the installed tilesets, and
 * runs performUpdate whether that call succeeds or fails; performUpdate publishes the results and
 * sets IDLE. forceLoadTileset skips the service call and publishes only the requested tileset,
 * flagged forceShow, if it is not installed. The stream holds no per-element data, so tile,
 * suggestion and id lookups return null or empty results.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class TilesetDataStream extends MapDataStream<TilesetDataStream.MapTilesetData> {

    private final List<MapTileset> availableTilesets;
    /**
     * Null until the first successful load. A failed load leaves the previous list in place.
     */
    private List<MapTileset> installedTilesets;

    private Location topLeft;
    private Location bottomRight;

    private Observable<List<MapTilesetData>> changeObservable;
    /**
     * While true, performUpdate still computes its results and sets IDLE, but publishes nothing.
     */
    private boolean observeChangesPaused;
    private final String mapBundleId;
    private final String mapId;
    private final MapService mapService;

    public TilesetDataStream(String id, MapService mapService, List<MapTileset> availableTilesets, String mapBundleId, String mapId, Integer sortOrder, AsyncManager asyncManager) {
        super(id, sortOrder, asyncManager);
        this.mapService = mapService;
        this.availableTilesets = availableTilesets;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
    }

    /**
     * Works from the last known installedTilesets without reloading them. A null id does nothing.
     */
    public void forceLoadTileset(String tilesetId) {
        if (tilesetId != null) {
            performUpdate(tilesetId);
        }
    }

    @Override
    public List<MapTilesetData> getElementsForOSMTile(int osmZoom, int osmX, int osmY) {
        return null;
    }

    @Override
    public List<MapTilesetData> findElementsInBounds(Location topLeft, Location bottomRight) {
        //Nothing should be returned
        return new ArrayList<>();
    }

    @Override
    public void setBounds(Location topLeft, Location bottomRight) {
        // Unchanged bounds skip update(), so repeating the same view does not query the service
        // again.
        if (!ObjectUtils.areValuesEqual(this.topLeft, topLeft) || !ObjectUtils.areValuesEqual(this.bottomRight, bottomRight)) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;

            update();
        }
    }

    @Override
    public Observable<List<MapTilesetData>> observeChanges() {
        // Created lazily. performUpdate checks for null, so results computed before the first
        // observeChanges call are not published.
        if (changeObservable == null) {
            changeObservable = Observable.defaultObservable(false);
        }

        return changeObservable;
    }

    @Override
    public boolean isIndexedByOSMTile() {
        return false;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public MapTilesetData findSuggestion(String suggestionId) {
        return null;
    }

    @Override
    public MapTilesetData findElementById(String elementId) {
        return null;
    }

    @Override
    public void pauseObserveChanges() {
        observeChangesPaused = true;
    }

    @Override
    public void resumeObserveChanges(boolean performUpdate) {
        observeChangesPaused = false;
        if (performUpdate) {
            // Any update reloads the installed tilesets before publishing.
            update();
        }
    }

    @Override
    public List<Float> getZoomStops() {
        return null;
    }

    @Override
    public Observable<List<MapTilesetData>> observeSelectionChanges() {
        return null;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public void flushCache(boolean upToNow) {
        //Nothing cached
    }

    @Override
    public Promise<Void> refresh() {
        // refresh reloads the installed list. reload below resolves at once and does no work.
        return update();
    }

    @Override
    public Promise<Void> reload() {
        return Promise.resolve(null);
    }

    @Override
    protected void internalUnload() {
        // Empties the list in place. This is the list object that the service handed to
        // handleSuccess.
        if (installedTilesets != null) {
            installedTilesets.clear();
        }
    }

    private Promise<Void> update() {
        return new Promise<>(promiseCallback -> {

            // When there are no available tilesets, the promise resolves without a state change or
            // a notification.
            if (availableTilesets != null) {
                setState(MapDataStream.State.LOADING, null);

                mapService.loadInstalledTilesets(mapBundleId, mapId, false, new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
                    @Override
                    public void handleSuccess(List<MapTileset> tilesets) {
                        installedTilesets = tilesets;
                        performUpdate(null);

                        promiseCallback.resolve(null);
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        // On failure, results are built from the previously installed list, and
                        // the promise still resolves rather than rejecting.
                        performUpdate(null);

                        promiseCallback.resolve(null);
                    }
                });
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    /**
     * forceShow null means filter by the current bounds. A non-null value means publish only the
     * tileset with that id.
     */
    private void performUpdate(String forceShow) {

        List<MapTilesetData> results = new ArrayList<>();
        if (topLeft != null && bottomRight != null && forceShow == null) {
            for (MapTileset tileset : availableTilesets) {

                Location tilesetTopLeft = tileset.getTopLeftLocation();
                Location tilesetBottomRight = tileset.getBottomRightLocation();

                // Keeps a tileset only if it contains the whole view: its top-left must be north
                // of and west of the view's top-left, and its bottom-right south of and east of
                // the view's bottom-right. Example: for a view from (45, 5) to (44, 6), a tileset
                // from (46, 4) to (43, 7) passes, while one whose top-left latitude is 44.5 fails.
                if ((tilesetTopLeft.getLatitude() >= topLeft.getLatitude() && tilesetTopLeft.getLongitude() <= topLeft.getLongitude()) &&
                        (tilesetBottomRight.getLatitude() <= bottomRight.getLatitude() && tilesetBottomRight.getLongitude() >= bottomRight.getLongitude())) {

                    //The tileset is in range
                    boolean installed = installedTilesets != null && installedTilesets.contains(tileset);

                    if (!installed) {
                        results.add(new MapTilesetData(ObjectUtils.areValuesEqual(forceShow, tileset.getId()), tileset));
                    } else {
                        //Ignore it
                    }
                }
            }
        } else if (forceShow != null && availableTilesets != null) {
            //Force-load a tileset

            for (MapTileset tileset : availableTilesets) {
                if (forceShow.equals(tileset.getId())) {
                    boolean installed = installedTilesets != null && installedTilesets.contains(tileset);

                    if (!installed) {
                        // Only reached when the id matched, so the flag passed here is true.
                        results.add(new MapTilesetData(ObjectUtils.areValuesEqual(forceShow, tileset.getId()), tileset));
                    } else {
                        //Ignore it
                    }
                }
            }
        }

        if (changeObservable != null && !observeChangesPaused) {
            changeObservable.next(results);
        }

        // Also runs on the forceLoadTileset path, which never set LOADING.
        setState(MapDataStream.State.IDLE, null);
    }

    /**
     * Immutable pair of a tileset and its force-show flag. equals and hashCode both cover both
     * fields, so the same tileset with different flags counts as different data.
     */
    public static class MapTilesetData {
        private final boolean forceShow;
        private final MapTileset tileset;

        public MapTilesetData(boolean forceShow, MapTileset tileset) {
            this.forceShow = forceShow;
            this.tileset = tileset;
        }

        public boolean isForceShow() {
            return forceShow;
        }

        public MapTileset getTileset() {
            return tileset;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (forceShow ? 1231 : 1237);
            result = prime * result + ((tileset == null) ? 0 : tileset.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison means an instance of a subclass never equals an instance of
            // this class.
            if (getClass() != obj.getClass())
                return false;
            MapTilesetData other = (MapTilesetData) obj;
            if (forceShow != other.forceShow)
                return false;
            if (tileset == null) {
                if (other.tileset != null)
                    return false;
            } else if (!tileset.equals(other.tileset))
                return false;
            return true;
        }
    }

    @Override
    public List<MapTilesetData> filterElementsForOSMTile(List<MapTilesetData> elements, int osmZoom, int osmX, int osmY) {
        return null;
    }
}
