/*
 * Resolves a map from locally installed bundle data, builds a FromOMBMapSpec for it, loads it,
 * includes registry modules and reports the result to the caller. loadMapSpec first checks the
 * ids. It then runs an AsyncManagerTask that finds the installed bundle, resolves the publisher,
 * finds the bundle item, loads the map definition and asks for a remote merge. Either merge
 * outcome stores the map in the shared MapContext and continues into internalLoadMapSpec. That
 * method creates a tile provider, builds and loads the spec, then runs the module registry. Every
 * outcome, including the parameter check, reaches the caller through callCallbackSuccess or
 * callCallbackFailure, which post to the main thread.
 */
package com.raldelio.ondagocommon.map.loader;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.BannerDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.map.MapActionFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.spec.FromOMBMapSpec;
import com.raldelio.ondagocommon.map.spec.MapSpecModuleRegistry;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.EvoualaJSONService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.ui.tile.TileProvider;
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.utils.Clock;

import java.util.List;

public class FromOMBMapSpecLoader implements MapSpecLoader {
    /**
     * These three datasources are used only by the loader's own lookups and are not passed to the
     * spec.
     */
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleItemDatasource mapBundleItemDatasource;
    private final MapDatasource mapDatasource;
    /**
     * The tile provider factory is used twice: internalLoadMapSpec creates the initial
     * TileProvider with it, and the factory itself is also passed to the spec.
     */
    private final TileProviderFactory tileProviderFactory;
    /**
     * This and localHttpServer are separate fields of the same type, passed in different positions
     * to the spec.
     */
    private final LocalHttpServer httpServer;
    private final GenericBitmapFactory bitmapFactory;
    private final AsyncManager asyncManager;
    private final MapService mapService;
    private final NumberFactory numberFactory;
    private final SettingsManager settingsManager;
    private final MapObjectStatusService mapObjectStatusService;
    private final GeoJSONFeatureFactory featureFactory;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final ShareLocationManager shareLocationManager;
    private final FileManager fileManager;
    private final Environment environment;
    private final EvoualaJSONService evoualaService;
    private final RecordedActivityService recordedActivityService;
    private final AuthenticationManager authenticationManager;
    private final NewNotificationManager notificationManager;
    private final AccessCodeManager accessCodeManager;
    private final GeoJSONService geoJSONService;
    private final BannerDatasource bannerDatasource;
    private final MapActionFactory mapActionFactory;
    private final FirebaseManager firebaseManager;
    private final VSLRowFactory vslRowFactory;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    /**
     * The module registry is not passed to the spec. It runs only after the spec loads
     * successfully.
     */
    private final MapSpecModuleRegistry mapSpecModuleRegistry;
    private final LocalHttpServer localHttpServer;
    private final NetworkManager networkManager;
    private final GPSManager gpsManager;
    private final MapObjectService mapObjectService;
    private final FormService formService;
    private final TokenResolver tokenResolver;
    private final AlertManager alertManager;
    private final Clock clock;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final AssetManager assetManager;
    private final AnalyticsManager analyticsManager;
    private final AppStateManager appStateManager;
    private final FormHandlerFactory formHandlerFactory;
    private final Proj4 proj4;

    /**
     * Each argument is stored unchanged, with no null checks. A null collaborator only causes
     * trouble once a lookup or the spec uses it.
     */
    public FromOMBMapSpecLoader(MapBundleDatasource mapBundleDatasource,
                                MapBundleItemDatasource mapBundleItemDatasource,
                                MapDatasource mapDatasource,
                                TileProviderFactory tileProviderFactory,
                                LocalHttpServer httpServer,
                                GenericBitmapFactory bitmapFactory,
                                AsyncManager asyncManager,
                                MapService mapService,
                                NumberFactory numberFactory,
                                SettingsManager settingsManager,
                                MapObjectStatusService mapObjectStatusService,
                                GeoJSONFeatureFactory featureFactory,
                                ResourceManager resourceManager,
                                ApplicationConfiguration appConfig,
                                ShareLocationManager shareLocationManager,
                                FileManager fileManager,
                                Environment environment,
                                EvoualaJSONService evoualaService,
                                RecordedActivityService recordedActivityService,
                                AuthenticationManager authenticationManager,
                                NewNotificationManager notificationManager,
                                AccessCodeManager accessCodeManager,
                                GeoJSONService geoJSONService,
                                BannerDatasource bannerDatasource,
                                MapActionFactory mapActionFactory,
                                FirebaseManager firebaseManager,
                                VSLRowFactory vslRowFactory,
                                FeatureAvailabilityManager featureAvailabilityManager,
                                MapSpecModuleRegistry mapSpecModuleRegistry,
                                LocalHttpServer localHttpServer,
                                NetworkManager networkManager,
                                GPSManager gpsManager,
                                MapObjectService mapObjectService,
                                FormService formService,
                                TokenResolver tokenResolver,
                                AlertManager alertManager,
                                Clock clock,
                                EvoualaRestAPIService evoualaRestAPIService,
                                AssetManager assetManager,
                                AnalyticsManager analyticsManager,
                                AppStateManager appStateManager,
                                FormHandlerFactory formHandlerFactory,
                                Proj4 proj4) {
        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleItemDatasource = mapBundleItemDatasource;
        this.mapDatasource = mapDatasource;
        this.tileProviderFactory = tileProviderFactory;
        this.httpServer = httpServer;
        this.bitmapFactory = bitmapFactory;
        this.asyncManager = asyncManager;
        this.mapService = mapService;
        this.numberFactory = numberFactory;
        this.settingsManager = settingsManager;
        this.mapObjectStatusService = mapObjectStatusService;
        this.featureFactory = featureFactory;
        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.shareLocationManager = shareLocationManager;
        this.fileManager = fileManager;
        this.environment = environment;
        this.evoualaService = evoualaService;
        this.recordedActivityService = recordedActivityService;
        this.authenticationManager = authenticationManager;
        this.notificationManager = notificationManager;
        this.accessCodeManager = accessCodeManager;
        this.geoJSONService = geoJSONService;
        this.bannerDatasource = bannerDatasource;
        this.mapActionFactory = mapActionFactory;
        this.firebaseManager = firebaseManager;
        this.vslRowFactory = vslRowFactory;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.mapSpecModuleRegistry = mapSpecModuleRegistry;
        this.localHttpServer = localHttpServer;
        this.networkManager = networkManager;
        this.gpsManager = gpsManager;
        this.mapObjectService = mapObjectService;
        this.formService = formService;
        this.tokenResolver = tokenResolver;
        this.alertManager = alertManager;
        this.clock = clock;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.assetManager = assetManager;
        this.analyticsManager = analyticsManager;
        this.appStateManager = appStateManager;
        this.formHandlerFactory = formHandlerFactory;
        this.proj4 = proj4;
    }

    @Override
    public void loadMapSpec(final String publisherId, final String mapBundleId, final String mapId, final MapSpecLoaderCallback callback) {
        // publisherId may be null here because it gets a fallback later, but both ids are
        // required. The single-bar OR evaluates both operands, which is harmless because neither
        // has side effects. For example, mapBundleId "b1" with a null mapId reports
        // "missing_parameters" and starts no task. This guard also keeps findBundleById and
        // findBundleItemById from receiving a null id.
        if (mapId == null | mapBundleId == null) {
            if (callback != null) {
                callCallbackFailure(callback, new OndagoError("missing_parameters", "missing parameters"));
            }
            return;
        }
        // The file-backed lookups run inside an AsyncManagerTask rather than directly in the
        // caller. Results come back only through the helpers that post to the main thread.
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // The bundle is searched only among installed bundles read from the local file. A
                // null list or no matching id gives null, which ends in "bundle_not_found".
                MapBundle mapBundle = findBundleById(mapBundleId, mapBundleDatasource.loadInstalledBundlesLocalFile());
                if (mapBundle != null) {
                    // The publisher is resolved in order: the argument, then the bundle's own
                    // publisher id, then the literal "ondago". For example, a null argument with a
                    // bundle publisher "p1" gives "p1", and if both are null the result is
                    // "ondago".
                    String actualPublisherId = publisherId;
                    if (actualPublisherId == null) {
                        actualPublisherId = mapBundle.getPublisherId();
                    }
                    if (actualPublisherId == null) {
                        actualPublisherId = "ondago";
                    }
                    // A final copy lets the merge callback capture the resolved publisher.
                    final String finalActualPublisherId = actualPublisherId;
                    // Only items stored locally for the resolved bundle are searched. A mapId that
                    // exists in some other bundle still gives "map_bundle_item_not_found".
                    MapBundleItem mapBundleItem = findBundleItemById(
                            mapId, mapBundleItemDatasource.loadLocalItemsForBundle(mapBundle));
                    if (mapBundleItem != null) {
                        // A null definition ends the load with "map_not_found" before any remote
                        // merge is tried.
                        final Map map = mapDatasource.loadMapDefinition(mapBundle, mapBundleItem);
                        if (map != null) {
                            // The local map definition is used whether or not the remote merge succeeds
                            mapDatasource.mergeWithRemoteMapDefinition(publisherId, mapBundleId, map, new MapDatasource.MergeMapDefinitionCallback() {
                                @Override
                                public void handleSuccess(Map result) {
                                    // The map is stored in the shared MapContext before the spec
                                    // is built, so the context already holds it when spec loading
                                    // starts.
                                    MapContext.sharedInstance().setMap(map);
                                    internalLoadMapSpec(finalActualPublisherId, mapBundle, map, callback);
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    // The merge error is dropped rather than reported. The failure
                                    // path behaves exactly like the success path, so the caller
                                    // cannot tell which one ran.
                                    MapContext.sharedInstance().setMap(map);
                                    internalLoadMapSpec(finalActualPublisherId, mapBundle, map, callback);
                                }
                            });
                        } else {
                            callCallbackFailure(callback, new OndagoError("map_not_found", "Map not found"));
                        }
                    } else {
                        callCallbackFailure(callback, new OndagoError("map_bundle_item_not_found", "Map bundle item not found"));
                    }
                } else {
                    callCallbackFailure(callback, new OndagoError("bundle_not_found", "Map bundle not found"));
                }
            }
        });
    }

    /**
     * Posts success to the main thread. The null check sits inside the Runnable, so a null
     * callback is simply skipped when the task runs.
     */
    private void callCallbackSuccess(final MapSpecLoaderCallback callback, final MapSpec mapSpec) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.handleSuccess(mapSpec);
                }
            }
        });
    }

    /**
     * Posts failure to the main thread, giving one threading rule for every error. That covers the
     * synchronous parameter check as well as errors raised inside the background task or the spec
     * load.
     */
    private void callCallbackFailure(final MapSpecLoaderCallback callback, final OndagoError error) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * The tile provider is created from the bundle and the resolved map, with null as the third
     * argument, before the spec is built. The spec receives this provider along with the factory.
     * The argument order must match the FromOMBMapSpec constructor exactly. Because several
     * parameters share a type, such as the two LocalHttpServer values, a misordering would still
     * compile.
     */
    private void internalLoadMapSpec(String publisherId, MapBundle mapBundle, Map currentMap, final MapSpecLoaderCallback callback) {
        TileProvider tileProvider = this.tileProviderFactory.create(mapBundle, currentMap, null);
        final FromOMBMapSpec spec = new FromOMBMapSpec(
                publisherId,
                mapBundle,
                currentMap,
                tileProvider,
                httpServer,
                bitmapFactory,
                asyncManager,
                mapService,
                numberFactory,
                settingsManager,
                mapObjectStatusService,
                featureFactory,
                resourceManager,
                appConfig,
                shareLocationManager,
                fileManager,
                environment,
                tileProviderFactory,
                evoualaService,
                recordedActivityService,
                authenticationManager,
                notificationManager,
                accessCodeManager,
                geoJSONService,
                bannerDatasource,
                mapActionFactory,
                firebaseManager,
                vslRowFactory,
                featureAvailabilityManager,
                localHttpServer,
                networkManager,
                gpsManager,
                mapObjectService,
                formService,
                tokenResolver,
                alertManager,
                clock,
                evoualaRestAPIService,
                assetManager,
                analyticsManager,
                appStateManager,
                formHandlerFactory,
                proj4);
        // Module inclusion depends on a successful load. On failure the registry is never called
        // for this spec.
        spec.load(new MapSpec.MapSpecCallback() {
            @Override
            public void handleSuccess() {
                mapSpecModuleRegistry.includeModules(spec, new MapSpecModuleRegistry.MapSpecModuleCallback() {
                    @Override
                    public void handleSuccess() {
                        // Success is reported only after the registry calls back, and it is posted
                        // to the main thread like every other outcome of this loader.
                        callCallbackSuccess(callback, spec);
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError error) {
                // The spec's load error is passed to the caller unchanged, and no modules are
                // included.
                callCallbackFailure(callback, error);
            }
        });
    }

    /**
     * Returns the first bundle whose id equals the given id, or null if bundles is null or nothing
     * matches. The id must be non-null because equals is called on it, which the guard in
     * loadMapSpec ensures. A bundle with a null id never matches, and if ids repeat, the earlier
     * list position wins.
     */
    private MapBundle findBundleById(String id, List<MapBundle> bundles) {
        if (bundles != null) {
            for (MapBundle mapBundle : bundles) {
                if (id.equals(mapBundle.getId())) {
                    return mapBundle;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first item whose id equals the given id, or null for a null list or no match.
     * The same rules apply as for bundles: the id must be non-null, items with null ids never
     * match, and the earliest duplicate wins.
     */
    private MapBundleItem findBundleItemById(String id, List<MapBundleItem> mapBundleItems) {
        if (mapBundleItems != null) {
            for (MapBundleItem item : mapBundleItems) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        return null;
    }
}
