/*
 * Builds Map models for a bundle item, either from a local definition file or from the Firebase
 * node mapBundles/<bundle id>/maps/<map id>, and prunes them by access code. Local loads and
 * remote caching both go through loadMapDefinitionFromJSON. It converts with MapConverter, fills a
 * missing id from the bundle item, and strips locked map objects and tabs. loadMapDefinition then
 * appends default datasources and default layers from the application configuration. The remote
 * merge reads the same node and merges it into an existing Map inside an AsyncManager task. When a
 * publisher id is given, it then fetches map settings and status templates to add a trail-status
 * layer, and only then reports through the callback.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.application.map.layer.MapLayerResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapConfig;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.network.UrlResolver;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class MapDatasource {

    /**
     * Receives the outcome of cacheRemoteMapDefinition: the converted map, null when the read
     * returns no JSON object, or the Firebase read error.
     */
    public interface CacheRemoteMapDefinitionCallback {
        void handleSuccess(Map map);
        void handleFailure(OndagoError error);
    }

    /**
     * Receives the outcome of a merge. On success this is the same Map instance that was passed
     * in, updated in place, or null when the read returns no JSON object.
     */
    public interface MergeMapDefinitionCallback {
        void handleSuccess(Map map);
        void handleFailure(OndagoError error);
    }

    private final FileManager fileManager;
    private final NumberFactory numberFactory;
    private final UrlResolver urlResolver;
    private final FirebaseManager firebaseManager;
    private final NewNotificationManager notificationManager;
    private final AsyncManager asyncManager;
    private final Environment environment;
    private final ApplicationConfiguration applicationConfig;
    private final MapObjectService mapObjectService;
    private final GenericBitmapFactory bitmapFactory;
    private final AccessCodeManager accessCodeManager;
    private final MapService mapService;
    private final MapObjectStatusService mapObjectStatusService;

    /**
     * Only stores its collaborators; nothing is loaded until a public method is called.
     */
    public MapDatasource(FileManager fileManager,
                         NumberFactory numberFactory,
                         UrlResolver urlResolver,
                         FirebaseManager firebaseManager,
                         NewNotificationManager notificationManager,
                         AsyncManager asyncManager,
                         Environment environment,
                         ApplicationConfiguration applicationConfig,
                         MapObjectService mapObjectService,
                         GenericBitmapFactory bitmapFactory,
                         AccessCodeManager accessCodeManager,
                         MapService mapService,
                         MapObjectStatusService mapObjectStatusService) {

        this.fileManager = fileManager;
        this.numberFactory = numberFactory;
        this.urlResolver = urlResolver;
        this.firebaseManager = firebaseManager;
        this.notificationManager = notificationManager;
        this.asyncManager = asyncManager;
        this.environment = environment;
        this.applicationConfig = applicationConfig;
        this.mapObjectService = mapObjectService;
        this.bitmapFactory = bitmapFactory;
        this.accessCodeManager = accessCodeManager;
        this.mapService = mapService;
        this.mapObjectStatusService = mapObjectStatusService;
    }


    /**
     * Loads the bundle item's definition file and converts it, returning null when no map results.
     * Defaults are added after access-code pruning has already run inside
     * loadMapDefinitionFromJSON, so configured default datasources and layers are not subject to
     * that pruning.
     */
    public Map loadMapDefinition(MapBundle bundle, MapBundleItem item) {

        JSONMap mapJSON = fileManager.loadMapDefinitionJSONFile(bundle, item);
        Map map = loadMapDefinitionFromJSON(mapJSON, bundle, item);

        if (map != null) {
            // add default datasources
            List<Datasource> defaultDatasources = applicationConfig.getDefaultDatasources();
            if (defaultDatasources != null) {
                List<Datasource> datasources = map.getDatasources();
                // With no datasources on the map, the configured list is used as is.
                if (datasources == null) {
                    map.setDatasources(defaultDatasources);
                } else {
                    // Copies the map's own list so appending defaults leaves it intact; the lookup
                    // below still searches the original list. Example: the map has [a, b] and the
                    // defaults are [b, c]; b is skipped and the result is [a, b, c].
                    List<Datasource> ds = new ArrayList<Datasource>();
                    ds.addAll(datasources);
                    // add the default datasources, in the same order from config, only if they do not exist already
                    for (Datasource defaultDatasource : defaultDatasources) {
                        Datasource existingDatasource = findDatasourceById(defaultDatasource.getId(), datasources);
                        if (existingDatasource == null) {
                            ds.add(defaultDatasource);
                        }
                    }
                    // set all datasources
                    map.setDatasources(ds);
                }
            }
            // add default layers
            List<MapObject> defaultLayers = applicationConfig.getDefaultLayers();
            if (defaultLayers != null) {
                IndexedList<MapObject> objects = map.getObjects();
                IndexedList<MapObject> newObjects = new IndexedList<MapObject>();
                newObjects.addAll(objects);
                // add the default layers, in the same order from config
                int index = 0;
                for (MapObject defaultLayer: defaultLayers) {
                    // Presence is checked against the top-level objects only, not their children.
                    MapObject existingLayer = findMapObjectById(defaultLayer.getId(), objects);
                    if (existingLayer == null) {
                        int adjustedIndex = index++;
                        newObjects.add(adjustedIndex, defaultLayer);
                    }
                }
                map.setObjects(newObjects);
            }
        }
        return map;
    }

    /**
     * Reads the map's node once with a local copy kept, and converts it the same way as a local
     * definition, including access-code pruning. Default datasources and layers are not added on
     * this path.
     */
    public void cacheRemoteMapDefinition(MapBundle mapBundle, MapBundleItem item, CacheRemoteMapDefinitionCallback callback) {

        FirebaseQuery query = FirebaseQueryBuilder.create()
                .keepLocalCopy(true)
                .readOnce(true)
                .readChild("mapBundles")
                .readChild(mapBundle.getId())
                .readChild("maps")
                .readChild(item.getId())
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {

            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON resultJSON) {
                // Any result other than a JSON object, including null, is reported as success with
                // a null map rather than as a failure.
                if (resultJSON != null && resultJSON instanceof JSONMap) {
                    JSONMap json = (JSONMap) resultJSON;
                    Map map = loadMapDefinitionFromJSON(json, mapBundle, item);
                    if (callback != null) {
                        callback.handleSuccess(map);
                    }
                } else {
                    if (callback != null) {
                        callback.handleSuccess(null);
                    }
                }
            }
        });

    }

    /**
     * Merges the remote definition into the given map and, when publisherId is not null, applies
     * the publisher's map settings and may add a trail-status layer. Once the read and merge
     * succeed, failures to load settings or templates are swallowed and the merged map is still
     * reported as success. Only a read or merge failure reaches handleFailure.
     */
    public void mergeWithRemoteMapDefinition(final String publisherId,
                                             final String mapBundleId,
                                             final Map map,
                                             final MergeMapDefinitionCallback callback) {

        FirebaseQuery query = FirebaseQueryBuilder.create()
                .keepLocalCopy(true)
                .readOnce(true)
                .readChild("mapBundles")
                .readChild(mapBundleId)
                .readChild("maps")
                .readChild(map.getId())
                .build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {

            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON resultJSON) {
                if (resultJSON != null && resultJSON instanceof JSONMap) {
                    JSONMap json = (JSONMap) resultJSON;
                    mergeMapWithJSON(mapBundleId, map, json, new MergeMapDefinitionCallback() {
                        @Override
                        public void handleSuccess(final Map mergedMap) {
                            // Without a publisher nothing more is fetched, so the merged map is
                            // returned as it stands.
                            if (publisherId != null) {
                                // load base map settings
                                mapService.loadMapConfiguration(publisherId, map.getId(), new BaseOndagoAPIService.ReadCallback<MapConfig>() {
                                    @Override
                                    public void handleSuccess(MapConfig mapConfig) {
                                        // Settings are written to the original map object.
                                        // mergeMapWithJSON reports that same instance, so map and
                                        // mergedMap are one object here.
                                        if (mapConfig != null) {
                                            // update map settings
                                            map.setStatusAvailableOnMap(mapConfig.isStatusAvailableOnMap());
                                            map.setStatusVisibleByDefault(mapConfig.isStatusVisibleByDefault());
                                            map.setUsingLegacyOpeningMessages(mapConfig.isUsingLegacyOpeningMessages());

                                            if (mapConfig.isStatusAvailableOnMap()) {
                                                // create a layer for trail status
                                                final MapLayer statusLayer = new MapLayer();
                                                statusLayer.setTitle(new MultiValue<String>(MapLayerResources.TRAIL_STATUS));
                                                statusLayer.setHideable(true);
                                                // Hidden and default-hidden both take the inverse of
                                                // the visibility flag just copied from mapConfig.
                                                statusLayer.setHidden(!map.isStatusVisibleByDefault());
                                                statusLayer.setDefaultHidden(!map.isStatusVisibleByDefault());
                                                statusLayer.setForMapObjectStatus(true);

                                                // The status layer goes first: a new one-element
                                                // list when the merged map has no layers, otherwise
                                                // inserted at index 0 so the other layers shift
                                                // down.
                                                List<MapLayer> layers = mergedMap.getMapLayers();
                                                if (layers == null) {
                                                    mergedMap.setMapLayers(ArrayUtils.newList(statusLayer));
                                                } else {
                                                    // add it at the top of list
                                                    layers.add(0, statusLayer);
                                                }

                                                // The layer is already attached to the map, and its
                                                // entries are filled in only when the templates
                                                // arrive. Success is reported after that step, so on
                                                // template success the caller sees the entries. On
                                                // failure the layer stays in the map with no
                                                // entries.
                                                mapObjectStatusService.loadMapObjectStatusTemplates(publisherId, new BaseOndagoAPIService.ReadCallback<List<MapObjectStatusTemplate>>() {
                                                    @Override
                                                    public void handleSuccess(List<MapObjectStatusTemplate> templates) {
                                                        // add them to status layer
                                                        List<MapLayerEntry> layerEntries = new ArrayList<MapLayerEntry>();
                                                        // Creates one entry per template, in template order,
                                                        // with the template's title and its colour as the
                                                        // stroke colour.
                                                        for (MapObjectStatusTemplate templ: templates) {
                                                            MapLayerEntry entry = new MapLayerEntry();
                                                            entry.setTitle(templ.getTitle());
                                                            entry.setStrokeColor(templ.getColor());
                                                            layerEntries.add(entry);
                                                        }
                                                        statusLayer.setEntries(layerEntries);
                                                        callback.handleSuccess(mergedMap);
                                                    }

                                                    @Override
                                                    public void handleFailure(OndagoError error) {
                                                        // A template load failure still reports the merged
                                                        // map, keeping the status layer without entries.
                                                        callback.handleSuccess(mergedMap);
                                                    }
                                                });
                                            } else {
                                                callback.handleSuccess(mergedMap);
                                            }
                                        } else {
                                            callback.handleSuccess(mergedMap);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        // A settings load failure leaves the map flags unchanged
                                        // and still reports success.
                                        callback.handleSuccess(mergedMap);
                                    }
                                });
                            } else {
                                callback.handleSuccess(mergedMap);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            callback.handleFailure(error);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.handleSuccess(null);
                    }
                }
            }

        });
    }

    /**
     * Shared by local and remote loading. Converts with the bundle's format version, install path
     * and name, returns null for null JSON, and prunes locked objects and tabs before returning.
     */
    private Map loadMapDefinitionFromJSON(JSONMap mapJSON, MapBundle bundle, MapBundleItem item) {
        if (mapJSON != null) {
            Map map = MapConverter.convertMap(
                    mapJSON,
                    item.getName(),
                    bundle.getFormatVersion(),
                    bundle.getId(),
                    fileManager.getMapBundleInstallationPath(bundle),
                    bundle.getName(),
                    numberFactory,
                    urlResolver,
                    notificationManager,
                    applicationConfig,
                    mapObjectService,
                    bitmapFactory,
                    asyncManager);

            // When the converted map carries no id, it falls back to the bundle item's id.
            if (item != null && map != null && map.getId() == null) {
                map.setId(item.getId());
            }
            if (map != null) {
                removeProtectedMapObjects(map);
                removeProtectedTabs(map);
            }
            return map;
        }
        return null;
    }

    /**
     * Conversion and pruning run in the task's doExecute, and the callback is invoked only from
     * postExecute, after that work. The map is modified in place and handed back as the success
     * value; handleFailure is not called from here.
     */
    private void mergeMapWithJSON(final String mapBundleId,
                                  final Map map,
                                  final JSONMap mapJSON,
                                  final MergeMapDefinitionCallback callback) {

        asyncManager.executeOnce(new AsyncManagerTask() {

            @Override
            protected void doExecute() {
                MapConverter.mergeMap(
                        mapBundleId,
                        fileManager.getMapBundleInstallationPath(mapBundleId),
                        null,
                        map,
                        mapJSON,
                        numberFactory,
                        notificationManager,
                        applicationConfig,
                        mapObjectService,
                        bitmapFactory,
                        asyncManager);
                // Pruning runs after the merge so that objects and tabs brought in by the remote
                // JSON are also checked against the active access codes.
                removeProtectedMapObjects(map);
                removeProtectedTabs(map);
            }

            @Override
            public void postExecute() {
                super.postExecute();
                if (callback != null) {
                    callback.handleSuccess(map);
                }
            }
        });
    }

    /**
     * Active access codes are loaded only when the map has objects.
     */
    private void removeProtectedMapObjects(Map map) {
        if (map.getObjects() != null) {
            List<String> activeAccessCodes = accessCodeManager.loadActiveAccessCodes(true);
            removeProtectedMapObjects(map.getObjects(), activeAccessCodes);
        }
    }

    private void removeProtectedTabs(Map map) {
        if (map.getTabs() != null) {
            List<String> activeAccessCodes = accessCodeManager.loadActiveAccessCodes(true);
            // Walking from the end keeps the indices still to be visited valid while entries are
            // removed.
            for (int i = map.getTabs().size()-1; i >= 0 ; i--) {
                Tab tab = map.getTabs().get(i);
                if (!isTabUnlocked(tab, activeAccessCodes)) {
                    map.getTabs().remove(tab);
                }
            }
        }
    }

    /**
     * A locked object is removed together with its whole subtree. An unlocked one keeps its place,
     * and its children are pruned recursively against the same code list.
     */
    private void removeProtectedMapObjects(List<MapObject> objects, List<String> activeAccessCodes) {
        if (objects != null && objects.size() > 0) {

            for (int i = objects.size()-1; i >= 0 ; i--) {
                MapObject object = objects.get(i);
                if (!isMapObjectUnlocked(object, activeAccessCodes)) {
                    objects.remove(object);
                } else if (object.hasChildren()) {
                    removeProtectedMapObjects(object.getChildren(), activeAccessCodes);
                }
            }
        }
    }

    /**
     * An object is unlocked when it lists no codes, or when any one of its codes is active.
     * Example: codes [a, b] with active [b] are unlocked; with active [c] the object is locked and
     * removed.
     */
    private boolean isMapObjectUnlocked(MapObject object, List<String> activeAccessCodes) {
        // no access code specified for the object?
        if (object.getAccessCodes() == null || object.getAccessCodes().size() == 0) {
            return true;
        }

        // object has some codes specified, they must match active ones
        if (object.getAccessCodes().size() > 0) {
            for (String code: object.getAccessCodes()) {
                if (activeAccessCodes.contains(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same rule as for map objects to a tab's codes.
     */
    private boolean isTabUnlocked(Tab tab, List<String> activeAccessCodes) {
        // no access code specified for the tab?
        if (tab.getAccessCodes() == null || tab.getAccessCodes().size() == 0) {
            return true;
        }

        // tab has some codes specified, they must match active ones
        if (tab.getAccessCodes().size() > 0) {
            for (String code: tab.getAccessCodes()) {
                if (activeAccessCodes.contains(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first datasource whose id equals dsId, or null when none does; loadMapDefinition
     * uses this to skip defaults the map already has.
     */
    private Datasource findDatasourceById(String dsId, List<Datasource> datasources) {
        for (Datasource ds: datasources) {
            if (ObjectUtils.areValuesEqual(dsId, ds.getId()))
                return ds;
        }
        return null;
    }

    /**
     * Returns the first top-level object with the given id, or null; children are not searched.
     */
    private MapObject findMapObjectById(String objectId, List<MapObject> objects) {
        for (MapObject object: objects) {
            if (ObjectUtils.areValuesEqual(objectId, object.getId()))
                return object;
        }
        return null;
    }

}
