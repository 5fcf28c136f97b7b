/*
 * Loads one datasource's features through the Evouala JSON service, turns them into map elements
 * with the element factory, and stamps each element's MapObject with the datasource id. When a
 * status data stream is supplied, the loaded elements are not delivered at once. Each status
 * emission merges the statuses into the loaded objects and delivers the base elements again, plus
 * shapes built from the merged objects, so one load can reach the callback many times.
 * loadMapElements and internalUnload share the status observer field: the first replaces it on
 * each successful load, and the second removes it. The editable, suggestible and subscribable
 * checks scan whatever elements the base class currently exposes.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.util.MapObjectUtils;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.PictogramsMapping;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.service.EvoualaJSONService;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;

import java.util.ArrayList;
import java.util.List;

/** A Map DataStream implementation which uses the Evouala Map JSON Rest API */
public class EvoualaJSONMapDataStream extends MapElementMapDataStream<MapElement> {

    /**
     * Observer for the most recent successful load. It stays null until a load succeeds while a
     * status stream is present.
     */
    private BaseObserver<List<MapObjectStatus>> statusDataStreamObserver = null;

    private final EvoualaJSONService evoualaService;
    private final MapElementFactory mapElementFactory;
    private final MapDataStream<MapObjectStatus> mapObjectStatusDataStream;
    private final Map map;

    /**
     * Written onto every loaded MapObject, so that elements can be traced back to this datasource.
     */
    private String datasourceId;
    private final String serviceUrl;
    private final List<DatasourceFieldMapping> fieldsMapping;
    private final List<PictogramsMapping> pictogramsMapping;
    private String shieldFieldId;
    private final boolean visibleInSelector;
    private final boolean statusVisibleByDefault;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;
    private final String mapBundleId;
    private final MapObject.GeometryType geometryType;

    /**
     * The datasource's id, URL, field mappings, pictogram mappings and shield label id are read
     * once here, so a null datasource fails at the first getter. requestInitialize comes last, so
     * every field a load reads is assigned before it.
     */
    public EvoualaJSONMapDataStream(String id, int priority, MapElementFactory mapElementFactory, MapDataStream<MapObjectStatus> mapObjectStatusDataStream, EvoualaJSONService evoualaService, Map map, Datasource datasource, boolean visibleInSelector, boolean statusVisibleByDefault, GenericBitmapRepository bitmapRepository, ProjectionProxy projectionProxy, String mapBundleId, AuthenticationManager authenticationManager, Integer refreshInterval, AsyncManager asyncManager, MapObject.GeometryType geometryType) {
        super(id, priority, authenticationManager, refreshInterval, asyncManager);
        this.evoualaService = evoualaService;
        this.mapElementFactory = mapElementFactory;
        this.mapObjectStatusDataStream = mapObjectStatusDataStream;
        this.map = map;

        this.datasourceId = datasource.getId();
        this.serviceUrl = datasource.getUrl();
        this.fieldsMapping = datasource.getFieldsMapping();
        this.pictogramsMapping = datasource.getPictogramsMapping();
        this.shieldFieldId = datasource.getShieldLabelId();
        this.visibleInSelector = visibleInSelector;
        this.statusVisibleByDefault = statusVisibleByDefault;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        this.mapBundleId = mapBundleId;
        this.geometryType = geometryType;
        requestInitialize();
    }

    /**
     * Left empty because the whole datasource is loaded regardless of the visible area.
     */
    @Override
    public void setBounds(Location topLeft, Location bottomRight) {

    }

    @Override
    protected void internalUnload() {
        super.internalUnload();
        // The status stream is optional, and the observer is still null if no load has succeeded.
        if (mapObjectStatusDataStream != null && statusDataStreamObserver != null) {
            mapObjectStatusDataStream.observeChanges().unsubscribe(statusDataStreamObserver);
        }
    }

    @Override
    protected void loadMapElements(final LoadMapElementCallback<MapElement> callback) {
        // Results come back asynchronously through the callback below. Both branches end by
        // calling the load callback.
        evoualaService.loadFeatures(serviceUrl, getId(), visibleInSelector, fieldsMapping, pictogramsMapping, shieldFieldId, mapBundleId, geometryType, new EvoualaJSONService.EvoualaServiceLoadCallback() {
            @Override
            public void handleSuccess(final List<MapObject> mapObjects) {
                final List<MapElement> featureMapElements = mapElementFactory.createFor(mapObjects, true, statusVisibleByDefault, true, bitmapRepository, projectionProxy, false);
                // The cast assumes that every element the factory returns is a
                // MapObjectMapElement; any other type throws ClassCastException.
                for(MapElement element: featureMapElements) {
                    ((MapObjectMapElement)element).getMapObject().setDatasourceId(datasourceId);
                }
                if (mapObjectStatusDataStream != null) {
                    // Drops the previous load's observer, so a reload does not leave an older
                    // callback receiving emissions.
                    if (statusDataStreamObserver != null) {
                        mapObjectStatusDataStream.observeChanges().unsubscribe(statusDataStreamObserver);
                    }
                    statusDataStreamObserver = new BaseObserver<List<MapObjectStatus>>() {
                        @Override
                        public void next(List<MapObjectStatus> mapObjectStatuses) {
                            super.next(mapObjectStatuses);
                            final List<MapElement> emittedMapElements = new ArrayList<MapElement>(featureMapElements);
                            // With no map or a null status list, the emission carries only the
                            // base elements.
                            if (map != null && mapObjectStatuses != null) {
                                // For example, with 10 base elements, if the merge returns 2
                                // objects that each yield one Shape, this emission delivers 12
                                // elements.
                                List<MapObject> correctedSelectedMapObjects = MapObjectUtils.mergeMapObjectStatusWithMapObjects(mapObjectStatuses, mapObjects, map);
                                if (correctedSelectedMapObjects.size() > 0) {
                                    for (MapObject correctedSelectedMapObject : correctedSelectedMapObjects) {

                                        // Shapes built from merged objects are appended to a
                                        // fresh copy of featureMapElements on each emission, so
                                        // those added on earlier ones are not kept.
                                        List<? extends MapElement> created = mapElementFactory.createFor(correctedSelectedMapObject, true, statusVisibleByDefault, true, bitmapRepository, projectionProxy, false);
                                        for (MapElement element : created) {
                                            // Non-Shape elements built from merged objects are
                                            // discarded.
                                            if (element instanceof Shape) {
                                                emittedMapElements.add((Shape) element);
                                            }
                                        }
                                    }
                                }
                            }
                            callback.handleMapElementsLoaded(emittedMapElements);
                        }
                    };
                    // From here on, the callback runs only when the status stream emits, not when
                    // the features arrive.
                    mapObjectStatusDataStream.observeChanges().subscribe(statusDataStreamObserver);
                } else {
                    // Without a status stream, the elements are delivered exactly once per load.
                    callback.handleMapElementsLoaded(featureMapElements);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A failed request is reported as an empty list, and the error itself is not
                // passed on.
                callback.handleMapElementsLoaded(new ArrayList<MapElement>());
            }
        });
    }

    @Override
    public boolean isEditable() {
        // Returns true as soon as any loaded MapObjectMapElement has an editable object. A null or
        // empty list, or one with no such elements, gives false.
        List<MapElement> loadedItems = getAvailableMapElements();
        if (loadedItems != null) {
            for (MapElement mapElement : loadedItems) {
                if (mapElement instanceof MapObjectMapElement) {
                    if (((MapObjectMapElement) mapElement).getMapObject().isEditable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSuggestible() {
        // Same scan as isEditable, but testing isSuggestible.
        List<MapElement> loadedItems = getAvailableMapElements();
        if (loadedItems != null) {
            for (MapElement mapElement : loadedItems) {
                if (mapElement instanceof MapObjectMapElement) {
                    if (((MapObjectMapElement) mapElement).getMapObject().isSuggestible()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSubscribable() {
        // Same scan as isEditable, but testing isSubscribable.
        List<MapElement> loadedItems = getAvailableMapElements();
        if (loadedItems != null) {
            for (MapElement mapElement : loadedItems) {
                if (mapElement instanceof MapObjectMapElement) {
                    if (((MapObjectMapElement) mapElement).getMapObject().isSubscribable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public MapElement findSuggestion(String thoroughfareName) {
        // This stream offers no thoroughfare lookup, so it always returns null.
        return null;
    }

    // no-op
    @Override
    public void flushCache(boolean force) {
    }
}
