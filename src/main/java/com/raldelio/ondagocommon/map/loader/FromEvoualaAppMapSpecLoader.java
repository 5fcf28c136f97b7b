/*
 * Builds a map spec tied to one Evouala server and application, then passes it through a module
 * registry before returning it to the caller. The constructor only stores a long list of
 * collaborators. loadMapSpec creates a fresh FromEvoualaAppMapSpec from them, waits for its
 * asynchronous load, then asks the MapSpecModuleRegistry to include modules for that spec. The
 * caller receives the spec only after both steps succeed, and receives the load error unchanged if
 * the spec fails. Callbacks run directly on whatever thread the spec and registry call back on,
 * with no switch to the main thread.
 */
package com.raldelio.ondagocommon.map.loader;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.map.MapActionFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.spec.FromEvoualaAppMapSpec;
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
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.utils.Clock;

/**
 * Every field is final and set once in the constructor. The loader keeps no per-load state, so
 * separate loadMapSpec calls share only these collaborators.
 */
public class FromEvoualaAppMapSpecLoader implements MapSpecLoader {
    /**
     * The server name and application id are the first two arguments of every spec this loader
     * builds, so all specs from one loader target the same server and application.
     */
    private final String evoualaServerName;
    private final int evoualaApplicationId;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final ApplicationConfiguration appConfig;
    /**
     * This and localHttpServer are stored separately and passed in different argument positions to
     * the spec; the loader does not require them to be different instances.
     */
    private final LocalHttpServer httpServer;
    private final FileManager fileManager;
    private final Proj4 proj4;
    private final TileProviderFactory tileProviderFactory;
    private final GenericBitmapFactory bitmapFactory;
    private final AsyncManager asyncManager;
    private final GeoJSONFeatureFactory featureFactory;
    private final GeoJSONService geoJSONService;
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;
    private final NumberFactory numberFactory;
    private final VSLRowFactory vslRowFactory;
    private final FormService formService;
    private final FirebaseManager firebaseManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AuthenticationManager authenticationManager;
    private final RecordedActivityService recordedActivityService;
    /**
     * The module registry is the one collaborator not handed to the spec. It is used only after a
     * successful load, to include modules for the finished spec.
     */
    private final MapSpecModuleRegistry mapSpecModuleRegistry;
    private final AlertManager alertManager;
    private final LocalHttpServer localHttpServer;
    private final NetworkManager networkManager;
    private final GPSManager gpsManager;
    private final MapObjectService mapObjectService;
    private final TokenResolver tokenResolver;
    private final Clock clock;
    private final MapService mapService;
    private final MapActionFactory mapActionFactory;
    private final Environment environment;
    private final EvoualaJSONService evoualaJSONService;
    private final JSONParser jsonParser;
    private final MapObjectStatusService mapObjectStatusService;
    private final AppStateManager appStateManager;
    private final FormHandlerFactory formHandlerFactory;
    private final AssetManager assetManager;
    private final LocalGPSTracker localGPSTracker;
    private final NewNotificationManager notificationManager;

    /**
     * Each argument is stored as given, with no null checks, so a null collaborator only shows up
     * when the spec or registry later uses it.
     */
    public FromEvoualaAppMapSpecLoader(String evoualaServerName,
            int evoualaApplicationId,
            EvoualaRestAPIService evoualaRestAPIService,
            ApplicationConfiguration appConfig,
            LocalHttpServer httpServer,
            FileManager fileManager,
            Proj4 proj4,
            TileProviderFactory tileProviderFactory,
            GenericBitmapFactory bitmapFactory,
            AsyncManager asyncManager,
            GeoJSONFeatureFactory featureFactory,
            GeoJSONService geoJSONService,
            ResourceManager resourceManager,
            SettingsManager settingsManager,
            NumberFactory numberFactory,
            VSLRowFactory vslRowFactory,
            FormService formService,
            FirebaseManager firebaseManager,
            FeatureAvailabilityManager featureAvailabilityManager,
            AuthenticationManager authenticationManager,
            RecordedActivityService recordedActivityService,
            MapSpecModuleRegistry mapSpecModuleRegistry,
            AlertManager alertManager,
            LocalHttpServer localHttpServer,
            NetworkManager networkManager,
            GPSManager gpsManager,
            MapObjectService mapObjectService,
            TokenResolver tokenResolver,
            Clock clock,
            MapService mapService,
            MapActionFactory mapActionFactory,
            Environment environment,
            EvoualaJSONService evoualaJSONService,
            JSONParser jsonParser,
            MapObjectStatusService mapObjectStatusService,
            AppStateManager appStateManager,
            FormHandlerFactory formHandlerFactory,
            AssetManager assetManager,
            LocalGPSTracker localGPSTracker,
            NewNotificationManager notificationManager) {
        this.evoualaServerName = evoualaServerName;
        this.evoualaApplicationId = evoualaApplicationId;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.appConfig = appConfig;
        this.httpServer = httpServer;
        this.fileManager = fileManager;
        this.proj4 = proj4;
        this.tileProviderFactory = tileProviderFactory;
        this.bitmapFactory = bitmapFactory;
        this.asyncManager = asyncManager;
        this.featureFactory = featureFactory;
        this.geoJSONService = geoJSONService;
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
        this.numberFactory = numberFactory;
        this.vslRowFactory = vslRowFactory;
        this.formService = formService;
        this.firebaseManager = firebaseManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.authenticationManager = authenticationManager;
        this.recordedActivityService = recordedActivityService;
        this.mapSpecModuleRegistry = mapSpecModuleRegistry;
        this.alertManager = alertManager;
        this.localHttpServer = localHttpServer;
        this.networkManager = networkManager;
        this.gpsManager = gpsManager;
        this.mapObjectService = mapObjectService;
        this.tokenResolver = tokenResolver;
        this.clock = clock;
        this.mapService = mapService;
        this.mapActionFactory = mapActionFactory;
        this.environment = environment;
        this.evoualaJSONService = evoualaJSONService;
        this.jsonParser = jsonParser;
        this.mapObjectStatusService = mapObjectStatusService;
        this.appStateManager = appStateManager;
        this.formHandlerFactory = formHandlerFactory;
        this.assetManager = assetManager;
        this.localGPSTracker = localGPSTracker;
        this.notificationManager = notificationManager;
    }

    @Override
    public void loadMapSpec(String publisherId, String mapBundleId, String mapId, final MapSpecLoaderCallback callback) {
        // A new spec is built on every call, so concurrent loads never share a spec instance. The
        // argument order must match the FromEvoualaAppMapSpec constructor exactly. Some parameters
        // share a type, such as the two LocalHttpServer values, so a misordering would still
        // compile.
        final FromEvoualaAppMapSpec spec = new FromEvoualaAppMapSpec(
                evoualaServerName,
                evoualaApplicationId,
                evoualaRestAPIService,
                appConfig,
                httpServer,
                fileManager,
                proj4,
                tileProviderFactory,
                bitmapFactory,
                asyncManager,
                featureFactory,
                geoJSONService,
                resourceManager,
                settingsManager,
                numberFactory,
                vslRowFactory,
                formService,
                firebaseManager,
                featureAvailabilityManager,
                authenticationManager,
                recordedActivityService,
                alertManager,
                localHttpServer,
                networkManager,
                gpsManager,
                mapObjectService,
                tokenResolver,
                clock,
                mapService,
                mapActionFactory,
                environment,
                evoualaJSONService,
                jsonParser,
                mapObjectStatusService,
                appStateManager,
                formHandlerFactory,
                assetManager,
                localGPSTracker,
                notificationManager);
        // The outcome arrives only through this callback, possibly after loadMapSpec has returned.
        // Callers must not expect the spec to be ready when the method returns.
        spec.load(new MapSpec.MapSpecCallback() {
            @Override
            public void handleSuccess() {
                // Modules are included only after a successful load, on the same spec instance, so
                // the registry always works on a loaded spec. The registry callback here has only
                // a success path, so the caller is notified only if the registry calls back.
                mapSpecModuleRegistry.includeModules(spec, new MapSpecModuleRegistry.MapSpecModuleCallback() {
                    @Override
                    public void handleSuccess() {
                        // A null callback is accepted. The load and module inclusion still run,
                        // but no one is told the outcome.
                        if (callback != null) {
                            // The caller gets the very instance that was loaded and then processed
                            // by the registry, not a copy.
                            callback.handleSuccess(spec);
                        }
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError error) {
                // The load error is forwarded as is, and module inclusion is skipped, so a spec
                // that failed to load never reaches the registry.
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

}
