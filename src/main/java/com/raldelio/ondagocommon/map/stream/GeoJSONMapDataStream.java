/*
 * Wraps a GeoJSON datasource as a read-only stream of map elements. Construction stores the
 * collaborators and calls requestInitialize, and loadMapElements does the actual work: it reads
 * the URL, filter predicate and field mapping from the datasource, asks GeoJSONService for the
 * features, turns them into map elements with MapElementFactory and hands them to the base class
 * callback. When a status stream is supplied, delivery waits for status emissions, and each one is
 * merged into the loaded map objects before the elements are delivered.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.util.MapObjectUtils;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.ArrayList;
import java.util.List;

public class GeoJSONMapDataStream extends MapElementMapDataStream<MapElement> {

    private final GeoJSONService geoJSONService;
    private final MapElementFactory mapElementFactory;
    private final MapDataStream<MapObjectStatus> mapObjectStatusDataStream;
    private final Map map;
    private final Datasource datasource;
    private final boolean keepLocalCopy;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;

    public GeoJSONMapDataStream(final String id,
                                final int zIndex,
                                final GeoJSONService geoJSONService,
                                final MapElementFactory mapElementFactory,
                                final MapDataStream<MapObjectStatus> mapObjectStatusDataStream,
                                final Map map,
                                final Datasource datasource,
                                final boolean keepLocalCopy,
                                final GenericBitmapRepository bitmapRepository,
                                final ProjectionProxy projectionProxy,
                                final AuthenticationManager authenticationManager,
                                final Integer timeout,
                                final AsyncManager asyncManager) {
        super(id, zIndex, authenticationManager, timeout, asyncManager);
        this.geoJSONService = geoJSONService;
        this.mapElementFactory = mapElementFactory;
        this.mapObjectStatusDataStream = mapObjectStatusDataStream;
        this.map = map;
        this.datasource = datasource;
        this.keepLocalCopy = keepLocalCopy;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        // Called only after every field is assigned, so anything it triggers sees a fully built
        // stream.
        requestInitialize();
    }

    /**
     * The stream is read-only: it offers no editing, suggestions or subscriptions, and
     * findSuggestion below always returns null.
     */
    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    protected void loadMapElements(MapElementMapDataStream.LoadMapElementCallback<MapElement> cb) {
        String filePath = this.datasource.getUrl();
        Predicate filterPredicate = this.datasource.getFilterPredicate();
        List<DatasourceFieldMapping> fieldsMapping = this.datasource.getFieldsMapping();
        // The loaded features come back through LoadCallback, and the keepLocalCopy flag is passed
        // through as given.
        geoJSONService.loadFeaturesFromGeoJSON(filePath, filterPredicate, fieldsMapping, this.keepLocalCopy, false, new GeoJSONService.LoadCallback() {
            @Override
            public void handleSuccess(List<MapObject> mapObjects) {
                // The element list is built once here, and every status emission below hands this
                // same list to the callback again.
                List<MapElement> mapElements = mapElementFactory.createFor(mapObjects, true, true, false, bitmapRepository, projectionProxy, false);
                if(mapObjectStatusDataStream != null) {
                    // With a status stream, nothing is delivered until that stream emits. After
                    // that, every emission delivers again, so the callback may run many times for
                    // one load.
                    mapObjectStatusDataStream.observeChanges().subscribe(new BaseObserver<List<MapObjectStatus>>() {
                        @Override
                        public void next(List<MapObjectStatus> mapObjectStatuses) {
                            super.next(mapObjectStatuses);
                            // Without a Map model the statuses are not merged, but the elements
                            // are still delivered.
                            if(map != null) {
                                MapObjectUtils.mergeMapObjectStatusWithMapObjects(mapObjectStatuses, mapObjects, map);
                            }
                            cb.handleMapElementsLoaded(mapElements);
                        }
                    });
                } else {
                    // With no status stream, the elements are delivered once, right away.
                    cb.handleMapElementsLoaded(mapElements);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A failed load is reported as an empty element list rather than as an error, so
                // callers see no elements and receive no error object.
                cb.handleMapElementsLoaded(new ArrayList<>());
            }
        });
    }

    /**
     * Bounds changes and cache flushes have no effect on this stream.
     */
    @Override
    public void setBounds(Location topLeft, Location bottomRight) {

    }

    @Override
    public void flushCache(boolean shallow) {

    }

    @Override
    public MapElement findSuggestion(String key) {
        return null;
    }
}
