/*
 * Chooses and builds the MapSpecLoader for a map, and holds every collaborator that either loader
 * kind needs so callers only supply the map's identity. The constructor stores the injected
 * services and builds one MapSpecModuleRegistry from five of them. getLoaderForMap then creates a
 * fresh loader on each call, passing the stored services plus that shared registry. A numeric map
 * id selects the Evouala loader ahead of the OMB flag. No loader is cached, so two calls for the
 * same map yield two independent loaders that share only the injected services and the registry.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.BannerDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.loader.FromEvoualaAppMapSpecLoader;
import com.raldelio.ondagocommon.map.loader.FromOMBMapSpecLoader;
import com.raldelio.ondagocommon.map.loader.MapSpecLoader;
import com.raldelio.ondagocommon.map.spec.MapSpecModuleRegistry;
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
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.utils.Clock;

public class MapSpecLoaderFactory {

    /**
     * The three bundle and map datasources are forwarded only to the OMB loader; the Evouala
     * branch never reads them.
     */
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleItemDatasource mapBundleItemDatasource;
    private final MapDatasource mapDatasource;
    private final TileProviderFactory tileProviderFactory;
    /**
     * There are two LocalHttpServer fields, filled from separate constructor parameters and passed
     * to separate argument positions of both loaders; because they share a type, swapping them in
     * a call still compiles, so keep each in its own slot.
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
    /**
     * The share-location, access-code and banner collaborators reach only the OMB loader.
     */
    private final ShareLocationManager shareLocationManager;
    private final FileManager fileManager;
    private final Environment environment;
    private final EvoualaJSONService evoualaJSONService;
    private final RecordedActivityService recordedActivityService;
    private final AuthenticationManager authenticationManager;
    private final NewNotificationManager notificationManager;
    private final AccessCodeManager accessCodeManager;
    private final GeoJSONService geoJSONService;
    private final BannerDatasource bannerDatasource;
    private final MapActionFactory mapActionFactory;
    private final Proj4 proj4;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final VSLRowFactory vslRowFactory;
    private final FormService formService;
    private final FirebaseManager firebaseManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    private final LocalHttpServer localHttpServer;
    private final NetworkManager networkManager;
    private final GPSManager gpsManager;
    private final MapObjectService mapObjectService;
    private final TokenResolver tokenResolver;
    private final Clock clock;
    /**
     * The JSON parser is forwarded only to the Evouala loader.
     */
    private final JSONParser jsonParser;
    /**
     * Analytics reaches only the OMB loader.
     */
    private final AnalyticsManager analyticsManager;
    private final AppStateManager appStateManager;
    private final AssetManager assetManager;
    private final FormHandlerFactory formHandlerFactory;
    /**
     * The local GPS tracker is forwarded only to the Evouala loader.
     */
    private final LocalGPSTracker localGPSTracker;

    /**
     * Built once in the constructor rather than injected, so every loader this factory returns
     * receives the same registry instance.
     */
    private final MapSpecModuleRegistry mapSpecModuleRegistry;

    /**
     * Only stores references and makes no null checks. The bitmap repository is the one parameter
     * not kept as a field: it is handed only to the registry built at the end.
     */
    public MapSpecLoaderFactory(MapBundleDatasource mapBundleDatasource, MapBundleItemDatasource mapBundleItemDatasource,
                                MapDatasource mapDatasource, TileProviderFactory tileProviderFactory,
                                LocalHttpServer httpServer, GenericBitmapFactory bitmapFactory,
                                GenericBitmapRepository bitmapRepository, AsyncManager asyncManager,
                                MapService mapService, NumberFactory numberFactory, SettingsManager settingsManager, MapObjectStatusService mapObjectStatusService, GeoJSONFeatureFactory featureFactory, ResourceManager resourceManager, ApplicationConfiguration appConfig, ShareLocationManager shareLocationManager, FileManager fileManager, Environment environment, EvoualaJSONService evoualaJSONService, RecordedActivityService recordedActivityService, AuthenticationManager authenticationManager, NewNotificationManager notificationManager, AccessCodeManager accessCodeManager, GeoJSONService geoJSONService, BannerDatasource bannerDatasource, MapActionFactory mapActionFactory, Proj4 proj4, EvoualaRestAPIService evoualaRestAPIService, VSLRowFactory vslRowFactory, FormService formService, FirebaseManager firebaseManager, FeatureAvailabilityManager featureAvailabilityManager, MapObjectService mapObjectService, AlertManager alertManager, LocalHttpServer localHttpServer, NetworkManager networkManager, GPSManager gpsManager, TokenResolver tokenResolver, Clock clock, JSONParser jsonParser, AssetManager assetManager, AnalyticsManager analyticsManager, AppStateManager appStateManager, FormHandlerFactory formHandlerFactory, LocalGPSTracker localGPSTracker) {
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
        this.evoualaJSONService = evoualaJSONService;
        this.recordedActivityService = recordedActivityService;
        this.authenticationManager = authenticationManager;
        this.notificationManager = notificationManager;
        this.accessCodeManager = accessCodeManager;
        this.geoJSONService = geoJSONService;
        this.bannerDatasource = bannerDatasource;
        this.mapActionFactory = mapActionFactory;
        this.proj4 = proj4;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.vslRowFactory = vslRowFactory;
        this.formService = formService;
        this.firebaseManager = firebaseManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.alertManager = alertManager;
        this.localHttpServer = localHttpServer;
        this.networkManager = networkManager;
        this.gpsManager = gpsManager;
        this.mapObjectService = mapObjectService;
        this.tokenResolver = tokenResolver;
        this.clock = clock;
        this.jsonParser = jsonParser;
        this.analyticsManager = analyticsManager;
        this.appStateManager = appStateManager;
        this.assetManager = assetManager;
        this.formHandlerFactory = formHandlerFactory;
        this.localGPSTracker = localGPSTracker;

        // The registry takes its five services straight from the parameters, so it holds the same
        // instances that were just stored in the fields above.
        this.mapSpecModuleRegistry = new MapSpecModuleRegistry(asyncManager, mapObjectService, authenticationManager, bitmapRepository, formService);
    }

    /**
     * Selection order matters: mapId is tested first, so a call such as getLoaderForMap(true, url,
     * 42) returns the Evouala loader and ignores the OMB flag. baseUrl reaches only the Evouala
     * loader and is unused whenever mapId is null.
     */
    public MapSpecLoader getLoaderForMap(boolean isOmbApp, String baseUrl, Integer mapId) {
        if (mapId != null) {
            // Both loader constructors take long positional lists in their own order, which
            // differs from this class's field order; when adding a dependency, match the target
            // constructor's parameter position rather than the order of the neighbouring fields.
            return new FromEvoualaAppMapSpecLoader(baseUrl, mapId, evoualaRestAPIService, appConfig, httpServer, fileManager, proj4, tileProviderFactory, bitmapFactory, asyncManager, featureFactory, geoJSONService, resourceManager, settingsManager, numberFactory, vslRowFactory, formService, firebaseManager, featureAvailabilityManager, authenticationManager, recordedActivityService, mapSpecModuleRegistry, alertManager, localHttpServer, networkManager, gpsManager, mapObjectService, tokenResolver, clock, mapService, mapActionFactory, environment, evoualaJSONService, jsonParser, mapObjectStatusService, appStateManager, formHandlerFactory, assetManager, localGPSTracker, notificationManager);
        } else if (isOmbApp) {
            // The OMB loader receives the same shared registry; jsonParser and localGPSTracker,
            // although held here, are not in its argument list.
            return new FromOMBMapSpecLoader(mapBundleDatasource, mapBundleItemDatasource, mapDatasource, tileProviderFactory, httpServer, bitmapFactory, asyncManager, mapService, numberFactory, settingsManager, mapObjectStatusService, featureFactory, resourceManager, appConfig, shareLocationManager, fileManager, environment, evoualaJSONService,  recordedActivityService, authenticationManager,  notificationManager, accessCodeManager, geoJSONService, bannerDatasource, mapActionFactory, firebaseManager, vslRowFactory, featureAvailabilityManager, mapSpecModuleRegistry, localHttpServer, networkManager, gpsManager, mapObjectService, formService, tokenResolver, alertManager, clock, evoualaRestAPIService, assetManager, analyticsManager, appStateManager, formHandlerFactory, proj4);
        } else {
            // Reached when mapId is null and isOmbApp is false, for example getLoaderForMap(false,
            // url, null). The exception carries no message, so callers must either handle it or
            // avoid this combination.
            throw new UnsupportedOperationException();
        }
    }
}
