/*
 * Builds the data streams and display layers that draw each datasource of a map, and keeps the
 * visibility of layers, map objects and search entries in step with the visibility saved in
 * AppStateManager. It works in two passes that are joined by stream ids. First,
 * createDataStreamsForDatasource makes a root stream and its "_annotations", "_shapes" and
 * "_selectedShapes" siblings. Then createLayersForDatasource looks those streams up by id to build
 * annotation, shape, status, selection and marker layers. Subscriptions on the root streams copy
 * settings from the parent MapObject onto its child objects and refill its searchable children.
 * Map-layer toggles are watched by observers kept in a shared list, saved as "activated" flags,
 * and passed on to render layers, exclusive status layers or the delegate.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.GroupSearchableObject;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.MapElementSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectLayerSearchableObject;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.stream.DistanceMarkerMapDataStream;
import com.raldelio.ondagocommon.map.stream.EvoualaDatasourceMapDataStream;
import com.raldelio.ondagocommon.map.stream.EvoualaJSONMapDataStream;
import com.raldelio.ondagocommon.map.stream.FilterMapDataStream;
import com.raldelio.ondagocommon.map.stream.GeoJSONMapDataStream;
import com.raldelio.ondagocommon.map.stream.LabelMarkerMapDataStream;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.WMSMapDataStream;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.EvoualaStatus;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.EvoualaJSONService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.newmap.AnnotationLayer;
import com.raldelio.ondagocommon.ui.control.newmap.MapboxStyleLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer;
import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer;
import com.raldelio.ondagocommon.ui.control.newmap.WMSLayer;
import com.raldelio.ondagocommon.ui.tile.FileProvider;
import com.raldelio.ondagocommon.ui.tile.MapboxStyleProvider;
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.ui.tile.WMSTileProvider;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract base for map specs. It calls getMapLayers, getStyles, getMapBundleId, getMapId and
 * getApplicationId without defining them here, so concrete specs decide map identity, styles and
 * the MapLayer list that the toggle logic walks.
 */
public abstract class BaseMapSpec implements MapSpec {
    public static final String RASTER_TILES_ID = "tiles";
    /**
     * Held weakly so the spec does not keep its delegate alive, which means getDelegate can return
     * null even after setDelegate was called with a non-null value.
     */
    private WeakReference<MapSpecDelegate> delegate;
    /**
     * Becomes true only through applySavedState, and setStatusMapLayerVisibility re-applies saved
     * status visibility only once it is set.
     */
    private boolean hasAppliedSavedState = false;
    /**
     * Source of the status map layers and of the status default visibility. Both readers treat
     * null as "no status layers" and "visible by default".
     */
    protected Map map;
    private final AsyncManager asyncManager;
    private final LocalHttpServer localHttpServer;
    private final AuthenticationManager authenticationManager;
    private final NetworkManager networkManager;
    private final Clock clock;
    private final Environment environment;
    private final EvoualaJSONService evoualaJSONService;
    private final GeoJSONService geoJSONService;
    private final TileProviderFactory tileProviderFactory;
    private final GenericBitmapFactory bitmapFactory;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final ResourceManager resourceManager;
    private final GeoJSONFeatureFactory featureFactory;
    private final AlertManager alertManager;
    private final AppStateManager appStateManager;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final ApplicationConfiguration appConfig;

    /**
     * Every observer that subscribeToMapLayersVisibilityAttribute attaches is added here so that
     * unsubscribeToMapLayersVisibilityAttribute can detach it and then empty the list.
     */
    private final List<Observer<ObjectData<?,?>>> mapLayersVisibilityObservers;

    /**
     * Only stores the collaborators, with no checks. Streams and layers are created later by the
     * create* methods, which read these fields.
     */
    public BaseMapSpec(Map map, AsyncManager asyncManager, LocalHttpServer localHttpServer,
                       AuthenticationManager authenticationManager, NetworkManager networkManager,
                       Clock clock, Environment environment, EvoualaJSONService evoualaJSONService,
                       GeoJSONService geoJSONService, TileProviderFactory tileProviderFactory,
                       GenericBitmapFactory bitmapFactory, FeatureAvailabilityManager featureAvailabilityManager,
                       ResourceManager resourceManager, GeoJSONFeatureFactory featureFactory, AlertManager alertManager,
                       EvoualaRestAPIService evoualaRestAPIService, AppStateManager appStateManager,
                       ApplicationConfiguration appConfig) {
        this.map = map;
        this.asyncManager = asyncManager;
        this.localHttpServer = localHttpServer;
        this.authenticationManager = authenticationManager;
        this.networkManager = networkManager;
        this.clock = clock;
        this.environment = environment;
        this.evoualaJSONService = evoualaJSONService;
        this.geoJSONService = geoJSONService;
        this.tileProviderFactory = tileProviderFactory;
        this.bitmapFactory = bitmapFactory;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.resourceManager = resourceManager;
        this.featureFactory = featureFactory;
        this.alertManager = alertManager;
        this.appStateManager = appStateManager;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.appConfig = appConfig;

        // Starts empty. It grows by one entry for each hideable MapLayer each time the subscribe
        // method runs.
        this.mapLayersVisibilityObservers = new ArrayList<>();
    }

    /**
     * Returns null when no delegate was set, when it was cleared, or when the referent has been
     * garbage collected.
     */
    public MapSpecDelegate getDelegate() {
        return this.delegate != null ? this.delegate.get() : null;
    }

    @Override
    public void setDelegate(MapSpecDelegate delegate) {
        // Passing null drops the reference entirely instead of wrapping null in a WeakReference.
        this.delegate = delegate != null ? new WeakReference<>(delegate) : null;
    }

    /**
     * Dispatches on the datasource type. RASTER_TILE_SERVICE and MAPBOX_STYLE produce no streams
     * and yield an empty list, because their layers are built directly in
     * createLayersForDatasource. Only the EVOUALAJSON and GEOJSON paths use statusEventStream,
     * only EVOUALAJSON uses mapId, and only WMS uses the projection engine.
     */
    protected List<MapDataStream<?>> createDataStreamsForDatasource(Datasource datasource, MapDataStream<MapObjectStatus> statusEventStream,
                                                                    ProjectionProxy mapProjection, MapElementFactory factory,
                                                                    GenericBitmapRepository bitmapRepository, Map map,
                                                                    String mapId, Proj4 mapProjectionEngine) {
        List<MapDataStream<?>> mapDataStreams = new ArrayList<>();
        switch (datasource.getType()) {
            case EVOUALA_DATASOURCE:
                mapDataStreams.addAll(this.createDataStreamsOfEvoualaDatasource(
                        datasource, mapProjection, factory, bitmapRepository, map));
                break;
            case EVOUALAJSON:
                mapDataStreams.addAll(this.createDataStreamsOfEvoualaJSON(
                        datasource, statusEventStream, mapProjection, factory, bitmapRepository, map,
                        mapId));
                break;
            case GEOJSON:
                mapDataStreams.addAll(this.createDataStreamsForGeoJSON(
                        datasource, statusEventStream, factory, mapProjection, bitmapRepository, map));
                break;
            case WMS_SERVICE:
                // WMS yields a single stream whose id is the datasource id, with no annotation,
                // shape or selection siblings, so the sibling lookups in the layer builders find
                // nothing for it.
                mapDataStreams.add(new WMSMapDataStream(datasource.getId(), -1, datasource.getUrl(), datasource.getTileSize(),
                        this.localHttpServer, this.authenticationManager, this.networkManager, this.clock,
                        0, this.asyncManager, this.geoJSONService, factory,
                        bitmapRepository, mapProjection, mapProjectionEngine, datasource.isInteractive()));
                break;
        }
        return mapDataStreams;
    }

    /**
     * Makes a group of four streams for each MapObject linked to the datasource, in the order
     * root, annotations, shapes, selected shapes. With no linked objects the result is empty. Each
     * root stream is created with the datasource id, so findDataStreamById returns the first
     * group's root whenever several objects share one datasource.
     */
    private List<MapDataStream<?>> createDataStreamsOfEvoualaDatasource(Datasource datasource, ProjectionProxy mapProjection,
                                                                        MapElementFactory factory, GenericBitmapRepository bitmapRepository,
                                                                        Map map) {
        List<MapDataStream<?>> mapDataStreams = new ArrayList<>();

        for (MapObject mapObject : map.getMapObjectsLinkedToDatasource(datasource.getId())) {
            // The object's name and label are passed as their default values, or null when absent.
            // The geometry type is passed as a lower-cased string, or null. The filter predicate
            // and field mapping go to the stream along with the editable, suggestible and
            // subscribable flags.
            EvoualaDatasourceMapDataStream stream = new EvoualaDatasourceMapDataStream(
                    datasource.getId(),
                    mapObject.getName() == null ? null : mapObject.getName().getDefaultValue(),
                    -1,
                    this.evoualaRestAPIService, this.geoJSONService, factory,
                    this.featureAvailabilityManager, bitmapRepository,
                    mapObject.getEvoualaResourceId(),
                    datasource.getGeometryType() != null ? datasource.getGeometryType().toString().toLowerCase() : null,
                    null, mapObject.isEditable(), mapObject.isSuggestible(), mapObject.isSubscribable(), true,
                    mapObject.getLabel() == null ? null : mapObject.getLabel().getDefaultValue(), mapProjection,
                    null, datasource.getUrl(), mapObject.getDatasourceFilterPredicate(),
                    datasource.getFieldsMapping(), this.authenticationManager, null, null,
                    null, null, 0, this.asyncManager);

            // Sibling ids are derived from the root stream's id, for example "<id>_annotations".
            // This filter lets through only Annotation elements. Its two flags are false, true,
            // where the EVOUALAJSON and GEOJSON siblings pass true, false.
            FilterMapDataStream annotationsStream = new FilterMapDataStream(
                    stream.getId() + "_annotations",
                    false, true, stream, new FilterMapDataStream.Filter<MapElement>() {
                @Override
                public boolean canIncludeValue(MapElement value) {
                    return value instanceof Annotation;
                }
            }, 0, this.asyncManager);

            // Same wiring as the annotations filter, but it keeps only Shape elements. The shape
            // layers and the distance and label marker streams read from it.
            FilterMapDataStream shapesStream = new FilterMapDataStream(
                    stream.getId() + "_shapes",
                    false, true, stream, new FilterMapDataStream.Filter<MapElement>() {
                @Override
                public boolean canIncludeValue(MapElement value) {
                    return value instanceof Shape;
                }
            }, 0, this.asyncManager);

            // A separate live stream that is not connected to the root stream here. The
            // selected-shapes ShapeLayer draws from it and the normal shape layers receive it as
            // their selection source.
            LiveMapDataStream selectedShapesStream = new LiveMapDataStream<Shape>(
                    stream.getId() + "_selectedShapes", false, false,
                    0, this.asyncManager);

            // The order matters only for lookups. Every consumer finds these streams by id, not by
            // position.
            mapDataStreams.add(stream);
            mapDataStreams.add(annotationsStream);
            mapDataStreams.add(shapesStream);
            mapDataStreams.add(selectedShapesStream);
        }

        return mapDataStreams;
    }

    private List<MapDataStream<?>> createDataStreamsOfEvoualaJSON(Datasource datasource, MapDataStream<MapObjectStatus> statusEventStream,
                                                                  ProjectionProxy mapProjection, MapElementFactory factory,
                                                                  GenericBitmapRepository bitmapRepository, Map map,
                                                                  String mapId) {
        List<MapDataStream<?>> mapDataStreams = new ArrayList<>();

        // The second argument is 10 only when map computed sources are enabled in the config, the
        // device is reported as old, and the projection can index by tile. Otherwise it is -1. The
        // status default visibility comes from the map, or true when there is no map.
        EvoualaJSONMapDataStream stream = new EvoualaJSONMapDataStream(
                datasource.getId(),
                this.appConfig.isUseMapComputedSources() && this.environment.isOldDevice() &&
                        mapProjection.canIndexByTile() ? 10 : -1,
                factory, statusEventStream, this.evoualaJSONService, map, datasource,
                true, this.getStatusDefaultVisibility(), bitmapRepository, mapProjection, mapId,
                this.authenticationManager, 0, this.asyncManager,
                datasource.getGeometryType());

        // For this datasource type the sibling ids are built from the datasource id itself, so
        // createLayersForEvoualaSources can rebuild them as "<datasource id>_annotations" and so
        // on.
        FilterMapDataStream annotationsStream = new FilterMapDataStream(
                datasource.getId() + "_annotations", true, false, stream,
                new FilterMapDataStream.Filter<MapElement>() {
                    @Override
                    public boolean canIncludeValue(MapElement value) {
                        return value instanceof Annotation;
                    }
                }, 0, this.asyncManager);

        FilterMapDataStream shapesStream = new FilterMapDataStream(
                datasource.getId() + "_shapes", true, false, stream,
                new FilterMapDataStream.Filter<MapElement>() {
                    @Override
                    public boolean canIncludeValue(MapElement value) {
                        return value instanceof Shape;
                    }
                }, 0, this.asyncManager);

        // The selection stream is independent of the root stream and starts without data from it.
        LiveMapDataStream selectedShapesStream = new LiveMapDataStream<Shape>(
                datasource.getId() + "_selectedShapes", false, false,
                0, this.asyncManager);

        mapDataStreams.add(stream);
        mapDataStreams.add(annotationsStream);
        mapDataStreams.add(shapesStream);
        mapDataStreams.add(selectedShapesStream);

        return mapDataStreams;
    }

    private List<MapDataStream<?>> createDataStreamsForGeoJSON(Datasource datasource, MapDataStream<MapObjectStatus> statusEventStream,
                                                               MapElementFactory factory, ProjectionProxy mapProjection,
                                                               GenericBitmapRepository bitmapRepository, Map map) {
        // Uses the same 10-or--1 rule as the EVOUALAJSON stream. The datasource's keepLocalCopy
        // flag is passed through, and no mapId is involved.
        GeoJSONMapDataStream stream = new GeoJSONMapDataStream(datasource.getId(),
                this.appConfig.isUseMapComputedSources() && this.environment.isOldDevice() &&
                        mapProjection.canIndexByTile() ? 10 : -1,
                this.geoJSONService, factory, statusEventStream, map, datasource,
                datasource.isKeepLocalCopy(), bitmapRepository, mapProjection,
                this.authenticationManager, 0, this.asyncManager);

        FilterMapDataStream annotationsStream = new FilterMapDataStream(
                datasource.getId() + "_annotations", true, false, stream,
                new FilterMapDataStream.Filter<MapElement>() {
                    @Override
                    public boolean canIncludeValue(MapElement value) {
                        return value instanceof Annotation;
                    }
                }, 0, this.asyncManager);

        FilterMapDataStream shapesStream = new FilterMapDataStream(
                datasource.getId() + "_shapes", true, false, stream,
                new FilterMapDataStream.Filter<MapElement>() {
                    @Override
                    public boolean canIncludeValue(MapElement value) {
                        return value instanceof Shape;
                    }
                }, 0, this.asyncManager);

        LiveMapDataStream selectedShapesStream = new LiveMapDataStream<Shape>(
                datasource.getId() + "_selectedShapes", false, false,
                0, this.asyncManager);

        // The group is assembled last, in the same root, annotations, shapes, selected order as
        // the other builders.
        List<MapDataStream<?>> mapDataStreams = new ArrayList<>();
        mapDataStreams.add(stream);
        mapDataStreams.add(annotationsStream);
        mapDataStreams.add(shapesStream);
        mapDataStreams.add(selectedShapesStream);
        return mapDataStreams;
    }

    /**
     * A linear scan that sets hidden on the first MapObject whose id equals mapObjectId. A null
     * id, a null list or no match leaves everything unchanged. A null isHidden is passed on as is.
     */
    private void switchMapObjectVisibility(IndexedList<MapObject> mapObjects, String mapObjectId, Boolean isHidden) {
        if (mapObjectId != null && mapObjects != null) {
            for (MapObject existingMapObject : mapObjects) {
                if (mapObjectId.equals(existingMapObject.getId())) {
                    existingMapObject.setHidden(isHidden);
                    break;
                }
            }
        }
    }

    /**
     * Callers pass the MapLayer's new "hidden" value, so true here means the layer is being
     * hidden. Unboxing a null Boolean throws NullPointerException. When hiding a raster or style
     * overlay, related base raster maps become visible again. When showing one, base maps and any
     * other visible raster or style overlays are hidden first, so at most one such overlay stays
     * visible alongside the base map.
     */
    private void switchLayersVisibility(IndexedList<MapObject> layerObjects, List<NewMapControlLayer<?>> layers,
                                        NewMapControlLayer<?> switchedLayer, Boolean shouldBeVisible) {
        Boolean shouldBeHidden;
        if (shouldBeVisible) {
            shouldBeHidden = true;
            // The layer is hidden before its related layers are touched. The showing branch does
            // the reverse and makes the layer visible only after the others are switched off.
            switchedLayer.setVisible(false);
            switchMapObjectVisibility(layerObjects, switchedLayer.getId(), shouldBeHidden);

            if (switchedLayer instanceof RasterTileLayer || switchedLayer instanceof MapboxStyleLayer) {
                lookForRelatedLayersToSwitchVisibilityFor(layerObjects, layers, switchedLayer, shouldBeHidden);
            }
        } else {
            shouldBeHidden = false;
            // Only raster tile and style layers drive related-layer switching. Switching a shape,
            // annotation or WMS layer affects only that layer and its map object.
            if (switchedLayer instanceof RasterTileLayer || switchedLayer instanceof MapboxStyleLayer) {
                lookForRelatedLayersToSwitchVisibilityFor(layerObjects, layers, switchedLayer, shouldBeHidden);
            }
            switchMapObjectVisibility(layerObjects, switchedLayer.getId(), shouldBeHidden);
            switchedLayer.setVisible(true);
        }
    }

    /**
     * Collects every raster tile or style layer except the switched one, then treats them in two
     * ways. Base raster maps get visible = shouldBeHidden, so hiding an overlay restores the base
     * map and showing one removes it. Other overlays are switched off only if currently visible.
     * For example, showing overlay B while overlay A is visible hides A, sets its map object
     * hidden, flips A's UI switch to hidden and saves A as not activated.
     */
    private void lookForRelatedLayersToSwitchVisibilityFor(IndexedList<MapObject> layerObjects, List<NewMapControlLayer<?>> layers,
                                                           NewMapControlLayer<?> switchedLayer, Boolean shouldBeHidden) {
        if (!(switchedLayer instanceof WMSLayer)) {
            List<NewMapControlLayer<?>> relatedLayers = new ArrayList<>();
            for (NewMapControlLayer<?> layer : layers) {
                if (layer instanceof RasterTileLayer || layer instanceof MapboxStyleLayer) {
                    relatedLayers.add(layer);
                }
            }
            // Removes the switched layer from the candidates so that it is not toggled against
            // itself.
            relatedLayers.remove(switchedLayer);
            for (NewMapControlLayer<?> layer : relatedLayers) {
                if (layer.isBaseRasterMap()) {
                    layer.setVisible(shouldBeHidden);
                    switchMapObjectVisibility(layerObjects, layer.getId(), !shouldBeHidden);
                } else if (layer.isVisible()) {
                    layer.setVisible(false);
                    switchMapObjectVisibility(layerObjects, layer.getId(), true);
                    switchLayerSwitch(layer, true);

                    // Without a bundle id and a map id, the state is keyed by the application id
                    // as a string with an empty map id. This is the same fallback the visibility
                    // observers use, so both read and write the same entry.
                    if (this.getMapBundleId() == null && this.getMapId() == null) {
                        this.appStateManager.setFeatureActivated(String.valueOf(this.getApplicationId()), "", layer.getId(), false);
                    } else {
                        this.appStateManager.setFeatureActivated(this.getMapBundleId(), this.getMapId(), layer.getId(), false);
                    }
                }
            }
        }
    }

    /**
     * Finds the first MapLayer whose linked layer id equals the render layer id, or is a prefix
     * followed by "_". For example, linked id "roads" matches render layer "roads_shapes". It sets
     * that MapLayer's hidden flag and pushes the change to the UI. Only the first match is
     * updated.
     */
    private void switchLayerSwitch(NewMapControlLayer<?> layer, Boolean layerHidden) {
        for (MapLayer mapLayer : this.getMapLayers()) {
            if (ObjectUtils.areValuesEqual(layer.getId(), mapLayer.getLinkedMapObjectLayerId()) || layer.getId().startsWith(mapLayer.getLinkedMapObjectLayerId() + "_")) {
                mapLayer.setHidden(layerHidden);
                mapLayer.notifyChangesToTheUI();
                break;
            }
        }
    }

    /**
     * Builds the render layers for one datasource from streams created earlier by
     * createDataStreamsForDatasource. For the two Evouala types it also subscribes the layer's
     * MapObject to its root stream first. The layer's opacity is applied to every generated layer
     * at the end. For MAPBOX_STYLE the datasource URL may be rewritten in place.
     */
    protected List<NewMapControlLayer<?>> createLayersForDatasource(ProjectionProxy mapProjection, GenericBitmapRepository bitmapRepository, String mapId,
                                                                    Datasource datasource, MapObject mapLayer, boolean showStatusVisibleLayers, Map map,
                                                                    List<MapDataStream<?>> dataStreams, List<NewMapControlLayer<?>> layers,
                                                                    List<SearchableObject> searchableObjects) {
        List<NewMapControlLayer<?>> generatedLayers = new ArrayList<>();

        switch (datasource.getType()) {
            case EVOUALA_DATASOURCE:
                this.subscribeLayersForEvoualaDatasource(datasource, mapLayer, dataStreams, searchableObjects);
                generatedLayers.addAll(this.createLayersForEvoualaSources(mapProjection, map, mapId, datasource, mapLayer, showStatusVisibleLayers, dataStreams,
                        layers, bitmapRepository));
                break;
            case EVOUALAJSON:
                this.subscribeLayersForEvoualaJSONDatasource(datasource, mapLayer, dataStreams, searchableObjects);
                generatedLayers.addAll(this.createLayersForEvoualaSources(mapProjection, map, mapId, datasource, mapLayer, showStatusVisibleLayers, dataStreams,
                        layers, bitmapRepository));
                break;
            case GEOJSON:
                generatedLayers.addAll(this.createLayersForGeoJSONDatasource(
                        mapId, datasource, mapLayer, dataStreams, layers,
                        searchableObjects, mapProjection, bitmapRepository, showStatusVisibleLayers, map));
                break;
            case RASTER_TILE_SERVICE:
                // Raster tiles need no data stream. The layer fetches tiles through the provider
                // the factory builds from the datasource.
                FileProvider tileProvider = this.tileProviderFactory.create(datasource);
                RasterTileLayer tilesLayer = new RasterTileLayer(
                        mapId, tileProvider, this.localHttpServer, this.bitmapFactory,
                        datasource.getTileSize(), mapProjection, this.featureAvailabilityManager,
                        this.asyncManager, 0, null, false,
                        false);
                // The starting visibility comes straight from the layer MapObject's hidden flag.
                // Saved state is applied separately through the MapLayer observers.
                tilesLayer.setVisible(!mapLayer.isHidden());
                generatedLayers.add(tilesLayer);
                break;
            case WMS_SERVICE:
                // The cast assumes the factory returns a WMSTileProvider for WMS datasources. Any
                // other provider type would throw ClassCastException here.
                WMSTileProvider wmsProvider = (WMSTileProvider) this.tileProviderFactory.create(datasource);
                WMSLayer wmsLayer = new WMSLayer(
                        mapId, mapProjection, this.asyncManager, wmsProvider, this.localHttpServer,
                        this.bitmapFactory, datasource.getTileSize(), this.featureAvailabilityManager);
                wmsLayer.setVisible(!mapLayer.isHidden());
                generatedLayers.add(wmsLayer);
                break;
            case MAPBOX_STYLE:
                if (datasource.getUrl().startsWith("mapbox://")) {
                    datasource.setUrl("https://api.mapbox.com/styles/v1/" +
                            datasource.getUrl().split("/styles/")[1] +
                            "?access_token=" + this.appConfig.getMapboxAccessToken());
                }

                // The provider is created after the rewrite, so it and the layer both use the
                // HTTPS form of the URL.
                MapboxStyleProvider styleProvider = (MapboxStyleProvider) this.tileProviderFactory.create(datasource);
                MapboxStyleLayer mapboxLayer = new MapboxStyleLayer(
                        this.asyncManager, mapId, this.localHttpServer, styleProvider, datasource.getUrl());
                mapboxLayer.setVisible(!mapLayer.isHidden());
                generatedLayers.add(mapboxLayer);
                break;
        }

        // Every layer from this call gets the same opacity, including the status, selection and
        // marker layers added by the helper builders.
        for (NewMapControlLayer<?> layer : generatedLayers) {
            layer.setOpacity(mapLayer.getOpacity());
        }

        return generatedLayers;
    }

    /**
     * Subscribes the layer MapObject to the datasource's root stream. On each non-empty emission,
     * every MapObjectMapElement's object inherits summary, hideable and the interactive
     * restriction, and is added as a child. Elements that pass the filter predicate then get their
     * always-visible and visible flags, and searchable ones are appended to the layer's searchable
     * children. Children and search entries are appended, not replaced, on each non-empty
     * emission. An empty or null emission clears both.
     */
    protected void subscribeLayersForEvoualaDatasource(Datasource datasource, MapObject mapObject,
                                                       List<MapDataStream<?>> dataStreams,
                                                       List<SearchableObject> searchableObjects) {
        // If no stream with the datasource id exists, nothing is subscribed and the MapObject
        // never receives children from this path.
        EvoualaDatasourceMapDataStream stream = (EvoualaDatasourceMapDataStream) UnsafeCastUtils.cast(findDataStreamById(datasource.getId(), dataStreams));
        if (stream != null) {
            stream.observeChanges().subscribe(new BaseObserver<List<MapElement>>() {
                @Override
                public void next(List<MapElement> value) {
                    super.next(value);
                    // Looked up again on every emission, so a searchable object added to the list
                    // after subscribing is still found.
                    MapObjectLayerSearchableObject searchableObject = findSearchableObjectForLayer(mapObject, searchableObjects);

                    if (value != null && !value.isEmpty()) {
                        // Stays null when the layer has no searchable object, so elements are then
                        // processed without being indexed for search.
                        List<SearchableObject> searchableContent = null;
                        if (searchableObject != null) {
                            if (searchableObject.getSearchableChildren() == null) {
                                searchableObject.setSearchableChildren(new ArrayList<>());
                            }
                            searchableContent = searchableObject.getSearchableChildren();
                        }

                        // The loop works on a copy, so the stream's own list is not iterated while
                        // elements are being changed.
                        List<MapElement> updatedValue = new ArrayList<>(value);
                        PredicateProcessor predicateProcessor = PredicateProcessor.getInstance();
                        Predicate filterPredicate = mapObject.getDatasourceFilterPredicate();
                        for (MapElement element : updatedValue) {
                            if (element instanceof MapObjectMapElement) {
                                MapObjectMapElement object = (MapObjectMapElement) element;
                                if (mapObject.getChildrenSummary() != null) {
                                    object.getMapObject().setSummary(mapObject.getChildrenSummary());
                                }

                                if (mapObject.isChildrenHideable()) {
                                    object.getMapObject().setHideable(true);
                                }

                                // Children can be narrowed to non-interactive when the parent is
                                // non-interactive, but they are never made interactive here.
                                if (object.getMapObject().isInteractive() && !mapObject.isInteractive()) {
                                    object.getMapObject().setInteractive(false);
                                }
                                // The child is added before the filter check, so elements that the
                                // filter predicate rejects still become children of the layer
                                // object.
                                mapObject.addChild(object.getMapObject());
                            }

                            // Rejected elements skip the always-visible, visibility and search
                            // steps and keep whatever flags they already had.
                            if (filterPredicate != null) {
                                if (!predicateProcessor.isTrueForValue(filterPredicate, element)) {
                                    continue;
                                }
                            }

                            Predicate alwaysVisiblePredicate = mapObject.getAlwaysVisiblePredicate();
                            boolean isLayerAlwaysVisible = false;
                            if (alwaysVisiblePredicate != null) {
                                isLayerAlwaysVisible = predicateProcessor.isTrueForValue(alwaysVisiblePredicate, element);
                            }
                            element.setAlwaysVisible(isLayerAlwaysVisible);
                            boolean isLayerHidden = false;
                            // An element is hidden only when the layer is hidden and the
                            // always-visible predicate is false for it. For example, in a hidden
                            // layer an element matching that predicate stays visible, and every
                            // other element is hidden.
                            if (!isLayerAlwaysVisible && mapObject.isHidden()) {
                                isLayerHidden = true;
                            }
                            element.setVisible(!isLayerHidden);

                            if (searchableContent != null && element.isSearchable()) {
                                searchableContent.add(new MapElementSearchableObject(element));
                            }
                        }
                    } else {
                        // An empty or null emission resets search entries to a fresh empty list
                        // and removes every child of the layer object.
                        if (searchableObject != null) {
                            searchableObject.setSearchableChildren(new ArrayList<>());
                        }
                        mapObject.getChildren().clear();
                    }
                }
            });
        }
    }

    /**
     * Processes only the elements that tidyLayerObjects reports as new, meaning their ids are not
     * already among the layer's child ids. For example, children {a, b} and an emission [a, c]
     * lead to c alone being handled. Elements whose id is already a search entry skip the filter
     * predicate and keep their current always-visible flag. All others are filtered and evaluated
     * against the always-visible predicate.
     */
    private void updateLayerObjectState(MapObject mapObject, List<SearchableObject> searchableObjects, List<MapElement> newMapElements) {
        MapObjectLayerSearchableObject searchableObject = findSearchableObjectForLayer(mapObject, searchableObjects);
        List<SearchableObject> searchableContent = searchableObject != null ? searchableObject.getSearchableChildren() : null;
        // Need to tidy up the layer to reflect the actual situation
        List<MapElement> mapElements = this.tidyLayerObjects(mapObject.getChildren(), searchableContent, newMapElements);

        // Set proper values for objects
        PredicateProcessor predicateProcessor = PredicateProcessor.getInstance();
        Predicate filterPredicate = mapObject.getDatasourceFilterPredicate();
        // Collects the ids of the current search entries before new ones are appended in the loop
        // below.
        Set<String> searchableIds = new HashSet<>();
        if (searchableObject != null && searchableObject.getSearchableChildren() != null) {
            for (SearchableObject searchableChild : searchableObject.getSearchableChildren()) {
                searchableIds.add(searchableChild.getId());
            }
        }
        for (MapElement element : mapElements) {
            boolean isElementSearchable = searchableIds.contains(element.getId());
            // The filter predicate is checked only for elements not already indexed for search.
            // Already indexed ones always go through.
            if (filterPredicate != null && !isElementSearchable &&
                    !predicateProcessor.isTrueForValue(filterPredicate, element)) {
                continue;
            }

            Predicate alwaysVisiblePredicate = mapObject.getAlwaysVisiblePredicate();
            boolean isLayerAlwaysVisible = false;
            if (isElementSearchable) {
                isLayerAlwaysVisible = element.isAlwaysVisible();
            } else {
                if (alwaysVisiblePredicate != null) {
                    isLayerAlwaysVisible = predicateProcessor.isTrueForValue(alwaysVisiblePredicate, element);
                }
            }
            element.setAlwaysVisible(isLayerAlwaysVisible);
            // The always-visible flag can only force an element visible. Unlike the other
            // subscriptions, this method never hides an element because the layer is hidden.
            if (isLayerAlwaysVisible) {
                element.setVisible(true);
            }

            if (searchableObject != null && element.isSearchable()) {
                searchableObject.getSearchableChildren().add(new MapElementSearchableObject(element));
            }

            if (element instanceof MapObjectMapElement) {
                MapObjectMapElement object = (MapObjectMapElement) element;
                if (mapObject.getChildrenSummary() != null) {
                    object.getMapObject().setSummary(mapObject.getChildrenSummary());
                }

                if (mapObject.isChildrenHideable()) {
                    object.getMapObject().setHideable(true);
                }

                if (mapObject.isChildrenReviewable()) {
                    object.getMapObject().setReviewableState(MapObject.ReviewableState.REVIEWABLE);
                }

                if (object.getMapObject().isInteractive() && !mapObject.isInteractive()) {
                    object.getMapObject().setInteractive(false);
                }

                if (mapObject.getQualifierLabel() != null) {
                    object.getMapObject().setQualifierLabel(mapObject.getQualifierLabel());
                }

                if (mapObject.getAccentColor() != null) {
                    object.getMapObject().setAccentColor(mapObject.getAccentColor());
                }

                // Editable and subscribable are always copied from the parent, so they can also be
                // turned off. Suggestible is only ever set to true, and only when the parent is
                // suggestible and the user is authenticated.
                object.getMapObject().setEditable(mapObject.isEditable());

                if (mapObject.isSuggestible() && this.authenticationManager.isUserAuthenticated()) {
                    object.getMapObject().setSuggestible(true);
                }

                if (mapObject.getPlaceInformation() != null) {
                    object.getMapObject().setPlaceInformation(mapObject.getPlaceInformation());
                }

                object.getMapObject().setSubscribable(mapObject.isSubscribable());
                // When the parent does not allow the status default style, the child's status
                // style is also cleared to null.
                object.getMapObject().setCanApplyStatusDefaultStyle(mapObject.canApplyStatusDefaultStyle());
                if (!mapObject.canApplyStatusDefaultStyle()) {
                    object.getMapObject().setStatusStyle(null);
                }

                // Each processed MapObjectMapElement adds its object as a child, and a later
                // emission does not repeat this for it because its id is then among the children.
                mapObject.addChild(object.getMapObject());
            }
        }
    }

    /**
     * Runs updateLayerObjectState once with an empty list before subscribing, then on every
     * non-empty emission of the root stream. An empty or null emission resets the search entries
     * and clears the children, the same as the EVOUALA_DATASOURCE subscription does.
     */
    protected void subscribeLayersForEvoualaJSONDatasource(Datasource datasource, MapObject mapObject,
                                                           List<MapDataStream<?>> dataStreams,
                                                           List<SearchableObject> searchableObjects) {
        // Update the layer object initially
        updateLayerObjectState(mapObject, searchableObjects, new ArrayList<>());

        // Make sure to update the layer object everytime the data stream provides updated data
        EvoualaJSONMapDataStream stream = (EvoualaJSONMapDataStream) UnsafeCastUtils.cast(findDataStreamById(datasource.getId(), dataStreams));
        if (stream != null) {
            stream.observeChanges().subscribe(new BaseObserver<List<MapElement>>() {
                @Override
                public void next(List<MapElement> value) {
                    super.next(value);
                    // Only non-empty emissions go through the incremental update. Any other
                    // emission empties the layer.
                    if (value != null && !value.isEmpty()) {
                        updateLayerObjectState(mapObject, searchableObjects, value);
                    } else {
                        MapObjectLayerSearchableObject searchableObject = findSearchableObjectForLayer(mapObject, searchableObjects);
                        if (searchableObject != null) {
                            searchableObject.setSearchableChildren(new ArrayList<>());
                        }
                        mapObject.getChildren().clear();
                    }
                }
            });
        }
    }

    /**
     * Returns the elements of newMapElements whose ids have no matching child MapObject, keeping
     * their order. An id map makes each check constant time. Duplicate child ids collapse into one
     * key, which does not matter because only key presence is tested.
     */
    private List<MapElement> tidyLayerObjects(List<MapObject> layerObjects, List<SearchableObject> searchableContent, List<MapElement> newMapElements) {
        // Get new map elements that are not yet being represented by map objects
        List<MapElement> newMapElementsDiff = new ArrayList<>();
        // Map for giving faster access to map objects
        HashMap<String, MapObject> mapObjectsMap = new HashMap<>();

        for (MapObject object : layerObjects) {
            mapObjectsMap.put(object.getId(), object);
        }

        for (MapElement newElement : newMapElements) {
            MapObject mapObject = mapObjectsMap.get(newElement.getId());
            if (mapObject == null) {
                newMapElementsDiff.add(newElement);
            }
        }

        return newMapElementsDiff;
    }

    /**
     * Removes every search entry whose id equals the MapObject's id. Entries with a null id are
     * never removed, and a null list does nothing.
     */
    private void removeSearchableObject(MapObject mapObject, List<SearchableObject> searchableContent) {
        if (searchableContent != null) {
            searchableContent.removeIf(v -> v.getId() != null && v.getId().equals(mapObject.getId()));
        }
    }

    /**
     * Finds the sibling streams by datasource id with the "_annotations", "_shapes" and
     * "_selectedShapes" suffixes, and names the layers with mapId plus the same suffixes. If the
     * shapes stream is missing, no shape, status, selection or marker layers are built. The marker
     * layers are inserted into generatedLayers, the list returned here.
     */
    protected List<NewMapControlLayer<?>> createLayersForEvoualaSources(ProjectionProxy mapProjection, Map map, String mapId, Datasource datasource,
                                                                        MapObject mapLayer, boolean showStatusVisibleLayers, List<MapDataStream<?>> dataStreams,
                                                                        List<NewMapControlLayer<?>> layers, GenericBitmapRepository bitmapRepository) {
        List<NewMapControlLayer<?>> generatedLayers = new ArrayList<>();

        FilterMapDataStream annotationsStream = (FilterMapDataStream) UnsafeCastUtils.cast(findDataStreamById(
                datasource.getId() + "_annotations", dataStreams));
        if (annotationsStream != null) {
            AnnotationLayer annotationsLayer = new AnnotationLayer(
                    mapId + "_annotations", annotationsStream, null,
                    AnnotationLayer.NORMAL_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                    mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                    mapLayer.getStatusStylePredicates(), this.getStyles(),
                    mapLayer, this.asyncManager, true);
            generatedLayers.add(annotationsLayer);
        }

        FilterMapDataStream shapesStream = (FilterMapDataStream) UnsafeCastUtils.cast(findDataStreamById(
                datasource.getId() + "_shapes", dataStreams));
        // May be null when the sibling is absent. It is then passed on as the selection source of
        // the shape layers and as the data stream of the selected layer.
        LiveMapDataStream selectedShapesStream = (LiveMapDataStream) UnsafeCastUtils.cast(findDataStreamById(
                datasource.getId() + "_selectedShapes", dataStreams));
        if (shapesStream != null) {
            ShapeLayer shapesLayer = new ShapeLayer(
                    mapId + "_shapes", shapesStream, selectedShapesStream,
                    ShapeLayer.NORMAL_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                    mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                    mapLayer.getStatusStylePredicates(), this.getStyles(),
                    mapLayer, this.asyncManager, true, mapLayer.getSymbolStylePredicate());
            generatedLayers.add(shapesLayer);
            // The status-styled twin of the shapes layer exists only when a map is present and
            // status layers are requested. The two layers share the same streams and get opposite
            // visibility.
            if (map != null && showStatusVisibleLayers) {
                ShapeLayer evoualaStatusLayer = new ShapeLayer(
                        mapId + "_statusVisibleShapes", shapesStream, selectedShapesStream,
                        ShapeLayer.STATUS_VISIBLE_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                        mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                        mapLayer.getStatusStylePredicates(), this.getStyles(), mapLayer, this.asyncManager,
                        false, mapLayer.getSymbolStylePredicate());
                // Only the status twin is told to process data from the stream. The normal shapes
                // layer does not get this call.
                evoualaStatusLayer.setProcessDataFromStream(true);
                generatedLayers.add(evoualaStatusLayer);
                // Passing null lets getStatusVisibility pick the first non-hidden status map
                // layer. For example, if that layer is saved as activated, the normal shapes layer
                // is hidden and the status layer is shown.
                boolean isAnyStatusVisible = this.getStatusVisibility(null, this.getMapBundleId(), this.getMapId());
                shapesLayer.setVisible(!isAnyStatusVisible);
                evoualaStatusLayer.setVisible(isAnyStatusVisible);
            }

            // Draws only the contents of the selection stream, in the selected style, and has no
            // selection source of its own.
            ShapeLayer selectedLayer = new ShapeLayer(
                    mapId + "_selectedShapes", selectedShapesStream, null,
                    ShapeLayer.SELECTED_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                    mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                    mapLayer.getStatusStylePredicates(), this.getStyles(), mapLayer, this.asyncManager,
                    false, mapLayer.getSymbolStylePredicate());
            generatedLayers.add(selectedLayer);

            // Both marker builders read the same shapes stream and filter predicate. Each adds its
            // stream to dataStreams and inserts its layer after the last shape or annotation layer
            // in generatedLayers.
            this.extractDistanceMarkersDataStreamAndLayer(
                    bitmapRepository, mapProjection, map, shapesStream,
                    mapLayer, mapLayer.getDatasourceFilterPredicate(), dataStreams, generatedLayers);

            this.extractLabelMarkersDataStreamAndLayer(
                    bitmapRepository, mapProjection, map, shapesStream,
                    mapLayer, mapLayer.getDatasourceFilterPredicate(), dataStreams, generatedLayers);
        }

        return generatedLayers;
    }

    /**
     * Subscribes to the GeoJSON root stream and then builds the same set of layers as the Evouala
     * path. Each emission rebuilds the layer's children from scratch. Search entries, however, are
     * built only while the layer's searchable object has none. Differences from the Evouala path:
     * the normal shapes layer passes false for its boolean flag, the status twin is created
     * whenever showStatusVisibleLayers is set, and the starting visibility is split only when a
     * map is present.
     */
    protected List<NewMapControlLayer<?>> createLayersForGeoJSONDatasource(
            String mapId, Datasource datasource, MapObject mapLayer,
            List<MapDataStream<?>> dataStreams, List<NewMapControlLayer<?>> layers,
            List<SearchableObject> searchableObjects, ProjectionProxy mapProjection,
            GenericBitmapRepository bitmapRepository, boolean showStatusVisibleLayers, Map map) {
        GeoJSONMapDataStream stream = (GeoJSONMapDataStream) UnsafeCastUtils.cast(findDataStreamById(datasource.getId(), dataStreams));
        if (stream != null) {
            stream.observeChanges().subscribe(new BaseObserver<List<MapElement>>() {
                @Override
                public void next(List<MapElement> value) {
                    super.next(value);
                    // Cleared on every emission, null included, so a null emission leaves the
                    // layer with no children.
                    mapLayer.getChildren().clear();
                    if (value != null) {
                        for (MapElement element : value) {
                            if (element instanceof MapObjectMapElement) {
                                MapObjectMapElement object = (MapObjectMapElement) element;
                                if (mapLayer.getChildrenSummary() != null) {
                                    object.getMapObject().setSummary(mapLayer.getChildrenSummary());
                                }

                                if (mapLayer.isChildrenHideable()) {
                                    object.getMapObject().setHideable(true);
                                }

                                if (object.getMapObject().isInteractive() && !mapLayer.isInteractive()) {
                                    object.getMapObject().setInteractive(false);
                                }

                                mapLayer.addChild(object.getMapObject());
                            }
                        }
                    }

                    MapObjectLayerSearchableObject searchableObject = findSearchableObjectForLayer(mapLayer, searchableObjects);
                    // Search entries are built only once, on the first non-null emission after the
                    // searchable object is found with no children. Later emissions do not refresh
                    // them.
                    if (value != null && searchableObject != null && !searchableObject.hasSearchableChildren()) {
                        List<SearchableObject> searchableChildren = new ArrayList<>();
                        PredicateProcessor predicateProcessor = PredicateProcessor.getInstance();
                        Predicate filterPredicate = mapLayer.getDatasourceFilterPredicate();
                        for (MapElement element : value) {
                            if (filterPredicate != null) {
                                if (!predicateProcessor.isTrueForValue(filterPredicate, element)) {
                                    continue;
                                }
                            }

                            Predicate alwaysVisiblePredicate = mapLayer.getAlwaysVisiblePredicate();
                            boolean isLayerAlwaysVisible = false;
                            if (alwaysVisiblePredicate != null) {
                                isLayerAlwaysVisible = predicateProcessor.isTrueForValue(alwaysVisiblePredicate, element);
                            }
                            element.setAlwaysVisible(isLayerAlwaysVisible);
                            boolean isLayerHidden = false;
                            // Uses the same rule as the Evouala subscription: an element is hidden
                            // only when the layer is hidden and the always-visible predicate is
                            // false for it.
                            if (!isLayerAlwaysVisible && mapLayer.isHidden()) {
                                isLayerHidden = true;
                            }
                            element.setVisible(!isLayerHidden);
                            if (element.isSearchable()) {
                                searchableChildren.add(new MapElementSearchableObject(element));
                            }
                        }
                        // The new list replaces the searchable children in one step, and only
                        // elements that passed the filter and are searchable are included.
                        searchableObject.setSearchableChildren(searchableChildren);
                    }
                }
            });
        }

        List<NewMapControlLayer<?>> generatedLayers = new ArrayList<>();

        FilterMapDataStream annotationsStream = (FilterMapDataStream) UnsafeCastUtils.cast(findDataStreamById(
                datasource.getId() + "_annotations", dataStreams));
        if (annotationsStream != null) {
            AnnotationLayer annotationsLayer = new AnnotationLayer(
                    mapId + "_annotations", annotationsStream, null,
                    AnnotationLayer.NORMAL_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                    mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                    mapLayer.getStatusStylePredicates(), this.getStyles(),
                    mapLayer, this.asyncManager, true);
            generatedLayers.add(annotationsLayer);
        }

        FilterMapDataStream shapesStream = (FilterMapDataStream) UnsafeCastUtils.cast(findDataStreamById(
                datasource.getId() + "_shapes", dataStreams));
        LiveMapDataStream selectedShapesStream = (LiveMapDataStream) UnsafeCastUtils.cast(findDataStreamById(
                datasource.getId() + "_selectedShapes", dataStreams));
        if (shapesStream != null) {
            ShapeLayer shapesLayer = new ShapeLayer(
                    mapId + "_shapes", shapesStream, selectedShapesStream,
                    ShapeLayer.NORMAL_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                    mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                    mapLayer.getStatusStylePredicates(), this.getStyles(),
                    mapLayer, this.asyncManager, false, mapLayer.getSymbolStylePredicate());
            generatedLayers.add(shapesLayer);
            // The status twin is built whenever it is requested. Its visibility against the normal
            // shapes layer is set only when a map is available to resolve status visibility.
            if (showStatusVisibleLayers) {
                ShapeLayer evoualaStatusLayer = new ShapeLayer(
                        mapId + "_statusVisibleShapes", shapesStream, selectedShapesStream,
                        ShapeLayer.STATUS_VISIBLE_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                        mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                        mapLayer.getStatusStylePredicates(), this.getStyles(), mapLayer, this.asyncManager,
                        false, mapLayer.getSymbolStylePredicate());
                evoualaStatusLayer.setProcessDataFromStream(true);
                generatedLayers.add(evoualaStatusLayer);
                if (map != null) {
                    boolean isAnyStatusVisible = this.getStatusVisibility(null, this.getMapBundleId(), this.getMapId());
                    shapesLayer.setVisible(!isAnyStatusVisible);
                    evoualaStatusLayer.setVisible(isAnyStatusVisible);
                }
            }
            ShapeLayer selectedLayer = new ShapeLayer(
                    mapId + "_selectedShapes", selectedShapesStream, null,
                    ShapeLayer.SELECTED_STYLE, mapProjection, mapLayer.getDatasourceFilterPredicate(),
                    mapLayer.getStylePredicates(), mapLayer.getSelectedStylePredicates(),
                    mapLayer.getStatusStylePredicates(), this.getStyles(), mapLayer, this.asyncManager,
                    false, mapLayer.getSymbolStylePredicate());
            generatedLayers.add(selectedLayer);

            this.extractDistanceMarkersDataStreamAndLayer(
                    bitmapRepository, mapProjection, map, shapesStream,
                    mapLayer, mapLayer.getDatasourceFilterPredicate(), dataStreams, generatedLayers);

            this.extractLabelMarkersDataStreamAndLayer(
                    bitmapRepository, mapProjection, map, shapesStream,
                    mapLayer, mapLayer.getDatasourceFilterPredicate(), dataStreams, generatedLayers);
        }

        return generatedLayers;
    }

    /**
     * Builds a distance-marker stream and layer when either the MapObject or the map enables
     * distance markers. Each setting uses the object's value when it is set (positive for numbers,
     * non-null for objects) and the map's value otherwise. The size comes from the label-marker
     * size settings. The new stream is appended to the caller's dataStreams and the layer is
     * inserted into layers.
     */
    protected void extractDistanceMarkersDataStreamAndLayer(GenericBitmapRepository bitmapRepository, ProjectionProxy mapProjection, Map map,
                                                            MapDataStream<Shape> shapesStream, MapObject mapObject, Predicate predicate,
                                                            List<MapDataStream<?>> dataStreams, List<NewMapControlLayer<?>> layers) {
        if (mapObject.isShowDistanceMarkers() || map.isShowDistanceMarkers()) {
            int distanceThreshold = mapObject.getDistanceMarkerDistanceThreshold() > 0 ? mapObject.getDistanceMarkerDistanceThreshold() : map.getDistanceMarkerDistanceThreshold();
            Color strokeColor = mapObject.getDistanceMarkerStrokeColor() != null ? mapObject.getDistanceMarkerStrokeColor() : map.getDistanceMarkerStrokeColor();
            Color fillColor = mapObject.getDistanceMarkerFillColor() != null ? mapObject.getDistanceMarkerFillColor() : map.getDistanceMarkerFillColor();
            Color labelTextColor = mapObject.getDistanceMarkerLabelTextColor() != null ? mapObject.getDistanceMarkerLabelTextColor() : map.getDistanceMarkerLabelTextColor();
            Size size = mapObject.getLabelMarkerSize() != null ? mapObject.getLabelMarkerSize() : map.getLabelMarkerSize();
            float padding = mapObject.getDistanceMarkerPadding() > 0 ? mapObject.getDistanceMarkerPadding() : map.getDistanceMarkerPadding();
            // Overlap follows the object's setting when the object enables markers. Otherwise it
            // follows the map's setting.
            boolean allowOverlap = mapObject.isShowDistanceMarkers() ? mapObject.isDistanceMarkerAllowOverlap() : map.isShowDistanceMarkers() ? map.isDistanceMarkerAllowOverlap() : false;

            // The random prefix gives each call unique stream and layer ids, for example
            // "<uuid>_<shapes id>_distanceMarkers", so building markers again for the same shapes
            // stream does not produce duplicate ids.
            String idPrefix = UUID.randomUUID().toString();

            // The stream takes shapes from shapesStream, keeps those the predicate admits, and is
            // given 10 and 0 as fixed arguments. The MapObject is stored as its associated layer,
            // which the marker toggle observer checks.
            DistanceMarkerMapDataStream distanceMarkersStream = new DistanceMarkerMapDataStream(
                    idPrefix + "_" + shapesStream.getId() + "_distanceMarkers",
                    shapesStream, this.featureFactory, this.bitmapFactory,
                    bitmapRepository, this.resourceManager, this.asyncManager, predicate,
                    mapProjection, distanceThreshold, strokeColor, fillColor, labelTextColor,
                    10, size, 0, mapObject);
            dataStreams.add(distanceMarkersStream);

            // No style predicates or styles are passed, unlike the label-marker layer, so this
            // layer uses its normal style only.
            AnnotationLayer distanceMarkersLayer = new AnnotationLayer(
                    idPrefix + "_" + shapesStream.getId() + "_distanceMarkers", distanceMarkersStream, null,
                    AnnotationLayer.NORMAL_STYLE, mapProjection, null, null, null, null, null,
                    mapObject, this.asyncManager, true);
            distanceMarkersLayer.setPadding(padding);
            distanceMarkersLayer.setAllowOverlap(allowOverlap);
            // Inserted after the last shape or annotation layer, using the rules of
            // insertLayerAfterLast for annotation layers.
            this.insertLayerAfterLast(distanceMarkersLayer, layers);
            // Visibility is set after insertion and requires both the distance-marker feature to
            // be available and the associated MapObject not to be hidden.
            distanceMarkersLayer.setVisible(this.featureAvailabilityManager.isDistanceMarkersAvailable() && !mapObject.isHidden());
        }
    }

    /**
     * Works like the distance-marker builder but for label markers. It falls back from object to
     * map in the same way, resolves the background file name through resourceManager.getString,
     * and passes the object's style predicates and the spec's styles to the layer.
     */
    protected void extractLabelMarkersDataStreamAndLayer(GenericBitmapRepository bitmapRepository, ProjectionProxy mapProjection, Map map,
                                                         MapDataStream<Shape> shapesStream, MapObject mapObject, Predicate predicate,
                                                         List<MapDataStream<?>> dataStreams, List<NewMapControlLayer<?>> layers) {
        if (mapObject.isShowLabelMarkers() || map.isShowLabelMarkers()) {
            int densityInMeters = mapObject.getLabelMarkerDensityInMeters() > 0 ? mapObject.getLabelMarkerDensityInMeters() : map.getLabelMarkerDensityInMeters();
            Point labelOffset = mapObject.getLabelMarkerLabelOriginOffset() != null ? mapObject.getLabelMarkerLabelOriginOffset() : map.getLabelMarkerLabelOriginOffset();
            int labelTextSize = mapObject.getLabelMarkerLabelTextSize() > 0 ? mapObject.getLabelMarkerLabelTextSize() : map.getLabelMarkerLabelTextSize();
            Color labelTextColor = mapObject.getLabelMarkerLabelTextColor() != null ? mapObject.getLabelMarkerLabelTextColor() : map.getLabelMarkerLabelTextColor();
            String labelBackgroundFileName = mapObject.getLabelMarkerBackgroundFileName() != null ? this.resourceManager.getString(mapObject.getLabelMarkerBackgroundFileName()) : this.resourceManager.getString(map.getLabelMarkerBackgroundFileName());
            Size size = mapObject.getLabelMarkerSize() != null ? mapObject.getLabelMarkerSize() : map.getLabelMarkerSize();
            // Uses the same source choice as overlap: the object's setting when the object enables
            // label markers, otherwise the map's.
            boolean useShapeNameAsLabel = mapObject.isShowLabelMarkers() ? mapObject.isLabelMarkerUseShapeNameAsLabel() : map.isShowLabelMarkers() ? map.isLabelMarkerUseShapeNameAsLabel() : false;
            float padding = mapObject.getLabelMarkerPadding() > 0 ? mapObject.getLabelMarkerPadding() : map.getLabelMarkerPadding();
            boolean allowOverlap = mapObject.isShowLabelMarkers() ? mapObject.isLabelMarkerAllowOverlap() : map.isShowLabelMarkers() ? map.isLabelMarkerAllowOverlap() : false;

            // The UUID prefix keeps label-marker ids unique across calls, in the same way as for
            // distance markers.
            String idPrefix = UUID.randomUUID().toString();

            LabelMarkerMapDataStream labelMarkersStream = new LabelMarkerMapDataStream(
                    idPrefix + "_" + shapesStream.getId() + "_labelMarkers", shapesStream,
                    this.featureFactory, this.bitmapFactory, bitmapRepository, this.asyncManager,
                    predicate, mapProjection, densityInMeters, labelOffset, labelTextSize,
                    labelTextColor, labelBackgroundFileName, useShapeNameAsLabel, size,
                    0, mapObject);
            dataStreams.add(labelMarkersStream);

            AnnotationLayer labelMarkersLayer = new AnnotationLayer(
                    idPrefix + "_" + shapesStream.getId() + "_labelMarkers", labelMarkersStream, null,
                    AnnotationLayer.NORMAL_STYLE, mapProjection, null,
                    mapObject.getStylePredicates(), mapObject.getSelectedStylePredicates(),
                    mapObject.getStatusStylePredicates(), this.getStyles(),
                    mapObject, this.asyncManager, true);
            labelMarkersLayer.setPadding(padding);
            labelMarkersLayer.setAllowOverlap(allowOverlap);
            this.insertLayerAfterLast(labelMarkersLayer, layers);
            // Shown only when the label-marker feature is available and the associated MapObject
            // is not hidden.
            labelMarkersLayer.setVisible(this.featureAvailabilityManager.isLabelMarkersAvailable() && !mapObject.isHidden());
        }
    }

    /**
     * Removes every "_shapes" occurrence from the id and reports whether any layer id starts with
     * the rest and ends with "_statusVisibleShapes". For example, "m1_shapes" becomes "m1", which
     * matches "m1_statusVisibleShapes". A null id returns false.
     */
    private boolean isLayerHavingAssociatedStatusVisibleLayer(String layerId, List<NewMapControlLayer<?>> layers) {
        if (layerId != null) {
            String layerIdBeginning = layerId.replace("_shapes", "");
            for (NewMapControlLayer<?> layer : layers) {
                String lId = layer.getId();
                if (lId != null) {
                    if (lId.startsWith(layerIdBeginning) && lId.endsWith("_statusVisibleShapes")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Must run before setStatusMapLayerVisibility can re-apply saved status visibility. The flag
     * is set only after the initial visibility pass finishes its synchronous part.
     */
    public void applySavedState(String mapBundleId, String mapId, List<MapLayer> mapLayersObjects) {
        this.initializeMapLayersVisibilityAttribute(mapBundleId, mapId, mapLayersObjects);
        this.hasAppliedSavedState = true;
    }

    public boolean hasAppliedSavedState() {
        return this.hasAppliedSavedState;
    }

    /**
     * Applies saved or default visibility to each hideable MapLayer. The local named
     * initialHiddenValue holds the saved "activated" flag, and the layer is set to hidden =
     * !activated. For example, a saved true shows the layer, and with no saved entry the layer
     * follows its default hidden flag. Layers that need a purchase have their saved entry removed
     * and use the default. Style layers that would be shown wait for a network check. Once a
     * visible exclusive status layer is found, status layers without saved state keep their
     * current hidden value.
     */
    protected void initializeMapLayersVisibilityAttribute(String mapBundleId, String mapId, List<MapLayer> availableMapLayers) {
        boolean exclusiveLayerFound = false;
        for (MapLayer selfMapLayer : availableMapLayers) {
            String featureId = this.getMapLayerFeatureId(selfMapLayer);
            Boolean initialHiddenValue = this.appStateManager.isFeatureActivated(mapBundleId, mapId, featureId);
            boolean hasSavedState = initialHiddenValue != null;

            // For features that are not available, a saved entry is deleted so that the default
            // applies now and on later reads.
            if (this.featureNeedsToBePurchased(selfMapLayer)) {
                if (initialHiddenValue != null) {
                    this.appStateManager.removeFeatureRegistry(mapBundleId, mapId, featureId);
                }
                initialHiddenValue = !selfMapLayer.getDefaultHidden();
            } else {
                if (initialHiddenValue == null) {
                    initialHiddenValue = !selfMapLayer.getDefaultHidden();
                }
            }
            if (selfMapLayer.isHideable()) {
                // Asynchronous: the loop continues before the callback runs. On a GOOD result the
                // layer is shown without saving anything. On any other result or a failure, the
                // layer is saved as deactivated and hidden.
                if (selfMapLayer.isForMapObjectMapboxStyle() && initialHiddenValue) {
                    this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                        @Override
                        public void handleSuccess(NetworkManager.NetworkConnectionQuality result) {
                            if (result.equals(NetworkManager.NetworkConnectionQuality.GOOD)) {
                                selfMapLayer.setHiddenAndNotifyChanges(false);
                            } else {
                                appStateManager.setFeatureActivated(mapBundleId, mapId, featureId, false);
                                selfMapLayer.setHiddenAndNotifyChanges(true);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            appStateManager.setFeatureActivated(mapBundleId, mapId, featureId, false);
                            selfMapLayer.setHiddenAndNotifyChanges(true);
                        }
                    });
                } else {
                    // When status cannot be shown at all, status layers are skipped entirely,
                    // including the exclusive bookkeeping.
                    if (selfMapLayer.isForMapObjectStatus() && !this.featureAvailabilityManager.canShowMapObjectStatus()) {
                        continue;
                    }
                    // Saved state is always applied. Without it, a status layer is changed only
                    // until an exclusive one has been found visible, and non-status layers are
                    // always changed.
                    if (hasSavedState || !exclusiveLayerFound || !selfMapLayer.isForMapObjectStatus()) {
                        selfMapLayer.setHiddenAndNotifyChanges(!initialHiddenValue);
                    }
                    // Only a status layer that ends up visible and whose status is exclusive sets
                    // the flag, which then protects the status layers that follow in list order.
                    if (!selfMapLayer.isHidden()) {
                        if (selfMapLayer.isForMapObjectStatus()) {
                            EvoualaStatus status = selfMapLayer.getEvoualaStatus();
                            if (status != null) {
                                if (status.isExclusive()) {
                                    exclusiveLayerFound = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the layer's category is gated by a feature that is unavailable: status (either
     * status check failing), distance markers, label markers, or premium layers.
     */
    private boolean featureNeedsToBePurchased(MapLayer mapLayer) {
        return ((mapLayer.isForMapObjectStatus() &&
                (!this.featureAvailabilityManager.canShowMapObjectStatus() ||
                        !this.featureAvailabilityManager.isShowHideStatusAvailable())) ||
                (mapLayer.isForMapObjectDistanceMarkers() && !this.featureAvailabilityManager.isDistanceMarkersAvailable()) ||
                (mapLayer.isForMapObjectLabelMarkers() && !this.featureAvailabilityManager.isLabelMarkersAvailable()) ||
                (mapLayer.isPremium() && !this.featureAvailabilityManager.isShowPremiumMapLayersAvailable()));
    }

    /**
     * Iterates over a copy of the map's layer list and returns the status layers in their original
     * order. A null map or layer list gives an empty list.
     */
    protected List<MapLayer> getStatusMapLayer() {
        List<MapLayer> statusMapLayers = new ArrayList<>();
        if (this.map != null && this.map.getMapLayers() != null) {
            for (MapLayer ml : new ArrayList<>(this.map.getMapLayers())) {
                if (ml.isForMapObjectStatus()) {
                    statusMapLayers.add(ml);
                }
            }
        }
        return statusMapLayers;
    }

    /**
     * Resets every status layer's default hidden flag to the map's status default. It re-applies
     * visibility from getStatusVisibility only after saved state has been applied and only until a
     * visible exclusive status layer is found. Layers after that one keep their current hidden
     * value.
     */
    protected void setStatusMapLayerVisibility(String mapBundleId, String mapId) {
        List<MapLayer> availableMapLayers = this.getStatusMapLayer();

        boolean exclusiveLayerFound = false;

        for (MapLayer selfMapLayer : availableMapLayers) {
            selfMapLayer.setDefaultHidden(!this.getStatusDefaultVisibility());
            if (!exclusiveLayerFound && this.hasAppliedSavedState()) {
                selfMapLayer.setHiddenAndNotifyChanges(!this.getStatusVisibility(selfMapLayer, mapBundleId, mapId));
            }
            if (!exclusiveLayerFound && selfMapLayer.isForMapObjectStatus()) {
                EvoualaStatus status = selfMapLayer.getEvoualaStatus();
                if (status != null) {
                    if (status.isExclusive()) {
                        if (!selfMapLayer.isHidden()) {
                            exclusiveLayerFound = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Like setStatusMapLayerVisibility but without the saved-state gate and without touching
     * default flags. For each status layer that has no saved entry, it also saves the current
     * visibility as the activated flag. This saving happens even after an exclusive layer has been
     * found.
     */
    protected void setStatusMapLayerInitialVisibility(String mapBundleId, String mapId) {
        List<MapLayer> availableMapLayers = this.getStatusMapLayer();

        boolean exclusiveLayerFound = false;

        for (MapLayer selfMapLayer : availableMapLayers) {
            if (!exclusiveLayerFound) {
                selfMapLayer.setHiddenAndNotifyChanges(!this.getStatusVisibility(selfMapLayer, mapBundleId, mapId));
            }

            String featureId = this.getMapLayerFeatureId(selfMapLayer);
            Boolean initialHiddenValue = this.appStateManager.isFeatureActivated(mapBundleId, mapId, featureId);
            if (initialHiddenValue == null) {
                this.appStateManager.setFeatureActivated(mapBundleId, mapId, featureId, !selfMapLayer.isHidden());
            }

            if (!exclusiveLayerFound && selfMapLayer.isForMapObjectStatus()) {
                EvoualaStatus status = selfMapLayer.getEvoualaStatus();
                if (status != null) {
                    if (status.isExclusive()) {
                        if (!selfMapLayer.isHidden()) {
                            exclusiveLayerFound = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false whenever status cannot be shown. Otherwise it reads the saved activated flag
     * of the given layer, or with null, of the first non-hidden status layer, falling back to the
     * first status layer. If nothing is saved or there are no status layers, the map's status
     * default is used. For example, with [A hidden, B visible] and nothing saved for B, the result
     * is the map default.
     */
    protected boolean getStatusVisibility(MapLayer statusMapLayer, String mapBundleId, String mapId) {
        boolean isAnyStatusVisible = false;

        if (this.featureAvailabilityManager.canShowMapObjectStatus()) {
            if (statusMapLayer == null) {
                List<MapLayer> statusMapLayers = this.getStatusMapLayer();
                if (statusMapLayers.size() > 0) {
                    statusMapLayer = statusMapLayers.get(0);
                    for (MapLayer layer : statusMapLayers) {
                        if (!layer.isHidden()) {
                            statusMapLayer = layer;
                            break;
                        }
                    }
                }
            }

            Boolean savedIsAnyStatusVisible = null;
            if (statusMapLayer != null) {
                savedIsAnyStatusVisible = this.appStateManager.isFeatureActivated(mapBundleId, mapId, this.getMapLayerFeatureId(statusMapLayer));
            }
            isAnyStatusVisible = savedIsAnyStatusVisible != null ? savedIsAnyStatusVisible : this.getStatusDefaultVisibility();
        }

        return isAnyStatusVisible;
    }

    /**
     * With no map, status counts as visible by default.
     */
    protected boolean getStatusDefaultVisibility() {
        return this.map != null ? this.map.isStatusVisibleByDefault() : true;
    }

    /**
     * The key used in saved state: the linked map object layer id, else the title's "en" value,
     * else null.
     */
    private String getMapLayerFeatureId(MapLayer statusMapLayer) {
        String layerId = statusMapLayer.getLinkedMapObjectLayerId();
        if (layerId == null) {
            layerId = statusMapLayer.getTitle() != null ? statusMapLayer.getTitle().get("en") : null;
        }
        return layerId;
    }

    /**
     * Only hideable objects with a saved entry are changed, and hidden is set to the opposite of
     * the saved activated flag.
     */
    protected void initializeSearchableObjectsVisibilityAttribute(String mapBundleId, String mapId, MapObject mapObject) {
        if (mapObject.isHideable() && this.appStateManager.isFeatureActivated(mapBundleId, mapId, mapObject.getId()) != null) {
            mapObject.setHidden(!this.appStateManager.isFeatureActivated(mapBundleId, mapId, mapObject.getId()));
        }
    }

    /**
     * For group objects only the children get the saved visibility, not the group itself. Other
     * objects are set directly. Objects without a saved entry are left as they are.
     */
    protected void initializeSearchableObjectsVisibilityAttribute(String mapBundleId, String mapId, List<SearchableObject> mapSearchableObjects) {
        for (SearchableObject searchableObject : mapSearchableObjects) {
            if (searchableObject instanceof GroupSearchableObject) {
                if (searchableObject.getAllChildren() != null) {
                    for (SearchableObject child : searchableObject.getAllChildren()) {
                        if (this.appStateManager.isFeatureActivated(mapBundleId, mapId, child.getId()) != null) {
                            child.setVisible(this.appStateManager.isFeatureActivated(mapBundleId, mapId, child.getId()));
                        }
                    }
                }
            } else {
                if (this.appStateManager.isFeatureActivated(mapBundleId, mapId, searchableObject.getId()) != null) {
                    searchableObject.setVisible(this.appStateManager.isFeatureActivated(mapBundleId, mapId, searchableObject.getId()));
                }
            }
        }
    }

    /**
     * Attaches an observer to each hideable MapLayer that reacts to changes of its "hidden" field.
     * Each change is saved as activated = !hidden. A linked layer then toggles the matching render
     * layers, or tells the delegate when none match. An unlinked status layer swaps the normal and
     * status-styled shape layers and enforces exclusivity. Unlinked marker layers toggle every
     * distance or label marker layer whose associated object is not hidden.
     */
    protected void subscribeToMapLayersVisibilityAttribute(List<MapLayer> mapLayersObjects,
                                                           IndexedList<MapObject> mapObjects,
                                                           List<NewMapControlLayer<?>> extractedLayers,
                                                           List<MapLayer> extractedMapLayers) {
        if (mapLayersObjects != null) {
            for (MapLayer selfMapLayer : mapLayersObjects) {
                if (selfMapLayer.isHideable()) {
                    BaseObserver<ObjectData<?, ?>> layerVisibilityObserver = new BaseObserver<ObjectData<?, ?>>() {
                        @Override
                        public void next(ObjectData<?, ?> value) {
                            // Changes to any other field are ignored here but still passed to
                            // super.next at the end.
                            if ("hidden".equals(value.getFieldName())) {
                                String featureId = getMapLayerFeatureId(selfMapLayer);

                                // Uses the same keying as
                                // lookForRelatedLayersToSwitchVisibilityFor, so the application-id
                                // fallback writes to the entry that other readers also use.
                                if (getMapBundleId() == null && getMapId() == null) {
                                    appStateManager.setFeatureActivated(String.valueOf(getApplicationId()), "", featureId, !(Boolean) value.getNewValue());
                                } else {
                                    appStateManager.setFeatureActivated(getMapBundleId(), getMapId(), featureId, !(Boolean) value.getNewValue());
                                }

                                boolean switchEvaluated = false;
                                // Toggle the visibility of the related layer objects if need be
                                if (selfMapLayer.getLinkedMapObjectLayerId() != null) {
                                    for (NewMapControlLayer<?> layer : extractedLayers) {
                                        // Matches the render layer whose id equals the linked id
                                        // or starts with it followed by "_", so a single MapLayer
                                        // can drive the annotation, shape and other layers named
                                        // after it.
                                        if (ObjectUtils.areValuesEqual(layer.getId(), selfMapLayer.getLinkedMapObjectLayerId()) ||
                                                layer.getId().startsWith(selfMapLayer.getLinkedMapObjectLayerId() + "_")) {
                                            // Showing a style layer first checks network quality.
                                            // Only a GOOD result switches it on. Otherwise an
                                            // alert appears and closing it resets the UI switch to
                                            // hidden. Hiding a style layer, or toggling any other
                                            // layer, switches at once.
                                            if (layer instanceof MapboxStyleLayer && !(Boolean) value.getNewValue()) {
                                                networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                                                    @Override
                                                    public void handleSuccess(NetworkManager.NetworkConnectionQuality result) {
                                                        if (result.equals(NetworkManager.NetworkConnectionQuality.GOOD)) {
                                                            switchLayersVisibility(mapObjects, extractedLayers, layer, (Boolean) value.getNewValue());
                                                        } else {
                                                            alertManager.showAlertWithOKButton(
                                                                    resourceManager.getString(BaseMapSpecResources.STYLE_DOWNLOAD_UNAVAILABLE_TITLE),
                                                                    resourceManager.getString(BaseMapSpecResources.STYLE_DOWNLOAD_UNAVAILABLE_MESSAGE),
                                                                    new AlertWithOkButtonControl.OnCloseListener() {
                                                                        @Override
                                                                        public void handleClose() {
                                                                            switchLayerSwitch(layer, true);
                                                                        }
                                                                    }
                                                            );
                                                        }
                                                    }

                                                    @Override
                                                    public void handleFailure(OndagoError error) {
                                                        alertManager.showAlertWithOKButton(
                                                                resourceManager.getString(BaseMapSpecResources.STYLE_DOWNLOAD_UNAVAILABLE_TITLE),
                                                                resourceManager.getString(BaseMapSpecResources.STYLE_DOWNLOAD_UNAVAILABLE_MESSAGE),
                                                                new AlertWithOkButtonControl.OnCloseListener() {
                                                                    @Override
                                                                    public void handleClose() {
                                                                        switchLayerSwitch(layer, true);
                                                                    }
                                                                }
                                                        );
                                                    }
                                                });
                                            } else {
                                                switchLayersVisibility(mapObjects, extractedLayers, layer, (Boolean) value.getNewValue());
                                            }
                                            // Counts as handled as soon as a render layer matches,
                                            // even while a network check is still pending.
                                            switchEvaluated = true;
                                        }
                                    }

                                    // When no render layer matches the linked id, the delegate is
                                    // told the linked id and the new visible state, which is the
                                    // opposite of the hidden value.
                                    if (!switchEvaluated) {
                                        MapSpecDelegate delegate = getDelegate();
                                        if (delegate != null) {
                                            delegate.handleLayerVisibilityChanged(selfMapLayer.getLinkedMapObjectLayerId(), !(Boolean) value.getNewValue());
                                        }
                                        switchEvaluated = true;
                                    }

                                    if (!switchEvaluated) {
                                        MapSpecDelegate delegate = getDelegate();
                                        if (delegate != null) {
                                            delegate.handleLayerVisibilityChanged(selfMapLayer.getLinkedMapObjectLayerId(), !(Boolean) value.getNewValue());
                                        }
                                    }
                                } else {
                                    // For status layers, switchValue is the new hidden value. When
                                    // hiding, it is forced to false if any status map layer is
                                    // still visible, so the status display remains.
                                    if (selfMapLayer.isForMapObjectStatus()) {
                                        boolean switchValue = (Boolean) value.getNewValue();
                                        // When hiding a status layer, keep the status display if another status layer is still visible
                                        if (switchValue) {
                                            for (MapLayer ml : extractedMapLayers) {
                                                if (ml.isForMapObjectStatus() && !ml.isHidden()) {
                                                    switchValue = false;
                                                    break;
                                                }
                                            }
                                        }
                                        // Toggle the "_shapes" layers that have an associated "_statusVisibleShapes" layer, and the latter inversely
                                        for (NewMapControlLayer<?> layer : extractedLayers) {
                                            // For each "_shapes" layer that has a status twin:
                                            // when switchValue is false, a hidden layer becomes
                                            // visible and a visible one becomes hidden. When it is
                                            // true, the layer is shown. Map layers linked to that
                                            // shapes layer are then marked not hidden.
                                            if (layer.getId().endsWith("_shapes")) {
                                                if (isLayerHavingAssociatedStatusVisibleLayer(layer.getId(), extractedLayers)) {
                                                    if (!switchValue && !layer.isVisible()) {
                                                        layer.setVisible(true);
                                                    } else {
                                                        layer.setVisible(switchValue);
                                                    }
                                                    for (MapLayer eml : extractedMapLayers) {
                                                        if (eml.getLinkedMapObjectLayerId() != null && layer.getId().startsWith(eml.getLinkedMapObjectLayerId() + "_")) {
                                                            eml.setHidden(false);
                                                        }
                                                    }
                                                }
                                            }
                                            // The status-styled twins take the opposite of
                                            // switchValue, so they show when a status layer stays
                                            // visible.
                                            if (layer.getId().endsWith("_statusVisibleShapes")) {
                                                layer.setVisible(!switchValue);
                                            }
                                        }
                                        // If enabling one of the status layers, and it's exclusive, then disable all the other status layers
                                        if (!(Boolean) value.getNewValue()) {
                                            EvoualaStatus status = selfMapLayer.getEvoualaStatus();
                                            if (status != null) {
                                                if (status.isExclusive()) {
                                                    List<MapLayer> ml = getMapLayers();
                                                    for (MapLayer sml : ml) {
                                                        if (sml.isForMapObjectStatus() && !sml.equals(selfMapLayer) && sml.getEvoualaStatus() != null && sml.getEvoualaStatus().isExclusive()) {
                                                            sml.setHiddenAndNotifyChanges(true);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Pushes this status layer's state to the UI after the
                                        // render layers have been adjusted.
                                        selfMapLayer.notifyChangesToTheUI();
                                    } else if (selfMapLayer.isForMapObjectDistanceMarkers()) {
                                        // Marker layers are found by their stream type, not their
                                        // id. Those whose associated layer object is hidden are
                                        // left as they are, so a hidden layer's markers stay
                                        // hidden.
                                        for (NewMapControlLayer<?> layer : extractedLayers) {
                                            MapDataStream<?> dataStream = layer.getDataStream();
                                            if (dataStream instanceof DistanceMarkerMapDataStream) {
                                                MapObject associatedLayer = ((DistanceMarkerMapDataStream) dataStream).getAssociatedLayer();
                                                if (associatedLayer == null || !associatedLayer.isHidden()) {
                                                    layer.setVisible(!(Boolean) value.getNewValue());
                                                }
                                            }
                                        }
                                    } else if (selfMapLayer.isForMapObjectLabelMarkers()) {
                                        for (NewMapControlLayer<?> layer : extractedLayers) {
                                            MapDataStream<?> dataStream = layer.getDataStream();
                                            if (dataStream instanceof LabelMarkerMapDataStream) {
                                                MapObject associatedLayer = ((LabelMarkerMapDataStream) dataStream).getAssociatedLayer();
                                                if (associatedLayer == null || !associatedLayer.isHidden()) {
                                                    layer.setVisible(!(Boolean) value.getNewValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Called last for every value, after any handling above has run.
                            super.next(value);
                        }
                    };
                    // Kept so that the unsubscribe method can detach it. Subscribing twice without
                    // unsubscribing adds a second observer to each layer.
                    this.mapLayersVisibilityObservers.add(layerVisibilityObserver);
                    selfMapLayer.subscribe(layerVisibilityObserver);
                }
            }
        }
    }

    /**
     * Tries to detach every stored observer from every hideable layer, then empties the list. With
     * a null list nothing is detached and the list is kept.
     */
    protected void unsubscribeToMapLayersVisibilityAttribute(List<MapLayer> mapLayersObjects) {
        if (mapLayersObjects != null) {
            for (MapLayer selfMapLayer : mapLayersObjects) {
                if (selfMapLayer.isHideable()) {
                    for (Observer<ObjectData<?, ?>> observer : this.mapLayersVisibilityObservers) {
                        selfMapLayer.unsubscribe(observer);
                    }
                }
            }
            this.mapLayersVisibilityObservers.clear();
        }
    }

    /**
     * Scans for the last annotation layer and the last shape layer. Any other layer type moves
     * both indices forward by one. A shape layer is inserted after the last shape layer, or at the
     * front if there is none. An annotation layer goes after the later of the two. Other layer
     * types are not inserted. For example, with [Shape, Annotation, Raster] the indices end at
     * shape 1 and annotation 2. A new shape layer goes to position 2, before the raster layer, and
     * a new annotation layer is appended at the end.
     */
    protected void insertLayerAfterLast(NewMapControlLayer<?> layer, List<NewMapControlLayer<?>> layers) {
        int lastAnnotationsLayerIndex = -1;
        int lastShapesLayerIndex = -1;
        for (int index = 0; index < layers.size(); index++) {
            NewMapControlLayer<?> existingLayer = layers.get(index);

            if (existingLayer instanceof AnnotationLayer) {
                lastAnnotationsLayerIndex = index;
            } else if (existingLayer instanceof ShapeLayer) {
                lastShapesLayerIndex = index;
            } else {
                lastShapesLayerIndex++;
                lastAnnotationsLayerIndex++;
            }
        }
        int lastIndex = Math.max(lastAnnotationsLayerIndex, lastShapesLayerIndex);

        if (layer instanceof ShapeLayer) {
            if (lastShapesLayerIndex == -1) {
                if (layers.size() > 0) {
                    layers.add(0, layer);
                } else {
                    layers.add(layer);
                }
            } else if (lastShapesLayerIndex < layers.size() - 1) {
                layers.add(lastShapesLayerIndex + 1, layer);
            } else {
                layers.add(layer);
            }
        } else if (layer instanceof AnnotationLayer) {
            if (lastIndex == -1) {
                layers.add(layer);
            } else if (lastIndex < layers.size() - 1) {
                layers.add(lastIndex + 1, layer);
            } else {
                layers.add(layer);
            }
        }
    }

    /**
     * A linear search that returns the first stream whose id equals the given id, or null. A null
     * id matches nothing, but a stream with a null id throws NullPointerException.
     */
    protected MapDataStream<?> findDataStreamById(String id, List<MapDataStream<?>> dataStreams) {
        for (MapDataStream<?> stream : dataStreams) {
            if (stream.getId().equals(id)) {
                return stream;
            }
        }

        return null;
    }

    /**
     * Returns the first layer search entry whose MapObject equals the given layer by equals(), or
     * null when there is none. Entries of other searchable types are skipped.
     */
    protected MapObjectLayerSearchableObject findSearchableObjectForLayer(MapObject mapLayer, List<SearchableObject> searchableObjects) {
        for (SearchableObject searchableObject : searchableObjects) {
            if (searchableObject instanceof MapObjectLayerSearchableObject) {
                MapObjectLayerSearchableObject layerSearchableObject = (MapObjectLayerSearchableObject) searchableObject;
                if (layerSearchableObject.getMapObject().equals(mapLayer)) {
                    return layerSearchableObject;
                }
            }
        }

        return null;
    }
}
