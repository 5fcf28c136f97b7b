/*
 * Turns a JSON payload into MapObject trees for the map. The payload has a list of column names
 * and records stored as arrays in the same column order, and each geometry cell holds a type digit
 * followed by encoded polyline text. loadFeatures fetches a URL, converts the records inside an
 * async task and passes the flat feature list to a callback. updateTrails goes through loadAsset,
 * which picks the stored local copy or a retrying network fetch based on a per-map timestamp. It
 * then replaces path objects under the mapped containing layers. Both flows share
 * convertRecordToMapObject, and loadFeatures also rewrites two static field names that later
 * conversions read.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;
import com.raldelio.ondagocommon.model.DynamicValue;
import com.raldelio.ondagocommon.model.EvoualaTypeMapping;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiDynamicValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.PictogramsMapping;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.token.object.EvoualaJSONFeatureMapTokenDataObject;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvoualaJSONService {

    //Ondago properties
    /**
     * Represents a map object name.
     */
    public static final String ONDAGO_FIELD_NAME = "name";

    /**
     * Represents a map object label.
     */
    public static final String ONDAGO_FIELD_LABEL = "label";

    /**
     * Represents a map object description.
     */
    public static final String ONDAGO_FIELD_DESCRIPTION = "description";

    /**
     * Represents a map object summary.
     */
    public static final String ONDAGO_FIELD_SUMMARY= "summary";

    //Evoualà properties
    /**
     * Represents a map object summary.
     */
    public static final String EVOUALA_FIELD_SUMMARY = "summary";

    /**
     * Represents a map object id.
     */
    public static final String EVOUALA_FIELD_OBJECT_ID = "objectid";

    /**
     * Represents a map object label.
     */
    public static final String EVOUALA_FIELD_LABEL = "label";

    /**
     * Represents a map object name.
     */
    public static final String EVOUALA_FIELD_NAME = "name";

    /**
     * Represents a map object geometry.
     */
    public static final String EVOUALA_FIELD_GEOMETRY = "geometry";

    /**
     * Represents a map object wkb geometry.
     */
    public static final String EVOUALA_FIELD_WKB_GEOMETRY = "wkb_geometry";

    /**
     * Represents a shape length field name used in some evoualà data.
     */
    public static final String EVOUALA_FIELD_SHAPE_LENGTH = "shape_leng";

    /**
     * Represents a club field name used in some evoualà data.
     */
    public static final String EVOUALA_FIELD_CLUB = "club";

    /**
     * Represents a map object top Evoualà type name.
     */
    public static final String EVOUALA_FIELD_TYPE = "top_type";

    /**
     * Represents a map object category field name used in some evoualà data.
     */
    public static final String EVOUALA_FIELD_CATEGORY = "category";

    /**
     * Represents a link to field name used in some evoualà data.
     */
    public static final String EVOUALA_FIELD_LINK_TO = "linkTo";

    /**
     * Represents "services" field name.
     */
    public static final String EVOUALA_FIELD_SERVICES = "services";

    /**
     * Payload keys: data holds a fields list of column names and a records list whose entries are
     * arrays ordered like fields.
     */
    public static final String EVOUALA_FIELD_RECORDS = "records";
    public static final String EVOUALA_FIELD_DATA = "data";
    public static final String EVOUALA_FIELD_FIELDS = "fields";

    /**
     * Not final: loadFeatures replaces it with the payload's pk value, or resets it to "uuid".
     * convertRecordToMapObject reads it as the last id fallback, so the value carries over to
     * later calls and to every instance.
     */
    public static String EVOUALA_FIELD_UUID = "uuid";

    /**
     * Rewritten by loadFeatures from the payload's geom value, with "geometry" when geom is
     * absent.
     */
    private static String GEOMETRY_FIELD_ID = "geometry";

    /**
     * Codes compared with the first character of a geometry cell in getGeometries. Each multi code
     * yields one Geometry per part. convertRecordToMapObject turns each part into its own
     * MapObject and nests them under the first one.
     */
    private static final String GEOMETRY_TYPE_MULTI_POINT = "2";                                            // exploded into multiple point(s)
    private static final String GEOMETRY_TYPE_POINT = "1";                                                  // added to corresponding containing MapObject
    private static final String GEOMETRY_TYPE_LINE_STRING = "3";                                            // added to corresponding containing MapObject
    private static final String GEOMETRY_TYPE_MULTI_LINE_STRING = "4";                                      // exploded into multiple line string(s)
    private static final String GEOMETRY_TYPE_POLYGON = "5";                                                // added to corresponding containing MapObject
    private static final String GEOMETRY_TYPE_MULTI_POLYGON = "6";                                          // exploded into multiple polygon(s)

    private final AssetManager assetManager;
    private final JSONParser jsonParser;
    private final ApplicationConfiguration appConfig;
    private final AnalyticsManager analyticsManager;
    private final AsyncManager asyncManager;
    private final SettingsManager settingsManager;
    private final TokenResolver tokenResolver;
    private final FileLocator fileLocator;

    public EvoualaJSONService(AssetManager assetManager, JSONParser jsonParser, ApplicationConfiguration appConfig, AnalyticsManager analyticsManager, AsyncManager asyncManager, SettingsManager settingsManager, TokenResolver tokenResolver, FileLocator fileLocator) {
        this.assetManager = assetManager;
        this.jsonParser = jsonParser;
        this.appConfig = appConfig;
        this.analyticsManager = analyticsManager;
        this.asyncManager = asyncManager;
        this.settingsManager = settingsManager;
        this.tokenResolver = tokenResolver;
        this.fileLocator = fileLocator;
    }

    /**
     * Resolves the callback with one root MapObject per record that has a recognised geometry;
     * other records are dropped. An unparsable body, or a missing data, records or fields entry,
     * still ends in handleSuccess with an empty list. handleSuccess is called from inside the
     * executeOnce task, while updateTrails posts its success to the main thread.
     */
    public void loadFeatures(String url,
                             String layerId,
                             boolean showInSelector,
                             List<DatasourceFieldMapping> fieldMappings,
                             List<PictogramsMapping> pictogramsMappings,
                             String shieldKey,
                             String mapBundleId,
                             MapObject.GeometryType geometryType,
                             EvoualaServiceLoadCallback callback) {
        // Three outcomes are registered on the returned request: content, timeout and error.
        assetManager.loadAsset(url, true, true, false, false, true, 1000)
                .onOnline(result -> {
                    // A missing result or null bytes is reported as a no_content failure rather
                    // than as an empty success.
                    if (result != null && result.getBytes() != null) {
                        String json = new String(result.getBytes(), Charset.forName("UTF-8"));

                        // Parsing and conversion run in executeOnce, so the per-record work
                        // happens outside the loader callback.
                        asyncManager.executeOnce(new AsyncManagerTask() {
                            @Override
                            protected void doExecute() {
                                List<MapObject> features = new ArrayList<>();

                                JSONMap jsObj = EvoualaJSONService.this.jsonParser.parseObject(json);
                                if (jsObj != null) {
                                    // Geometry and primary key field ids given by the service, with defaults
                                    GEOMETRY_FIELD_ID = jsObj.getString("geom");
                                    if(GEOMETRY_FIELD_ID == null){
                                        GEOMETRY_FIELD_ID = "geometry";
                                    }
                                    // Because this field is static, the payload's pk choice stays
                                    // in force for later conversions, including those started by
                                    // updateTrails.
                                    EVOUALA_FIELD_UUID = jsObj.getString("pk");
                                    if(EVOUALA_FIELD_UUID == null){
                                        EVOUALA_FIELD_UUID = "uuid";
                                    }
                                    // The raw pk and geom values, possibly null, are passed on
                                    // separately. convertRecordToMapObject tries them first and
                                    // falls back to the standard column names on its own.
                                    String primaryKey = jsObj.getString("pk");
                                    String geometryKey = jsObj.getString("geom");
                                    JSONMap dataObj = jsObj.getMap(EVOUALA_FIELD_DATA);
                                    if (dataObj != null) {
                                        JSONList records = dataObj.getList(EVOUALA_FIELD_RECORDS);
                                        JSONList fields = dataObj.getList(EVOUALA_FIELD_FIELDS);

                                        if (records != null && fields != null) {
                                            // Column name to position, used by every getter to
                                            // find a cell by name.
                                            Map<String, Integer> fieldsIndex = extractFieldsIndex(fields);
                                            String displayLanguage = settingsManager.getContentDisplayLanguage();

                                            for (int i = 0; i < records.size(); i++) {
                                                JSONList recordJs = records.getList(i);
                                                // No map and no type mappings are passed, so
                                                // typeMapping stays null: no style is applied and
                                                // canApplyStatusDefaultStyle is true. layerId is
                                                // used as the id prefix, so layer "trails" and id
                                                // "42" give "trails_42".
                                                ConvertResult result = convertRecordToMapObject(recordJs, fieldsIndex, null, null, showInSelector, fieldMappings, pictogramsMappings, displayLanguage, shieldKey, primaryKey, geometryKey, layerId, mapBundleId);
                                                if (result != null && result.getMapObject() != null) {
                                                    MapObject feature = result.getMapObject();
                                                    if (feature != null) {
                                                        // Applied to the root feature only; child features
                                                        // built from multi-part geometries keep what
                                                        // conversion gave them.
                                                        if (geometryType != null) {
                                                            feature.setGeometryType(geometryType);
                                                        }

                                                        features.add(feature);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reached even when parsing produced nothing, so an empty list is
                                // a valid success.
                                callback.handleSuccess(features);
                            }
                        });
                    } else {
                        callback.handleFailure(new OndagoError("no_content", ""));
                    }
                })
                .onTimeout(asset -> {
                    // A timeout is not reported to the callback; the asset is retried instead.
                    asset.retry(10);
                })
                .error(error -> {
                    callback.handleFailure(error);
                });
    }

    /**
     * Refreshes the path objects of map from url. loadAsset may serve the payload from the network
     * or from the stored local copy. Success is reported both when trails were replaced and when
     * nothing loaded or parsed. Only failures passed in by loadAsset reach handleFailure, and
     * callback may be null.
     */
    public void updateTrails(String url, String mapBundleId, com.raldelio.ondagocommon.model.Map map, boolean useLocalCache, EvoualaServiceUpdateCallback callback) {
        loadAsset(url, mapBundleId, map, useLocalCache, new AssetManager.AssetLoadedCallback() {
            @Override
            public void handleSuccess(AssetManager.Asset result) {
                if (result != null) {
                    if (result.getBytes() != null) {
                        String json = new String(result.getBytes(), Charset.forName("UTF-8"));

                        asyncManager.executeOnce(new AsyncManagerTask() {
                            @Override
                            protected void doExecute() {
                                JSONMap jsObj = EvoualaJSONService.this.jsonParser.parseObject(json);

                                if (jsObj != null) {
                                    String primaryKey = jsObj.getString("pk");
                                    String geometryKey = jsObj.getString("geom");

                                    // Built once per update and keyed by type name, so each
                                    // record's type lookup is a single map access.
                                    Map<String, EvoualaTypeMapping> mappingsMap = buildMappingsMap(map);

                                    JSONMap dataObj = jsObj.getMap(EVOUALA_FIELD_DATA);
                                    if (dataObj != null) {
                                        JSONList records = dataObj.getList(EVOUALA_FIELD_RECORDS);
                                        JSONList fields = dataObj.getList(EVOUALA_FIELD_FIELDS);
                                        List<ConvertResult> featuresToAdd = new ArrayList<>();

                                        if (records != null && fields != null) {
                                            Map<String, Integer> fieldsIndex = extractFieldsIndex(fields);

                                            String displayLanguage = settingsManager.getContentDisplayLanguage();

                                            for (int i = 0; i < records.size(); i++) {
                                                JSONList recordJs = records.getList(i);
                                                // Passing map and mappingsMap lets the record's type
                                                // supply styles and a containing layer. No field
                                                // mappings, shield key or id prefix apply here, and
                                                // showInSelector is false.
                                                ConvertResult result = convertRecordToMapObject(recordJs, fieldsIndex, map, mappingsMap, false, null, null, displayLanguage, null, primaryKey, geometryKey, null, mapBundleId);
                                                // Results are kept even without a containing layer
                                                // id; those are skipped in the attach step below.
                                                if (result != null) {
                                                    featuresToAdd.add(result);
                                                }
                                            }
                                        }
                                        //Remove previous paths
                                        if (featuresToAdd.size() > 0) {
                                            // Old paths are removed only when at least one record
                                            // converted, so an empty or unparsable payload leaves
                                            // the current trails in place. Removal covers every
                                            // mapped containing layer, not only the layers the new
                                            // records target.
                                            removeMapObjectsOfType(map, "path");

                                            for (ConvertResult result : featuresToAdd) {
                                                String containingLayerId = result.getContainingLayerId();
                                                if (containingLayerId != null) {
                                                    // Layers are matched among the map's top-level
                                                    // objects by id or English name. A result whose
                                                    // layer is not found is not attached.
                                                    MapObject containingLayer = findLayerByIdOrName(containingLayerId, map);
                                                    if (containingLayer != null) {
                                                        containingLayer.addChild(result.getMapObject());
                                                    }
                                                }
                                            }
                                        }

                                        if (callback != null) {
                                            // Success is posted to the main thread only after all
                                            // removals and attachments are done.
                                            asyncManager.executeOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.handleSuccess();
                                                }
                                            });
                                        }
                                    } else if (callback != null) {
                                        asyncManager.executeOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.handleSuccess();
                                            }
                                        });
                                    }
                                } else if (callback != null) {
                                    asyncManager.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.handleSuccess();
                                        }
                                    });
                                }
                            }
                        });

                    } else if (callback != null) {
                        // Without bytes, success is reported right away on the loader's thread and
                        // nothing changes.
                        callback.handleSuccess();
                    }
                } else if (callback != null) {
                    callback.handleSuccess();
                }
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
     * With useLocalCache false and the last update within the delay, the stored copy is read. For
     * example, last update 1000, delay 600000 and now 500000 give 601000 >= 500000, so the local
     * copy is used. Otherwise the network fetch runs with retries numbered from 0; the last
     * allowed try is nbRetries - 1. The outer callback only ever receives handleSuccess from this
     * method, because the failure path ends in loadLocalAsset.
     */
    private void loadAsset(String url,
                           String mapBundleId,
                           com.raldelio.ondagocommon.model.Map map,
                           boolean useLocalCache,
                           AssetManager.AssetLoadedCallback callback) {
        // Timestamp kept per bundle id and map id, written by logEvoualaTrailsUpdated below.
        long lastUpdate = analyticsManager.getEvoualaTrailsLastUpdate(mapBundleId, map.getId());
        long now = System.currentTimeMillis();

        if (!useLocalCache && (lastUpdate + getEvoualaTrailsUpdateServiceDelay(map)) >= now) {
            loadLocalAsset(url, callback);
        } else {
            // The first try passes true as internalLoadAsset's flag only when more than one try is
            // allowed. The same callback instance is reused for every retry, so retryNb is the
            // only per-attempt state.
            internalLoadAsset(url, mapBundleId, map, 0, getNbRetriesAllowed(map) > 1, new InternalAssetLoadedCallback() {
                @Override
                public void handleSuccess(AssetManager.Asset asset, int retryNb) {
                    // With 3 tries allowed, tries 0 and 1 may retry on empty content and try 2 is
                    // the last.
                    boolean hasLastRetryReached = (retryNb >= getNbRetriesAllowed(map) - 1);

                    if ((asset == null || asset.getBytes() == null) && !hasLastRetryReached) {
                        int currentRetry = retryNb + 1;
                        // Example with 3 allowed: retryNb 0 gives currentRetry 1, and 1 >= 2 is
                        // false, so the flag passed is true. At currentRetry 2 the test is true
                        // and false is passed.
                        boolean nextRetryIsLast = (currentRetry >= getNbRetriesAllowed(map) - 1);

                        internalLoadAsset(url, mapBundleId, map, currentRetry, !nextRetryIsLast, this);
                    } else {
                        // Any asset not marked as from the local cache records the update time,
                        // even an empty one reached on the last try.
                        if (asset != null && !asset.isFromLocalCache()) {
                            analyticsManager.logEvoualaTrailsUpdated(mapBundleId, map.getId());
                        }

                        // An empty asset can get here on the last try, and updateTrails then
                        // treats it as nothing to apply.
                        callback.handleSuccess(asset);
                    }
                }

                @Override
                public void handleFailure(OndagoError error, int retryNb) {
                    int maxNbRetriesAllowed = getNbRetriesAllowed(map);
                    int nextRetryNb = retryNb + 1;

                    // Once the next retry would reach the allowed count, the stored copy replaces
                    // the failure. With 1 allowed, the first failure goes straight to
                    // loadLocalAsset.
                    if (nextRetryNb >= maxNbRetriesAllowed) {
                        loadLocalAsset(url, callback);
                    } else {
                        boolean nextRetryIsLast = (nextRetryNb >= maxNbRetriesAllowed - 1);
                        internalLoadAsset(url, mapBundleId, map, nextRetryNb, !nextRetryIsLast, this);
                    }
                }
            });
        }
    }

    /**
     * Wraps a single AssetManager load and tags both outcomes with retryNb, so the shared callback
     * knows which attempt finished. useLocalCache and its negation fill two of the loader flags.
     */
    private void internalLoadAsset(String url, String mapBundleId, com.raldelio.ondagocommon.model.Map map, int retryNb, boolean useLocalCache, InternalAssetLoadedCallback callback) {
        assetManager
                .loadAsset(url, true, useLocalCache, true, false, !useLocalCache, new AssetManager.AssetLoadedCallback() {
                    @Override
                    public void handleSuccess(AssetManager.Asset result) {
                        callback.handleSuccess(result, retryNb);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.handleFailure(error, retryNb);
                    }
                });
    }

    /**
     * A zero or negative per-map delay falls back to the application-wide value.
     */
    private long getEvoualaTrailsUpdateServiceDelay(com.raldelio.ondagocommon.model.Map map) {
        long serviceDelay = map.getEvoualaTrailsUpdateServiceDelay();
        return serviceDelay <= 0 ? appConfig.getEvoualaTrailsUpdateServiceDelay() : serviceDelay;
    }

    /**
     * Always reports success. When the file exists it passes the stored bytes with the current
     * time; otherwise it passes an asset with null bytes and time 0, which updateTrails treats as
     * nothing to apply.
     */
    private void loadLocalAsset(String url, AssetManager.AssetLoadedCallback callback) {
        if (assetManager.isLocalAssetExists(url)) {
            byte[] fileBytes = assetManager.loadLocalAsset(url);
            callback.handleSuccess(new AssetManager.Asset(fileBytes, true, System.currentTimeMillis(), null));
        } else {
            callback.handleSuccess(new AssetManager.Asset(null, true, 0, null));
        }
    }

    /**
     * A repeated column name keeps its last position, so the earlier column with that name is no
     * longer reachable by name.
     */
    private Map<String, Integer> extractFieldsIndex(JSONList fieldsList) {
        Map<String, Integer> fields = new HashMap<>();

        for (int i = 0; i < fieldsList.size(); i++) {
            fields.put(fieldsList.getString(i), i);
        }

        return fields;
    }

    /**
     * Returns null when no geometry column yields a recognised geometry. The first Geometry
     * becomes the root MapObject and each further part becomes its child, with the same record
     * fields copied onto each. The result carries the containing layer id from the record type's
     * mapping, if any. map must be non-null whenever typesMappingsMap holds a mapping with a style
     * id.
     */
    private ConvertResult convertRecordToMapObject(JSONList recordJs, Map<String, Integer> fieldsIndex, com.raldelio.ondagocommon.model.Map map, Map<String, EvoualaTypeMapping> typesMappingsMap, boolean showInSelector, List<DatasourceFieldMapping> fieldMappings, List<PictogramsMapping> pictogramsMappings, String displayLanguage, String shieldKey, String primaryKey, String geometryKey, String containingLayerId, String mapBundleId) {
        MapObject rootFeature = null;

        //Get top type
        String topType = getString(recordJs, fieldsIndex.get(EVOUALA_FIELD_TYPE), null);
        //Fall back to category field
        if (topType == null) {
            topType = getString(recordJs, fieldsIndex.get(EVOUALA_FIELD_CATEGORY), null);
        }

        //Get evoualà type mapping
        EvoualaTypeMapping typeMapping = (topType != null && typesMappingsMap != null) ? typesMappingsMap.get(topType) : null;

        //Extract geometry
        List<Geometry> geoms = null;
        // Column order is the payload geom key, then "geometry", then "wkb_geometry". A column
        // holding an empty or unknown-type cell falls through to the next one.
        if (geometryKey != null) {
            geoms = getGeometries(recordJs, fieldsIndex.get(geometryKey), null);
        }
        if (geoms == null) {
            geoms = getGeometries(recordJs, fieldsIndex.get(EVOUALA_FIELD_GEOMETRY), null);
        }
        if (geoms == null) {
            geoms = getGeometries(recordJs, fieldsIndex.get(EVOUALA_FIELD_WKB_GEOMETRY), null);
        }

        if (geoms != null) {
            for (Geometry geom : geoms) {
                MapObject feature = new MapObject();
                String geometryType = geom.getType();

                // getGeometries only produces the six codes below, so every Geometry matches a
                // case. Single and multi polygons both become paths, like line strings.
                switch (geometryType) {
                    case GEOMETRY_TYPE_MULTI_POINT:
                        feature.setType("point", true);
                        break;
                    case GEOMETRY_TYPE_POINT:
                        feature.setType("point", false);
                        break;
                    case GEOMETRY_TYPE_LINE_STRING:
                        feature.setType("path", false);
                        break;
                    case GEOMETRY_TYPE_MULTI_LINE_STRING:
                        feature.setType("path", true);
                        break;
                    case GEOMETRY_TYPE_POLYGON:
                        feature.setType("path", false);
                        break;
                    case GEOMETRY_TYPE_MULTI_POLYGON:
                        feature.setType("path", true);
                        break;
                }

                //Object fields
                String id = null;
                // Id sources in order: the payload pk column, then objectid, then the current
                // EVOUALA_FIELD_UUID. If a field mapping exists for that key, its template text is
                // used instead of the record's cell.
                if (primaryKey != null) {
                    id = getFieldStringValue(primaryKey, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                }
                if(id== null){
                    id = getFieldStringValue(EVOUALA_FIELD_OBJECT_ID, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                    if(id== null){
                        id = getFieldStringValue(EVOUALA_FIELD_UUID, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                    }
                }

                if (id != null) {
                    // Everything from the first dot on is dropped, so an id stored as "42.0"
                    // becomes "42".
                    if (id.indexOf(".") >= 0) {
                        id = id.substring(0, id.indexOf("."));
                    }

                    feature.setId(id);
                }
                // A containing layer id prefixes the id, so "trails" and "42" give "trails_42".
                // When no id was found, whatever getId returns for a fresh MapObject is joined
                // after the prefix.
                if (containingLayerId != null) {
                    feature.setId(containingLayerId + "_" + feature.getId());
                }
                //Labels and names
                if (fieldsIndex.containsKey(EVOUALA_FIELD_LABEL)) {
                    // A label column supplies both name and label, which share the same
                    // MultiDynamicValue. Otherwise only the name is set, from the name column,
                    // defaulting to an empty string.
                    feature.setName(new MultiDynamicValue(getFieldDynamicValue(EVOUALA_FIELD_LABEL, recordJs, fieldsIndex, fieldMappings, "", displayLanguage)));
                    feature.setLabel(feature.getName());
                } else {
                    feature.setName(new MultiDynamicValue(getFieldDynamicValue(EVOUALA_FIELD_NAME, recordJs, fieldsIndex, fieldMappings, "", displayLanguage)));
                }
                //Locations
                feature.setGeometryLocations(geom.getLocations());

                feature.setActionable(true);
                feature.setInteractive(true);
                //Set canApplyStatusDefaultStyle
                feature.setCanApplyStatusDefaultStyle(typeMapping != null ? typeMapping.canApplyStatusDefaultStyle() : true);

                //Set visibility in selector
                feature.setVisibleInSelector(showInSelector);


                if (shieldKey != null) {
                    // A shield key replaces the label with that column's raw text; null mappings
                    // keep any field mapping from applying to it.
                    feature.setLabel(new MultiDynamicValue(getFieldDynamicValue(shieldKey, recordJs, fieldsIndex, null, "", displayLanguage)));
                }
                //Summary
                MultiValue summary;
                if (isFieldMapped(EVOUALA_FIELD_SUMMARY, fieldMappings)) {
                    //If a summary mapping exists ignore summary field <-> dynamic support
                    summary = new MultiDynamicValue(getFieldDynamicValue(EVOUALA_FIELD_SUMMARY, recordJs, fieldsIndex, fieldMappings, "", displayLanguage));
                } else {
                    //No mapping defined in datasources summary field <-> dynamic support
                    summary = new MultiValue();

                    // Shape length 1234.5 and club "X" give "Length: ${distance=1234.5}\nX" in
                    // English. With neither, both texts are empty, and with a club alone the text
                    // starts with a newline.
                    double shapeLength = getDouble(recordJs, fieldsIndex.get(EVOUALA_FIELD_SHAPE_LENGTH), 0);
                    String club = getString(recordJs, fieldsIndex.get(EVOUALA_FIELD_CLUB), null);
                    String summaryEn = "";
                    String summaryFr = "";
                    if (shapeLength > 0) {
                        summaryEn = "Length: ${distance=" + shapeLength + "}";
                        summaryFr = "Longueur: ${distance=" + shapeLength + "}";
                    }
                    if (club != null) {
                        summaryEn += "\n" + club;
                        summaryFr += "\n" + club;
                    }

                    // Only English and French are filled in this fallback summary, whatever the
                    // display language.
                    summary.set("en", summaryEn);
                    summary.set("fr", summaryFr);
                }
                feature.setSummary(summary);


                //Link to ?
                if (isFieldMapped(EVOUALA_FIELD_LINK_TO, fieldMappings)) {
                    // Only the resolved value text is stored as the link.
                    DynamicValue value = getFieldDynamicValue(EVOUALA_FIELD_LINK_TO, recordJs, fieldsIndex, fieldMappings, "", displayLanguage);
                    if (value != null) {
                        feature.setLinkTo(value.getValue());
                    }
                }

                //Add origin and size
                if (geom.locations != null && geom.locations.size() > 0) {
                    feature.setLocation(geom.locations.get(0));
                } else {
                    feature.setOrigin(new Point(0, 0));
                    feature.setSize(new Size(0, 0));
                }

                //Custom feature fields from the field mappings
                if (fieldMappings != null) {
                    // Mappings with id "id" or "geometry" never become Info entries.
                    List<String> defaultFieldIds = ArrayUtils.newList("id", EVOUALA_FIELD_GEOMETRY);

                    for (DatasourceFieldMapping fieldMapping : fieldMappings) {
                        String fieldId = fieldMapping.getId();

                        // Name, label, summary and description mappings override the values set
                        // above.
                        if (ONDAGO_FIELD_NAME.equals(fieldId)) {
                            DynamicValue value = getFieldDynamicValue(fieldId, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                            if (value != null) {
                                feature.setName(new MultiDynamicValue(value));
                            } else {
                                feature.setName(null);
                            }
                        } else if (ONDAGO_FIELD_LABEL.equals(fieldId)) {
                            DynamicValue value = getFieldDynamicValue(fieldId, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                            if (value != null) {
                                feature.setLabel(new MultiDynamicValue(value));
                            } else {
                                feature.setLabel(null);
                            }
                        } else if (ONDAGO_FIELD_SUMMARY.equals(fieldId)) {
                            DynamicValue value = getFieldDynamicValue(fieldId, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                            if (value != null) {
                                feature.setSummary(new MultiDynamicValue(value));
                            } else {
                                feature.setSummary(null);
                            }
                        } else if (ONDAGO_FIELD_DESCRIPTION.equals(fieldId)) {
                            DynamicValue value = getFieldDynamicValue(fieldId, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                            if (value != null) {
                                feature.setDescription(new MultiDynamicValue(value));
                            } else {
                                feature.setDescription(null);
                            }
                        } else if (!defaultFieldIds.contains(fieldId)) {
                            // Other mapped fields become Info entries in mapping order. The type
                            // is the mapping's Type in lower case, or STRING when unset.
                            DynamicValue value = getFieldDynamicValue(fieldId, recordJs, fieldsIndex, fieldMappings, null, displayLanguage);
                            if (value != null) {
                                Info info = new Info();

                                info.setId(fieldId);
                                info.setName(fieldMapping.getLabel());
                                DatasourceFieldMapping.Type type = fieldMapping.getType();
                                if (type != null) {
                                    info.setType(type.toString().toLowerCase());
                                } else {
                                    info.setType(DatasourceFieldMapping.Type.STRING.toString().toLowerCase());
                                }
                                info.setValue(new MultiDynamicValue(value));
                                info.setHidden(fieldMapping.isHidden());

                                feature.addInfo(info);
                            }
                        }
                    }
                }

                //Apply feature style
                if (typeMapping != null && typeMapping.getStyleId() != null) {
                    MapStyle style = map.getStyle(typeMapping.getStyleId());
                    if (style != null) {
                        feature.setStyle(new MultiValue(style));
                    }

                    // The selected style is looked up even when the normal style was not found.
                    style = map.getStyle(typeMapping.getSelectedStyleId());
                    if (style != null) {
                        feature.setSelectedStyle(new MultiValue(style));
                    }
                }

                // Every column, geometry text included, is copied under its name so the raw record
                // stays available on the feature.
                JSONMap originalFields = new SimpleJSONMap();
                for (String field : fieldsIndex.keySet()) {
                    originalFields.put(field, recordJs.get(fieldsIndex.get(field)));
                }
                feature.setProperties(originalFields);

                //Set pictograms mappings
                feature.setPictogramsMappings(pictogramsMappings);

                // A single geometry gives a childless root. Multi parts after the first hang under
                // the root and share its fields but keep their own locations.
                if (rootFeature == null) {
                    rootFeature = feature;
                } else {
                    rootFeature.addChild(feature);
                }
            }

            if (rootFeature != null) {
                return new ConvertResult(rootFeature, typeMapping != null ? typeMapping.getContainingLayerId() : null);
            }
        }

        return null;
    }

    /**
     * With a mapping for key, the mapping's template for language is returned as stored, without
     * reading the record. Otherwise it returns the column cell, or defaultValue.
     */
    private String getFieldStringValue(String key, JSONList record, Map<String, Integer> fieldsIndex, List<DatasourceFieldMapping> fieldMappings, String defaultValue, String language) {
        String value = defaultValue;

        //Check if field is mapped
        DatasourceFieldMapping fieldMapping = findDatasourceFieldMapping(key, fieldMappings);
        if (fieldMapping == null) {
            value = getString(record, fieldsIndex.get(key), defaultValue);
        } else {
            value = fieldMapping.getValue().get(language);
        }
        return value;
    }

    /**
     * A mapped field becomes a DynamicValue whose template for language is resolved by
     * tokenResolver against this record and its column index. An unmapped field wraps the raw cell
     * text. A DynamicValue is returned in both cases, wrapping defaultValue, possibly null, when
     * the column is missing.
     */
    private DynamicValue getFieldDynamicValue(String key, JSONList record, Map<String, Integer> fieldsIndex, List<DatasourceFieldMapping> fieldMappings, String defaultValue, String language) {
        DynamicValue value = null;

        //Check if field is mapped
        DatasourceFieldMapping fieldMapping = findDatasourceFieldMapping(key, fieldMappings);
        if (fieldMapping == null) {
            value = new DynamicValue(getString(record, fieldsIndex.get(key), defaultValue));
        } else {
            EvoualaJSONFeatureMapTokenDataObject dataObj = new EvoualaJSONFeatureMapTokenDataObject(record, fieldsIndex);

            value = new DynamicValue(tokenResolver, fieldMapping.getValue().get(language), dataObj);
        }
        return value;
    }

    /**
     * Falls back to defaultValue for an unknown column, a null or too-short record, or a null
     * cell.
     */
    private String getString(JSONList recordJs, Integer index, String defaultValue) {
        if (index == null) {
            return defaultValue;
        }

        if (recordJs == null || recordJs.size() <= index) {
            return defaultValue;
        }

        String s = recordJs.getString(index);
        return s == null ? defaultValue :  s;
    }

    /**
     * A cell is a type code followed by encoded data: "3" plus data is one line string. Multi line
     * strings separate parts with commas. A polygon lists its outer ring then its holes, separated
     * by commas. A multi polygon separates polygons with semicolons, each split by commas as a
     * polygon is. An unknown column, empty cell or unknown code gives defaultValue.
     */
    private List<Geometry> getGeometries(JSONList recordJs, Integer index, List<Geometry> defaultValue) {
        if (index == null) {
            return defaultValue;
        }

        if (index < recordJs.size()) {
            String geometry = getString(recordJs, index, null);

            if (geometry != null && !geometry.isEmpty()) {
                // First character is the geometry type, the rest is the encoded polyline data
                String geomType = geometry.substring(0, 1);
                String data = geometry.substring(1);
                List<Geometry> geoms = new ArrayList<>();

                if (GEOMETRY_TYPE_POINT.equals(geomType)) {
                    EncodedPolyline polyline = new EncodedPolyline(data);
                    List<Location> vertexes = polyline.decodePath();
                    // Only the first decoded vertex is kept. A decode with no vertices makes
                    // get(0) throw IndexOutOfBoundsException.
                    geoms.add(new Geometry(geomType, ArrayUtils.newList(vertexes.get(0)), null));
                } else if (GEOMETRY_TYPE_MULTI_POINT.equals(geomType)) {
                    EncodedPolyline polyline = new EncodedPolyline(data);
                    List<Location> vertexes = polyline.decodePath();

                    for (Location vertex : vertexes) {
                        // Each vertex becomes its own single-location Geometry, so each point
                        // becomes a separate MapObject later.
                        geoms.add(new Geometry(geomType, ArrayUtils.newList(vertex), null));
                    }
                } else if (GEOMETRY_TYPE_LINE_STRING.equals(geomType)) {
                    EncodedPolyline polyline = new EncodedPolyline(data);
                    List<Location> vertexes = polyline.decodePath();

                    geoms.add(new Geometry(geomType, vertexes, null));
                } else if (GEOMETRY_TYPE_MULTI_LINE_STRING.equals(geomType)) {
                    String[] dataSplit = data.split(",");

                    for (String dataS : dataSplit) {
                        EncodedPolyline polyline = new EncodedPolyline(dataS);
                        List<Location> vertexes = polyline.decodePath();

                        geoms.add(new Geometry(geomType, vertexes, null));
                    }
                } else if (GEOMETRY_TYPE_POLYGON.equals(geomType)) {
                    String[] dataSplit = data.split(",");

                    List<Location> polygon = null;
                    List<List<Location>> holes = new ArrayList<>();
                    boolean first = true;

                    for (String dataS : dataSplit) {
                        EncodedPolyline polyline = new EncodedPolyline(dataS);
                        List<Location> vertexes = polyline.decodePath();

                        // The first ring is the outer boundary; every later ring is a hole.
                        if (first) {
                            polygon = vertexes;
                            first = false;
                        } else {
                            holes.add(vertexes);
                        }
                    }

                    geoms.add(new Geometry(geomType, polygon, holes));
                } else if (GEOMETRY_TYPE_MULTI_POLYGON.equals(geomType)) {
                    // Semicolons separate polygons and commas separate rings, so "a,b;c" gives one
                    // polygon with hole b and one polygon c.
                    String[] dataSplit = data.split(";");

                    for (String dataS : dataSplit) {
                        String[] dataSplitSplit = dataS.split(",");

                        List<Location> polygon = null;
                        List<List<Location>> holes = new ArrayList<>();
                        boolean first = true;

                        for (String dataS2 : dataSplitSplit) {
                            EncodedPolyline polyline = new EncodedPolyline(dataS2);
                            List<Location> vertexes = polyline.decodePath();

                            if (first) {
                                polygon = vertexes;
                                first = false;
                            } else {
                                holes.add(vertexes);
                            }
                        }

                        geoms.add(new Geometry(geomType, polygon, holes));
                    }
                } else {
                    return defaultValue;
                }

                return geoms;
            }
        }

        return defaultValue;
    }

    /**
     * An unknown column or a too-short record gives defaultValue.
     */
    private double getDouble(JSONList recordJs, Integer index, double defaultValue) {
        if (index == null) {
            return defaultValue;
        }

        if (index < recordJs.size()) {
            return recordJs.getNumber(index) != null ? recordJs.getNumber(index).doubleValue() : 0;
        }

        return defaultValue;
    }

    /**
     * The map's own list replaces the application list as a whole; the two are not merged. When
     * two mappings share a type name, the later one wins.
     */
    private Map<String, EvoualaTypeMapping> buildMappingsMap(com.raldelio.ondagocommon.model.Map map) {
        Map<String, EvoualaTypeMapping> mapping = new HashMap<>();

        List<EvoualaTypeMapping> typeMappings
                = map.getEvoualaTypeMappings();
        if (typeMappings == null) {
            typeMappings = appConfig
                    .getEvoualaTypeMappings();
        }

        if (typeMappings != null) {
            for (EvoualaTypeMapping m : typeMappings) {
                mapping.put(m.getEvoualaType(), m);
            }
        }

        return mapping;
    }

    /**
     * Scans the containing layer of every type mapping. A layer named by several mappings is
     * scanned once per mapping.
     */
    private void removeMapObjectsOfType(com.raldelio.ondagocommon.model.Map map, String type) {
        List<EvoualaTypeMapping> typeMappingsList = getEvoualaTypeMappings(map);
        if (typeMappingsList != null) {
            for (EvoualaTypeMapping typeMapping : typeMappingsList) {
                MapObject parent = findLayerByIdOrName(typeMapping.getContainingLayerId(), map);
                if (parent != null) {
                    removeMapObjectsOfType(parent, type);
                }
            }
        }
    }

    /**
     * Builds a new child list without the matching objects and recurses into every child, removed
     * ones included. Iterating over a copy keeps the loop apart from the setChildren replacement.
     */
    private void removeMapObjectsOfType(MapObject parent, String type) {
        IndexedList<MapObject> newChildren = new IndexedList<>();

        for (MapObject child : new ArrayList<>(parent.getChildren())) {
            if (!ObjectUtils.areValuesEqual(child.getType(), type)) {
                newChildren.add(child);
            }

            if (child.hasChildren()) {
                removeMapObjectsOfType(child, type);
            }
        }

        parent.setChildren(newChildren);
    }

    /**
     * Only top-level objects are searched, and the first match wins. An object matches on its id,
     * or on its English name when it has a name.
     */
    private MapObject findLayerByIdOrName(String idOrName, com.raldelio.ondagocommon.model.Map map) {
        if (map != null) {
            List<MapObject> mapObjects = map.getObjects();
            if (mapObjects != null) {
                for (MapObject mapObject : mapObjects) {
                    if (mapObject != null && (ObjectUtils.areValuesEqual(idOrName, mapObject.getId()) || (mapObject.getName() != null && ObjectUtils.areValuesEqual(mapObject.getName().get("en"), idOrName)))) {
                        return mapObject;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only exactly 0 falls back to the application value; any other number is used as it is.
     */
    private int getNbRetriesAllowed(com.raldelio.ondagocommon.model.Map map) {
        int nb = map.getEvoualaTrailsUpdateServiceNbRetries();
        return nb == 0 ? appConfig.getEvoualaTrailsUpdateServiceNbRetries() : nb;
    }

    /**
     * Same fallback as buildMappingsMap: the map's list when set, otherwise the application list.
     */
    private List<EvoualaTypeMapping> getEvoualaTypeMappings(com.raldelio.ondagocommon.model.Map map) {
        List<EvoualaTypeMapping> mapping = map
                .getEvoualaTypeMappings();
        return mapping == null ? appConfig
                .getEvoualaTypeMappings() : mapping;
    }

    /**
     * Linear search over the column names that returns -1 when absent.
     */
    private int getFieldIndex(String name, JSONList fields) {
        for (int i = 0; i < fields.size(); i++) {
            if (ObjectUtils.areValuesEqual(fields.get(i), name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first mapping with an equal id, or null when the list is null or has no match.
     */
    private DatasourceFieldMapping findDatasourceFieldMapping(String fieldId, List<DatasourceFieldMapping> datasourceFieldMappings) {
        if (datasourceFieldMappings != null) {
            for (DatasourceFieldMapping datasourceFieldMapping : datasourceFieldMappings) {
                if (ObjectUtils.areValuesEqual(fieldId, datasourceFieldMapping.getId())) {
                    return datasourceFieldMapping;
                }
            }
        }

        return null;
    }

    private boolean isFieldMapped(String fieldId, List<DatasourceFieldMapping> datasourceFieldMappings) {
        return findDatasourceFieldMapping(fieldId, datasourceFieldMappings) != null;
    }

    public interface EvoualaServiceLoadCallback {
        void handleSuccess(List<MapObject> features);

        void handleFailure(OndagoError error);
    }

    public interface EvoualaServiceUpdateCallback {
        void handleSuccess();

        void handleFailure(OndagoError error);
    }

    /**
     * Holds the type code and its vertices, which are the outer ring for polygons. holes is filled
     * only for polygons, and convertRecordToMapObject reads only the locations.
     */
    private static class Geometry {
        private final String type;
        private final List<Location> locations;
        private final List<List<Location>> holes;

        public Geometry(String type, List<Location> locations, List<List<Location>> holes) {
            this.type = type;
            this.locations = locations;
            this.holes = holes;
        }

        public String getType() {
            return type;
        }

        public List<Location> getLocations() {
            return locations;
        }

        public List<List<Location>> getHoles() {
            return holes;
        }
    }

    /**
     * Pairs a converted root object with the containing layer id from its type mapping.
     * updateTrails uses that id to attach the object.
     */
    private static class ConvertResult {
        private final MapObject mapObject;
        private final String containingLayerId;

        public ConvertResult(MapObject mapObject, String containingLayerId) {
            this.mapObject = mapObject;
            this.containingLayerId = containingLayerId;
        }

        public MapObject getMapObject() {
            return mapObject;
        }

        public String getContainingLayerId() {
            return containingLayerId;
        }
    }

    /**
     * Like AssetManager's callback, but both outcomes carry the attempt number so a single
     * instance can drive every retry.
     */
    private interface InternalAssetLoadedCallback {
        void handleSuccess(AssetManager.Asset asset, int retryNb);

        void handleFailure(OndagoError error, int retryNb);
    }
}
