/*
 * Loads features of one remote datasource through EvoualaRestAPIService, converts the GeoJSON
 * answer into MapObjects with GeoJSONService, keeps only the kinds the user may currently see,
 * styles and tags them, and passes MapElements built by MapElementFactory to the base-class load
 * callback. A feature-availability listener re-initializes the stream, and an offline-sync
 * listener registered after each successful query triggers a reload. After a successful load the
 * stream subscribes to a status stream and merges each status batch into the elements it currently
 * holds, republishing them through the last load callback. The accepted geometry-type string
 * decides whether shapes or annotations are accepted and whether the stream is editable.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.util.MapObjectUtils;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.filter.EvoualaFilter;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EvoualaDatasourceMapDataStream extends MapElementMapDataStream<MapElement> implements EditableMapDataStream {

    /**
     * Re-initializes on every availability change, because loadMapElements reads canShowPOIs and
     * canShowTrails only at load time; without this, the visible point and path sets would stay as
     * they were.
     */
    private final FeatureAvailabilityManager.FeaturesAvailabilityListener featuresAvailabilityListener = new FeatureAvailabilityManager.FeaturesAvailabilityListener() {

        @Override
        public void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {
            EvoualaDatasourceMapDataStream.this.requestInitialize();
        }
    };

    /**
     * Any non-empty list of synced ids triggers a full reload, whichever datasources those ids
     * name; an empty list does nothing.
     */
    private EvoualaRestAPIService.OfflineDataSyncListener offlineDataSyncListener = new EvoualaRestAPIService.OfflineDataSyncListener() {
        @Override
        public void handleDataSynced(List<String> datasourceIds) {
            if(datasourceIds.size() > 0){
                reload();
            }
        }
    };

    private final EvoualaRestAPIService evoualaRestAPIService;
    private final GeoJSONService geoJSONService;
    private final MapElementFactory mapElementFactory;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final GenericBitmapRepository bitmapRepository;
    /**
     * Tags every loaded or added MapObject and, followed by "_", prefixes the ids GeoJSONService
     * gives the features.
     */
    private final int evoualaDatasourceId;
    /**
     * Compared by exact string match with lowercase names such as "point" or "multipolygon"; a
     * null or unknown value makes every geometry check below return false.
     */
    private final String acceptedGeometryType;
    private final boolean editable;
    private final boolean suggestible;
    private final boolean subscribable;
    private final boolean queryable;
    private final String labelFieldId;
    private final List<EvoualaAPIResponseProcessor> fieldProcessors;
    private final ProjectionProxy projectionProxy;
    private final String serverName;
    private final Predicate filterPredicate;
    private final List<DatasourceFieldMapping> datasourceFieldsMapping;
    private final MapDataStream<MapObjectStatus> mapObjectStatusDataStream;
    private final Map map;
    private final List<EvoualaFilter> evoualaFiltersToApply;
    private final String evoualaFormId;
    private final MapStyle featureStyle;
    private final MapStyle featureSelectedStyle;
    /**
     * Last callback given to a successful load; the status observer republishes through it, and
     * internalUnload clears it so later status batches are dropped.
     */
    private volatile MapElementMapDataStream.LoadMapElementCallback<MapElement> statusCallback;
    /**
     * Keeps loadMapElements from subscribing to the status stream more than once; the shown code
     * never resets it, even on unload.
     */
    private volatile boolean statusSubscribed;

    public EvoualaDatasourceMapDataStream(String id, String displayName, int displayLabelKey,
                                          EvoualaRestAPIService evoualaRestAPIService,
                                          GeoJSONService geoJSONService,
                                          MapElementFactory mapElementFactory,
                                          FeatureAvailabilityManager featureAvailabilityManager,
                                          GenericBitmapRepository bitmapRepository,
                                          int evoualaDatasourceId,
                                          String featureType,
                                          NewMapControlStyle style,
                                          boolean editable,
                                          boolean suggestible,
                                          boolean subscribable,
                                          boolean queryable,
                                          String labelFieldId,
                                          ProjectionProxy projectionProxy,
                                          List<EvoualaAPIResponseProcessor> fieldProcessors,
                                          String serverName,
                                          Predicate filterPredicate,
                                          List<DatasourceFieldMapping> datasourceFieldsMapping,
                                          AuthenticationManager authenticationManager,
                                          MapDataStream<MapObjectStatus> mapObjectStatusDataStream,
                                          Map map,
                                          List<EvoualaFilter> evoualaFiltersToApply,
                                          String evoualaFormId,
                                          Integer zIndex,
                                          AsyncManager asyncManager) {
        super(id, displayLabelKey, authenticationManager, zIndex, asyncManager);
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.geoJSONService = geoJSONService;
        this.mapElementFactory = mapElementFactory;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.bitmapRepository = bitmapRepository;
        this.evoualaDatasourceId = evoualaDatasourceId;
        this.acceptedGeometryType = featureType;
        this.editable = editable;
        this.suggestible = suggestible;
        this.subscribable = subscribable;
        this.queryable = queryable;
        this.labelFieldId = labelFieldId;
        this.fieldProcessors = fieldProcessors;
        this.projectionProxy = projectionProxy;
        this.serverName = serverName;
        this.filterPredicate = filterPredicate;
        this.datasourceFieldsMapping = datasourceFieldsMapping;
        this.mapObjectStatusDataStream = mapObjectStatusDataStream;
        this.map = map;
        this.evoualaFiltersToApply = evoualaFiltersToApply;
        this.evoualaFormId = evoualaFormId;
        setDisplayName(displayName);
        // With no style both styles stay null; loadMapElements then leaves object styles
        // untouched, while addNewMapElements still wraps the null styles.
        if (style != null) {
            MapStyle mapElementStyle = new MapStyle();
            this.featureStyle = mapElementStyle;
            mapElementStyle.setId(style.getId());
            mapElementStyle.setImageBitmap(style.getIcon());
            mapElementStyle.setStrokeColor(style.getStrokeColor());
            mapElementStyle.setStrokeWidth((int) Math.round(style.getStrokeWidth()));
            mapElementStyle.setScalable(style.isScalable() ? 1 : 0);
            mapElementStyle.setScalableStrokeWidth(style.isScalableStrokeWidth());
            mapElementStyle.setFillColor(style.getFillColor());
            mapElementStyle.setStrokePattern(style.getStrokePattern());

            MapStyle selectedMapElementStyle = new MapStyle();
            this.featureSelectedStyle = selectedMapElementStyle;
            // Selected variant of the same style: id "trail" becomes "trail_selected", the stroke
            // turns a fixed blue, and the width grows by 2, so a width of 2.6 rounds to 3 and the
            // selected one to 5.
            selectedMapElementStyle.setId(style.getId() + "_selected");
            selectedMapElementStyle.setImageBitmap(style.getIcon());
            selectedMapElementStyle.setStrokeColor(new Color("#25b4f0"));
            selectedMapElementStyle.setStrokeWidth((int) Math.round(style.getStrokeWidth()) + 2);
            selectedMapElementStyle.setScalable(style.isScalable() ? 1 : 0);
            selectedMapElementStyle.setScalableStrokeWidth(style.isScalableStrokeWidth());
            selectedMapElementStyle.setFillColor(style.getFillColor());
            selectedMapElementStyle.setStrokePattern(style.getStrokePattern());
        } else {
            this.featureStyle = null;
            this.featureSelectedStyle = null;
        }
        // Registered before the first load and removed again in internalUnload.
        featureAvailabilityManager.addListener(featuresAvailabilityListener, null);
        // Called last, after every final field including both styles has been assigned, since
        // loading reads them.
        initialize();
    }

    @Override
    protected void internalUnload() {
        // The feature-availability and offline-sync listeners are both detached here, so neither
        // can re-initialize or reload the stream after unload.
        if (featureAvailabilityManager != null) {
            featureAvailabilityManager.removeListener(featuresAvailabilityListener);
        }
        evoualaRestAPIService.removeOfflineDataSyncListener(offlineDataSyncListener);
        statusCallback = null;
        super.internalUnload();
    }

    /**
     * Keeps no cache of its own, so there is nothing to flush in either direction.
     */
    @Override
    public void flushCache(boolean down) {

    }

    @Override
    public void addNewMapElements(List<MapElement> mapElements, NewMapElementsAddedCallback callback) {
        // A null or empty list adds nothing, but the callback below still fires so callers are
        // never left waiting.
        if (mapElements != null && mapElements.size() > 0) {
            for (MapElement mapElement : mapElements) {
                if (mapElement instanceof MapObjectMapElement) {
                    MapObject mapObject = ((MapObjectMapElement) mapElement).getMapObject();
                    // Gives user-created objects the same datasource tag and styles as loaded
                    // features; other MapElement kinds are added unchanged.
                    mapObject.setFromEvoualaDatasourceId(evoualaDatasourceId);
                    mapObject.setStyle(new MultiValue<MapStyle>(featureStyle));
                    mapObject.setSelectedStyle(new MultiValue<MapStyle>(featureSelectedStyle));
                }
            }
            addMapElements(mapElements);
        }
        if (callback != null) {
            callback.handleNewMapElementsAdded();
        }
    }

    public int getEvoualaDatasourceId() {
        return evoualaDatasourceId;
    }

    public String getServerName() {
        return serverName;
    }

    public List<DatasourceFieldMapping> getDatasourceFieldsMapping() {
        return datasourceFieldsMapping;
    }

    public Predicate getFilterPredicate() {
        return filterPredicate;
    }

    @Override
    public boolean isAcceptingShape() {
        // Line and polygon types, single or multi, take drawn shapes; point types take annotations
        // instead.
        return "linestring".equals(acceptedGeometryType) ||
                "multilinestring".equals(acceptedGeometryType) ||
                "polygon".equals(acceptedGeometryType) ||
                "multipolygon".equals(acceptedGeometryType);
    }

    @Override
    public boolean isAcceptingAnnotation() {
        return "point".equals(acceptedGeometryType) || "multipoint".equals(acceptedGeometryType);
    }

    @Override
    public boolean isEditable() {
        // Multi geometries are never editable: "multipoint" with editable set to true still
        // returns false.
        return editable && !isMultiGeometry();
    }

    @Override
    public boolean isSuggestible() {
        return suggestible;
    }

    @Override
    public boolean isSubscribable() {
        return subscribable;
    }

    public boolean isMultiGeometry() {
        return "multipoint".equals(acceptedGeometryType) || "multilinestring".equals(acceptedGeometryType) || "multipolygon".equals(acceptedGeometryType);
    }

    public boolean isPoint() {
        return "point".equals(acceptedGeometryType);
    }

    public boolean isMultiPoint() {
        return "multipoint".equals(acceptedGeometryType);
    }

    public boolean isLine() {
        return "linestring".equals(acceptedGeometryType);
    }

    public boolean isMultiLine() {
        return "multilinestring".equals(acceptedGeometryType);
    }

    public boolean isPolygon() {
        return "polygon".equals(acceptedGeometryType);
    }

    public boolean isMultiPolygon() {
        return "multipolygon".equals(acceptedGeometryType);
    }

    /**
     * The whole datasource is always queried, so the visible bounds do not affect what is loaded.
     */
    @Override
    public void setBounds(Location sw, Location nw) {
        // ignore
    }

    /**
     * Each element is tested against filterPredicate on its own; a held element that now fails is
     * removed, one that still passes is left as it is, and new passing elements are added in one
     * batch at the end.
     */
    @Override
    public void addMapElementsIfEligible(List<MapElement> mapElements) {
        PredicateProcessor predicateProcessor = PredicateProcessor.getInstance();
        List<MapElement> toAddMapElements = new ArrayList<>();
        for (MapElement mapElement : mapElements) {
            List<MapElement> tmpMapElements = new ArrayList<>();
            tmpMapElements.add(mapElement);
            MapElement existingObject = findElementById(mapElement.getId());
            if (existingObject != null) {
                // Matching by id rather than by reference, since the processor may return
                // different instances.
                List<MapElement> preApprovedMapElements = predicateProcessor.process(this.filterPredicate, tmpMapElements);
                boolean found = false;
                for (MapElement preApprovedMapElement : preApprovedMapElements) {
                    if (mapElement.getId().equals(preApprovedMapElement.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removeMapElements(ArrayUtils.newArrayList(existingObject));
                }
            } else {
                List<MapElement> resultMapElements = predicateProcessor.process(this.filterPredicate, tmpMapElements);
                // A null result from the processor counts as rejection.
                if (resultMapElements != null && resultMapElements.size() > 0) {
                    toAddMapElements.add(mapElement);
                }
            }
        }
        if (toAddMapElements.size() > 0) {
            addMapElements(toAddMapElements);
        }
    }

    @Override
    protected void loadMapElements(final MapElementMapDataStream.LoadMapElementCallback<MapElement> callback) {
        // Every query sends the same server, datasource, processors, filters and form id; only the
        // answer decides what is shown.
        evoualaRestAPIService.queryDatasource(serverName, evoualaDatasourceId, fieldProcessors, evoualaFiltersToApply, evoualaFormId, new EvoualaRestAPIService.QueryCallback() {
            @Override
            public void handleSuccess(JSONMap jsonMap, boolean fromCache) {
                List<MapElement> mapElements = null;
                // Only a numeric status of 1 counts as success; any other value, or none, yields
                // an empty element list.
                if (ObjectUtils.areValuesEqual(jsonMap.getInt("status"), 1)) {
                    List<DatasourceFieldMapping> datasourceFieldMappings = new ArrayList<>();
                    if (labelFieldId != null && !labelFieldId.trim().isEmpty()) {
                        // Turns bracketed field references into placeholders, so "[name]" becomes
                        // "${name}", and maps the result to the "label" field before the caller's
                        // mappings.
                        String fieldId = labelFieldId.replace("[", "${").replace("]", "}");
                        datasourceFieldMappings.add(new DatasourceFieldMapping("label", DatasourceFieldMapping.Type.STRING, fieldId));
                    }
                    if (datasourceFieldsMapping != null) {
                        datasourceFieldMappings.addAll(datasourceFieldsMapping);
                    }
                    // Feature ids get the datasource prefix, so datasource 42 yields ids starting
                    // with "42_"; filterPredicate is applied during extraction as well.
                    List<MapObject> mapObjects = geoJSONService.extractFeaturesFromGeoJSONDocument(jsonMap, filterPredicate, datasourceFieldMappings, null, null, evoualaDatasourceId + "_");
                    boolean mapObjectsVisible = featureAvailabilityManager.canShowPOIs();
                    boolean trailsVisible = featureAvailabilityManager.canShowTrails();
                    List<MapObject> leftMapObjects = new ArrayList<>();
                    for (MapObject mapObject : mapObjects) {
                        // An object stays editable only if both the feature and the stream allow
                        // it; the other flags come from the stream alone.
                        mapObject.setEditable(mapObject.isEditable() && editable);
                        mapObject.setSuggestible(suggestible);
                        mapObject.setSubscribable(subscribable);
                        mapObject.setInteractive(queryable);
                        mapObject.setFromEvoualaDatasourceId(evoualaDatasourceId);
                        mapObject.setQualifierLabel(new MultiValue<String>(getDisplayName()));
                        // Keeps "point" objects only while POIs may be shown and "path" objects
                        // only while trails may be shown; objects of any other type are always
                        // dropped.
                        if ((mapObjectsVisible && "point".equals(mapObject.getType())) || (trailsVisible && "path".equals(mapObject.getType()))) {
                            mapObject.setFromEvoualaDatasourceId(evoualaDatasourceId);
                            if (featureStyle != null) {
                                mapObject.setStyle(new MultiValue<MapStyle>(featureStyle));
                                mapObject.setSelectedStyle(new MultiValue<MapStyle>(featureSelectedStyle));
                            }
                            leftMapObjects.add(mapObject);
                        }
                    }
                    mapElements = mapElementFactory.createFor(leftMapObjects, true, false, false, bitmapRepository, projectionProxy, false);
                    callback.handleMapElementsLoaded(mapElements);
                    // Stored only after the initial elements were delivered, so a status batch
                    // cannot republish before the first load completes.
                    statusCallback = callback;
                    if (mapObjectStatusDataStream != null && !statusSubscribed) {
                        statusSubscribed = true;
                        // Each status batch is merged into the elements the stream holds at that
                        // moment, not into the list from this particular load.
                        mapObjectStatusDataStream.observeChanges().subscribe(new BaseObserver<List<MapObjectStatus>>() {
                            @Override
                            public void next(List<MapObjectStatus> mapObjectStatuses) {
                                super.next(mapObjectStatuses);
                                // Read once into a local because unload may null the volatile
                                // field between the check and the call.
                                final MapElementMapDataStream.LoadMapElementCallback<MapElement> currentCallback = statusCallback;
                                // Batches arriving without a map, without statuses, or after
                                // unload are ignored.
                                if (map != null && mapObjectStatuses != null && currentCallback != null) {
                                    List<MapElement> availableMapElements = getAvailableMapElements();
                                    List<MapObject> mapObjects = new ArrayList<>();
                                    for (MapElement availableMapElement : availableMapElements) {
                                        if (availableMapElement instanceof MapObjectMapElement) {
                                            mapObjects.add(((MapObjectMapElement) availableMapElement).getMapObject());
                                        }
                                    }
                                    // Merges statuses into the MapObjects in place, then hands the
                                    // same element list back so the changed states are redrawn.
                                    MapObjectUtils.mergeMapObjectStatusWithMapObjects(mapObjectStatuses, mapObjects, map);
                                    currentCallback.handleMapElementsLoaded(availableMapElements);
                                }
                            }
                        });
                    }
                } else {
                    callback.handleMapElementsLoaded(new ArrayList<MapElement>());
                }
                // Registered after every answer that reaches this handler, including a non-1
                // status, but not on failure; the shown code does not check whether it was
                // registered before.
                evoualaRestAPIService.addOfflineDataSyncListener(offlineDataSyncListener);
            }

            @Override
            public void handleFailure(OndagoError ondagoError) {
                // A failed query shows nothing rather than keeping the previous elements.
                callback.handleMapElementsLoaded(new ArrayList<MapElement>());
            }
        });
    }

    @Override
    public MapElement findSuggestion(String value) {
        // Suggestions need a value and a field mapping marked COPIED_DATA_FEEDBACK; the first such
        // mapping names the property to compare, otherwise null is returned.
        if (value != null && datasourceFieldsMapping != null) {
            DatasourceFieldMapping copiedDataFeedbackMapping = null;
            for (DatasourceFieldMapping datasourceFieldMapping : datasourceFieldsMapping) {
                if (datasourceFieldMapping.getReservedField().equals(DatasourceFieldMapping.ReservedField.COPIED_DATA_FEEDBACK)) {
                    copiedDataFeedbackMapping = datasourceFieldMapping;
                    break;
                }
            }
            if (copiedDataFeedbackMapping != null) {
                List<MapElement> mapElements = getAvailableMapElements();
                if (mapElements != null) {
                    for (MapElement mapElement : mapElements) {
                        // Every available element is cast to MapObjectMapElement; elements without
                        // properties are skipped.
                        JSONMap properties = ((MapObjectMapElement) mapElement).getMapObject().getProperties();
                        if (properties != null) {
                            Object o = properties.getString(copiedDataFeedbackMapping.getId());
                            // Exact string comparison against the property; the first matching
                            // element wins, and null is returned when none matches.
                            if (value.equals(o)) {
                                return mapElement;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


}
