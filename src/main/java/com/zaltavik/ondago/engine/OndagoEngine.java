/*
 * Builds the app's whole graph of managers, services and datasources and hands each one out
 * through an accessor method. newInstance first calls instanciateSingletons. On its first
 * completed run, that method creates every context-free object into static fields in dependency
 * order, then connects objects that need each other through setup calls and setters, and finally
 * sets a flag so later calls do nothing. The private constructor then builds the objects that need
 * the caller's Android Context into instance fields, reading the static objects made just before.
 * Accessors return either a shared static object or the engine's own instance field.
 */
package com.zaltavik.ondago.engine;

import android.content.Context;

import com.amazonaws.AWSMobileManager;
import com.amazonaws.AWSMobileSystemImpl;
import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.application.bundle.MapBundleListContentProvider;
import com.raldelio.ondagocommon.application.core.ApplicationMessenger;
import com.raldelio.ondagocommon.application.map.mapobjectlist.MapObjectListSearchService;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.audio.AudioManager;
import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.authentication.Auth0AuthenticationService;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.barcode.scanner.BarcodeAnalyzer;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.catalog.CategoryManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.config.RemoteConfigManager;
import com.raldelio.ondagocommon.controller.form.FormValueTransformerFactory;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.controller.map.MapContentProvider;
import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.database.DataSyncManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.sql.SQLiteManager;
import com.raldelio.ondagocommon.datasource.BannerDatasource;
import com.raldelio.ondagocommon.datasource.CategoryDatasource;
import com.raldelio.ondagocommon.datasource.DynamicViewDatasource;
import com.raldelio.ondagocommon.datasource.EventDatasource;
import com.raldelio.ondagocommon.datasource.LiveDataDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleSectionDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.datasource.NotificationDatasource;
import com.raldelio.ondagocommon.datasource.PurchasableDatasource;
import com.raldelio.ondagocommon.datasource.TrailHubDatasource;
import com.raldelio.ondagocommon.datasource.UserDatasource;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleDataService;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleSectionDataService;
import com.raldelio.ondagocommon.datasource.dataservice.impl.AmazonJSONFileMapBundleDataService;
import com.raldelio.ondagocommon.datasource.dataservice.impl.AmazonJSONFileMapBundleSectionDataService;
import com.raldelio.ondagocommon.datasource.dataservice.impl.CustomCatalogJSONMapBundleDataService;
import com.raldelio.ondagocommon.datasource.dataservice.impl.CustomCatalogJSONMapBundleSectionDataService;
import com.raldelio.ondagocommon.datasource.dataservice.impl.UrlCatalogJSONMapBundleDataService;
import com.raldelio.ondagocommon.datasource.dataservice.impl.UrlCatalogJSONMapBundleSectionDataService;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.file.FileCacheManager;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.file.GenericFileFactory;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.gps.GPSDocumentManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.GPSRecorder;
import com.raldelio.ondagocommon.gps.GPSRecorderStateService;
import com.raldelio.ondagocommon.gps.beacon.GPSBeacon;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.job.JobManager;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.livedata.LiveDataManager;
import com.raldelio.ondagocommon.mail.MailManager;
import com.raldelio.ondagocommon.map.MapActionFactory;
import com.raldelio.ondagocommon.map.MapSpecLoaderFactory;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.tileset.MapTilesetCreator;
import com.raldelio.ondagocommon.map.tileset.MapTilesetInstaller;
import com.raldelio.ondagocommon.messaging.MessagingManager;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkSystem;
import com.raldelio.ondagocommon.network.UrlLocator;
import com.raldelio.ondagocommon.network.UrlResolver;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.operation.OperationFactory;
import com.raldelio.ondagocommon.operation.OperationManager;
import com.raldelio.ondagocommon.osrm.TextInstructionsResources;
import com.raldelio.ondagocommon.platform.Base64;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.platform.impl.NumberFactoryGenericImpl;
import com.raldelio.ondagocommon.platform.impl.PlatformObjectComparatorImpl;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.script.ScriptExecutor;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.AppConfigService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.service.DeviceTokenService;
import com.raldelio.ondagocommon.service.EquipmentService;
import com.raldelio.ondagocommon.service.EvoualaJSONService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.ExternalAppConfigService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.GPSTrackerConfigService;
import com.raldelio.ondagocommon.service.GPXService;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.IntegrationService;
import com.raldelio.ondagocommon.service.LogService;
import com.raldelio.ondagocommon.service.MapBundleService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.service.MapObjectStatusService;
import com.raldelio.ondagocommon.service.MapSearchService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.service.MediaService;
import com.raldelio.ondagocommon.service.MessageService;
import com.raldelio.ondagocommon.service.MobileService;
import com.raldelio.ondagocommon.service.NominatimSearchService;
import com.raldelio.ondagocommon.service.PublisherService;
import com.raldelio.ondagocommon.service.RecordedActivityService;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.service.SecurityService;
import com.raldelio.ondagocommon.service.UserService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationServiceProvider;
import com.raldelio.ondagocommon.service.authentication.OndagoAuthenticationService;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.social.SocialManager;
import com.raldelio.ondagocommon.social.contact.ContactManager;
import com.raldelio.ondagocommon.subscribing.SubscriptionManager;
import com.raldelio.ondagocommon.subscribing.SubscriptionService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.UIViewFactory;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.dynamicview.DynamicViewFactory;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.ui.tile.TileProviderFactory;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoaderFactory;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.userappreview.UserAppReviewManager;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.ondagocommon.utils.TimerFactory;
import com.zaltavik.models.Version;
import com.zaltavik.ondago.OSSystemImpl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.bridge.AnalyticsManagerBridgeImpl;
import com.zaltavik.ondago.bridge.AssetManagerBridgeImpl;
import com.zaltavik.ondago.bridge.Auth0AuthenticationServiceBridgeImpl;
import com.zaltavik.ondago.bridge.ExternalAppConfigServiceBridgeImpl;
import com.zaltavik.ondago.bridge.JobManagerBridgeImpl;
import com.zaltavik.ondago.engine.actions.ActionsSystemImpl;
import com.zaltavik.ondago.engine.async.AsyncSystemImpl;
import com.zaltavik.ondago.engine.audio.AudioSystemImpl;
import com.zaltavik.ondago.engine.audio.RecordingSystemImpl;
import com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl;
import com.zaltavik.ondago.engine.bridge.SensorManagerBridgeBackImpl;
import com.zaltavik.ondago.engine.camera.CameraSystemImpl;
import com.zaltavik.ondago.engine.config.RemoteConfigSystemImpl;
import com.zaltavik.ondago.engine.database.DataSyncSystemImpl;
import com.zaltavik.ondago.engine.database.FirebaseSystemImpl;
import com.zaltavik.ondago.engine.database.SQLiteSystemImpl;
import com.zaltavik.ondago.engine.event.EventBusSystemImpl;
import com.zaltavik.ondago.engine.file.FileLocatorImpl;
import com.zaltavik.ondago.engine.file.FileSystemImpl;
import com.zaltavik.ondago.engine.file.GenericFileFactoryImpl;
import com.zaltavik.ondago.engine.fontawesome.FontAwesome;
import com.zaltavik.ondago.engine.gis.Proj4SystemImpl;
import com.zaltavik.ondago.engine.gps.GPSDocumentParserGPXImpl;
import com.zaltavik.ondago.engine.gps.GPSSystemImpl;
import com.zaltavik.ondago.engine.graphics.GenericBitmapFactoryImpl;
import com.zaltavik.ondago.engine.http.LocalHttpServerImpl;
import com.zaltavik.ondago.engine.iap.IAPSystemImpl;
import com.zaltavik.ondago.engine.interapp.InterAppSystemImpl;
import com.zaltavik.ondago.engine.json.JSONParserImpl;
import com.zaltavik.ondago.engine.messaging.MessagingSystemImpl;
import com.zaltavik.ondago.engine.navigation.NavigationSystemImpl;
import com.zaltavik.ondago.engine.network.NetworkSystemImpl;
import com.zaltavik.ondago.engine.notification.NotificationSystemImpl;
import com.zaltavik.ondago.engine.osrm.TextInstructionsResourcesImpl;
import com.zaltavik.ondago.engine.platform.Base64Impl;
import com.zaltavik.ondago.engine.platform.StringFactoryImpl;
import com.zaltavik.ondago.engine.resource.ResourceSystemImpl;
import com.zaltavik.ondago.engine.script.ScriptExecutorSystemImpl;
import com.zaltavik.ondago.engine.social.ShareInformationSystemImpl;
import com.zaltavik.ondago.engine.social.SocialSystemImpl;
import com.zaltavik.ondago.engine.social.contact.ContactSystemImpl;
import com.zaltavik.ondago.engine.subscribing.SubscriptionSystemImpl;
import com.zaltavik.ondago.engine.ui.UIViewFactoryImpl;
import com.zaltavik.ondago.engine.ui.control.dynamicview.DynamicViewControlFactoryImpl;
import com.zaltavik.ondago.engine.ui.control.mapbox.GeoJSONFeatureFactoryImpl;
import com.zaltavik.ondago.ui.alert.AlertSystemImpl;
import com.zaltavik.ondago.ui.map.MapWidgetFactoryImpl;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.mobile.sensor.SensorSystemImpl;
import com.zaltavik.shared.sensor.SensorManager;

/// Service locator for all the engine's managers/services.
///
/// The instantiation is split in 2 parts: instanciateSingletons() creates the shared,
/// context-independent objects once, while the constructor creates the objects that need an Android context.
public class OndagoEngine {

    /**
     * Shared objects assigned by instanciateSingletons and seen by every OndagoEngine instance.
     * The constructor is private and newInstance runs instanciateSingletons before constructing,
     * so any engine instance exists only after that method has run.
     */
    private static AccessCodeManager accessCodeManager;
    private static AlertManager alertManager;
    private static AnalyticsManager analyticsManager;
    private static AppConfigService appConfigService;
    private static AppStateManager appStateManager;
    private static ApplicationConfiguration applicationConfiguration;
    private static ApplicationMessenger applicationMessenger;
    private static AssetManager assetManager;
    private static AsyncManager asyncManager;
    private static Auth0AuthenticationService auth0AuthenticationService;
    private static AuthenticationManager authenticationManager;
    private static AuthenticationServiceProvider authenticationServiceProvider;
    /**
     * Built from the AWSMobileSystemImpl global together with fileManager and environment, and
     * later handed to UrlResolver.initInstance.
     */
    private static AWSMobileManager awsMobileManager;
    private static BannerDatasource bannerDatasource;
    private static Base64 base64;
    private static BookingService bookingService;
    private static CameraManager cameraManager;
    private static CategoryManager categoryManager;
    private static Clock clock;
    private static ContactManager contactManager;
    private static DataSyncManager dataSyncManager;
    private static DeviceTokenService deviceTokenService;
    private static DynamicViewDatasource dynamicViewDatasource;
    private static DynamicViewFactory dynamicViewFactory;
    private static Environment environment;
    private static EquipmentService equipmentService;
    private static EventDatasource eventDatasource;
    private static EvoualaRestAPIService evoualaRestAPIService;
    private static ExternalAppConfigService externalAppConfigService;
    private static FeatureAvailabilityManager featureAvailabilityManager;
    private static FileLocator fileLocator;
    private static FileManager fileManager;
    private static FirebaseManager firebaseManager;
    private static FontAwesome fontAwesome;
    private static FormHandlerFactory formHandlerFactory;
    private static FormService formService;
    private static FormValueTransformerFactory formValueTransformerFactory;
    private static GenericBitmapFactory genericBitmapFactory;
    private static GenericBitmapRepository genericBitmapRepository;
    private static GenericFileFactory genericFileFactory;
    private static GeoJSONFeatureFactory geoJSONFeatureFactory;
    private static GeoJSONService geoJSONService;
    /**
     * Built with a sensor bridge so that it reads sensorManager through
     * SensorManagerBridgeBackImpl rather than holding the manager itself.
     */
    private static GPSBeacon gpsBeacon;
    private static GPSDocumentManager gpsDocumentManager;
    private static GPSManager gpsManager;
    private static GPSRecorder gpsRecorder;
    private static GPSRecorderStateService gpsRecorderStateService;
    private static GPSTracker gpsTracker;
    private static GPSTrackerConfigService gpsTrackerConfigService;
    private static GPXService gpxService;
    /**
     * Created through LocalHttpServerImpl.createInstance with the port taken from
     * applicationConfiguration; the accessor exposing it is named localHttpServer.
     */
    private static LocalHttpServer httpServer;
    private static IAPManager iapManager;
    private static IntegrationService integrationService;
    private static InterAppManager interAppManager;
    private static JobManager jobManager;
    private static JSONParser jsonParser;
    private static LocalGPSTracker localGPSTracker;
    private static LogService logService;
    private static MailManager mailManager;
    private static MapActionFactory mapActionFactory;
    private static MapBundleDatasource mapBundleDatasource;
    private static MapBundleItemDatasource mapBundleItemDatasource;
    private static MapBundleService mapBundleService;
    private static MapDatasource mapDatasource;
    private static MapObjectListSearchService mapObjectListSearchService;
    private static MapObjectService mapObjectService;
    private static MapObjectStatusService mapObjectStatusService;
    private static MapSearchService mapSearchService;
    private static MapService mapService;
    private static MapSpecLoaderFactory mapSpecLoaderFactory;
    private static MapTilesetCreator mapTilesetCreator;
    private static MapTilesetInstaller mapTilesetInstaller;
    private static MediaService mediaService;
    private static MessageService messageService;
    private static MessagingManager messagingManager;
    private static NavigationManager navigationManager;
    private static NetworkManager networkManager;
    private static NetworkSystem networkSystem;
    private static NominatimSearchService nominatimSearchService;
    private static NewNotificationManager notificationManager;
    private static PlatformObjectComparator objectComparator;
    private static OfflineDataStorage offlineDataStorage;
    private static OperationFactory operationFactory;
    private static OperationManager operationManager;
    private static OSSystemImpl osSystem;
    private static PredicateProcessor predicateProcessor;
    private static Proj4 proj4;
    private static PublisherService publisherService;
    private static RecordedActivityService recordedActivityService;
    private static RecordingSystem recordingSystem;
    private static RemoteConfigManager remoteConfigManager;
    private static ResourceManager resourceManager;
    private static RouteService routeService;
    private static ScriptExecutor scriptExecutor;
    /**
     * Written fully qualified so that it is not taken for java.lang.SecurityManager, which every
     * Java file sees by its simple name.
     */
    private static com.raldelio.ondagocommon.security.SecurityManager securityManager;
    private static SensorManager sensorManager;
    private static SettingsManager settingsManager;
    private static ShareInformationManager shareInformationManager;
    private static ShareLocationManager shareLocationManager;
    /**
     * Turned true only as the very last statement of instanciateSingletons. If a constructor
     * throws part way through, it stays false, and the next call runs the whole sequence again
     * from the EventBus step onward.
     */
    private static boolean singletonsInstanciated;
    private static SQLiteManager sqliteManager;
    private static SubscriptionManager subscriptionManager;
    private static SubscriptionService subscriptionService;
    private static TextInstructionsResources textInstructionsResources;
    private static TileProviderFactory tileProviderFactory;
    /**
     * Static, yet assigned in the constructor rather than in instanciateSingletons, so each new
     * engine replaces the TimerFactory that all engines share.
     */
    private static TimerFactory timerFactory;
    private static TokenResolver tokenResolver;
    private static UrlLocator urlLocator;
    private static UserAppReviewManager userAppReviewManager;
    private static UserDatasource userDatasource;
    private static UserManager userManager;
    private static UserService userService;
    private static VSLRowFactory vslRowFactory;
    /**
     * Instance field initializers run before the constructor body, and this one reads the static
     * fileManager and asyncManager. Both are set only because newInstance calls
     * instanciateSingletons before constructing, so each engine gets its own FileCacheManager
     * built on the shared file and async managers.
     */
    private final FileCacheManager fileCacheManager = new FileCacheManager(OndagoEngine.fileManager, OndagoEngine.asyncManager);
    /**
     * Per-engine managers assigned in the constructor from system objects that wrap the caller's
     * Context.
     */
    private ActionsManager actionsManager;
    private AudioManager audioManager;
    private SocialManager socialManager;
    /**
     * Per-engine objects also built in the constructor; they are final, so each one is fixed for
     * the life of its engine.
     */
    private final MapBundleSectionDatasource mapBundleSectionDatasource;
    private final MapBundleInstaller mapBundleInstaller;
    private final MobileService mobileService;
    private final MapBundleListContentProvider mapBundleListContentProvider;
    private final MapContentProvider mapContentProvider;
    private final BarcodeAnalyzer barcodeAnalyzer;

    /**
     * Creates the shared graph at most once. The order of statements is a dependency order: every
     * object is created after all the objects passed to its constructor. Where two objects refer
     * to each other, the first is built without the other and receives it later through a setup
     * call or a setter. NavigationManager, for example, is created early and only later receives
     * its AuthenticationManager, EvoualaRestAPIService, FormService, FeatureAvailabilityManager
     * and DataSyncManager.
     */
    private static void instanciateSingletons() {
        // Guard that makes repeated newInstance calls reuse the existing static graph instead of
        // rebuilding it.
        if(!singletonsInstanciated) {
            // The event bus is set up first because AccessCodeManager, GPSManager,
            // NewNotificationManager, ApplicationMessenger and others below read
            // EventBus.getInstance() while they are being constructed.
            EventBus.instanciate(EventBusSystemImpl.getInstance());
            clock = new Clock();
            environment = new EnvironmentImpl();
            // Registers fixed version values on the EngineMobile environment's package details;
            // this is separate from the environment field built on the line above.
            EngineMobile.INSTANCE.getEnvironment().setPackageDetails(new com.zaltavik.shared.platform.Environment.PackageDetails(new Version("2.2.3"), new Version(341), null));
            jsonParser = new JSONParserImpl();
            analyticsManager = new AnalyticsManager(new AnalyticsManagerBridgeImpl());
            osSystem = new OSSystemImpl();
            // jsonParser is declared as the JSONParser interface, but FontAwesome takes the
            // implementation class. The cast holds because jsonParser was just assigned a
            // JSONParserImpl.
            fontAwesome = new FontAwesome((JSONParserImpl) jsonParser);
            urlLocator = new UrlLocator(environment);
            // Singletons are built with the application-wide instance from
            // OndagoApplication.sharedInstance(), not with the Context given to newInstance, so
            // they do not hold a reference to the caller's Context.
            fileLocator = new FileLocatorImpl(OndagoApplication.sharedInstance());
            FileSystemImpl fs = new FileSystemImpl(OndagoApplication.sharedInstance());
            // FileManager needs environment, fileLocator, the file system and jsonParser, so all
            // four must exist first. SettingsManager, ApplicationConfiguration and AppStateManager
            // are built on top of it.
            fileManager = new FileManager(environment, fileLocator, fs, jsonParser);
            settingsManager = new SettingsManager(fileManager, environment);
            applicationConfiguration = new ApplicationConfiguration(fileManager, settingsManager, environment);
            asyncManager = new AsyncManager(new AsyncSystemImpl());
            AWSMobileSystemImpl awsMobileSystem = AWSMobileSystemImpl.getInstance();
            awsMobileManager = new AWSMobileManager(awsMobileSystem, fileManager, environment);
            networkSystem = new NetworkSystemImpl(OndagoApplication.sharedInstance(), jsonParser);
            // NetworkManager is created here without an asset manager or authentication manager.
            // It gets those through setup further down, because AuthenticationManager itself needs
            // networkManager.
            networkManager = new NetworkManager(networkSystem, awsMobileManager, jsonParser, applicationConfiguration, asyncManager, analyticsManager);
            ResourceSystemImpl resourceSystem = new ResourceSystemImpl(OndagoApplication.sharedInstance(), settingsManager);
            // ResourceManager is built before the TokenResolver it depends on exists; it receives
            // that resolver through setup once the GPS tracker and authentication pieces have been
            // created.
            resourceManager = new ResourceManager(resourceSystem, settingsManager, applicationConfiguration);
            AlertSystemImpl alertSystem = new AlertSystemImpl();
            alertManager = new AlertManager(alertSystem, resourceManager);
            accessCodeManager = new AccessCodeManager(fileManager, EventBus.getInstance(), fileLocator);
            assetManager = new AssetManager(new AssetManagerBridgeImpl());
            appStateManager = new AppStateManager(fileManager);
            FirebaseSystemImpl firebaseSystem = FirebaseSystemImpl.getInstance();
            // FirebaseManager takes networkManager, assetManager, appStateManager, asyncManager
            // and analyticsManager, which is why it appears only after all of them. Its
            // DataSyncManager is attached near the end.
            firebaseManager = new FirebaseManager(firebaseSystem, networkManager, assetManager, appStateManager, asyncManager, analyticsManager);
            RemoteConfigSystemImpl remoteConfigSystem = new RemoteConfigSystemImpl();
            remoteConfigManager = new RemoteConfigManager(remoteConfigSystem, environment);
            mailManager = new MailManager(networkManager, StringFactoryImpl.getInstance(), applicationConfiguration);
            proj4 = new Proj4(new Proj4SystemImpl());
            ShareInformationSystemImpl shareInformationSystem = new ShareInformationSystemImpl();
            shareInformationManager = new ShareInformationManager(shareInformationSystem, resourceManager, applicationConfiguration, proj4);
            NavigationSystemImpl navigationSystem = NavigationSystemImpl.getInstance();
            // NavigationManager is built early with only the basic managers, because many later
            // objects take it as a constructor argument. The rest of what it uses is attached
            // through setters as those objects become available.
            navigationManager = new NavigationManager(navigationSystem, settingsManager, accessCodeManager, fileManager, applicationConfiguration, resourceManager, alertManager, shareInformationManager, proj4);
            // GPSManager is a global that may already exist. It is created only if absent, and the
            // field then always reads the global, so gpsManager refers to whichever instance is
            // live.
            if(GPSManager.getInstance() == null) {
                GPSManager.instanciate(GPSSystemImpl.sharedInstance(), EventBus.getInstance(), fileManager, asyncManager,
                        resourceManager, alertManager, appStateManager, environment, navigationManager);
            }
            gpsManager = GPSManager.getInstance();
            // NavigationManager's constructor does not take the analytics manager, so it is passed
            // in through a setter here.
            navigationManager.setAnalyticsManager(analyticsManager);
            NotificationDatasource notificationDatasource = new NotificationDatasource(fileManager, fileLocator, applicationConfiguration);
            NotificationSystemImpl notificationSystem = new NotificationSystemImpl(OndagoApplication.sharedInstance());
            // The notification manager is built before the authentication and user managers exist;
            // both are supplied later through notificationManager.setup.
            notificationManager = new NewNotificationManager(notificationSystem, environment, fileManager, gpsManager, notificationDatasource, firebaseManager, alertManager, settingsManager, analyticsManager, asyncManager, EventBus.getInstance());
            userDatasource = new UserDatasource(firebaseManager, asyncManager);
            appConfigService = new AppConfigService(firebaseManager, applicationConfiguration);
            AuthenticationSystemImpl authenticationSystem = AuthenticationSystemImpl.getInstance();
            // authenticationServiceProvider is not created yet here; it is passed again through setup() below
            authenticationManager = new AuthenticationManager(authenticationSystem, navigationManager, userDatasource, analyticsManager, notificationManager, applicationConfiguration, authenticationServiceProvider, networkManager, appConfigService);
            // NavigationManager existed before AuthenticationManager, and AuthenticationManager
            // takes navigationManager, so the reverse link is set afterwards through a setter.
            navigationManager.setAuthenticationManager(authenticationManager);

            auth0AuthenticationService = new Auth0AuthenticationService(new Auth0AuthenticationServiceBridgeImpl());

            userManager = new UserManager(userDatasource, mailManager, settingsManager, notificationManager, applicationConfiguration);

            // The provider needs an OndagoAuthenticationService built around
            // authenticationManager, so both are created only after authenticationManager.
            OndagoAuthenticationService ondagoAuthenticationService = new OndagoAuthenticationService(authenticationManager);
            authenticationServiceProvider = new AuthenticationServiceProvider(ondagoAuthenticationService, authenticationManager, networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);

            // These four setup calls close the cycles left open above: networkManager receives
            // assetManager and authenticationManager; userManager and authenticationManager
            // receive the notification manager; the notification manager receives the
            // authentication and user managers. authenticationManager also receives the
            // now-created authenticationServiceProvider.
            networkManager.setup(assetManager, authenticationManager);
            userManager.setup(notificationManager);
            authenticationManager.setup(notificationManager, authenticationServiceProvider);
            notificationManager.setup(authenticationManager, userManager);

            // ApplicationMessenger is a global created only if absent. The field is assigned
            // inside this branch, so it is set only when this call creates the global; otherwise
            // it remains null.
            if(ApplicationMessenger.getInstance() == null) {
                ApplicationMessenger.instanciate(EventBus.getInstance(), alertManager, resourceManager);
                applicationMessenger = ApplicationMessenger.getInstance();
            }

            genericBitmapFactory = GenericBitmapFactoryImpl.getInstance();
            genericBitmapRepository = new GenericBitmapRepository(genericBitmapFactory);
            // The cast reaches the FileLocatorImpl that fileLocator was assigned above, because
            // GenericFileFactoryImpl takes the implementation class.
            genericFileFactory = GenericFileFactoryImpl.getInstance(assetManager, (FileLocatorImpl)fileLocator);

            ContactSystemImpl contactSystem = new ContactSystemImpl();
            contactManager = new ContactManager(contactSystem);
            // The purchasable datasource is kept local but is passed to two objects: IAPManager
            // here, and FeatureAvailabilityManager further down.
            PurchasableDatasource purchasableDatasource = new PurchasableDatasource(firebaseManager, applicationConfiguration, analyticsManager);
            // IAPManager takes authenticationManager, fileManager and fileLocator, so it must come
            // after the authentication cycle has been wired.
            iapManager = new IAPManager(IAPSystemImpl.INSTANCE, environment, purchasableDatasource, asyncManager, analyticsManager, authenticationManager, fileManager, fileLocator);
            CategoryDatasource categoryDatasource = new CategoryDatasource(assetManager, remoteConfigManager, jsonParser);
            categoryManager = new CategoryManager(categoryDatasource);
            bannerDatasource = new BannerDatasource(environment, assetManager, jsonParser, urlLocator);

            // The script executor runs through navigationManager and asyncManager, and
            // DynamicViewFactory then receives it together with the bitmap factory and settings.
            ScriptExecutorSystemImpl scriptExecutorSystem = new ScriptExecutorSystemImpl();
            scriptExecutor = new ScriptExecutor(scriptExecutorSystem, navigationManager, asyncManager);
            DynamicViewControlFactoryImpl dynamicViewControlFactory = new DynamicViewControlFactoryImpl();
            dynamicViewFactory = new DynamicViewFactory(dynamicViewControlFactory, genericBitmapFactory, scriptExecutor, settingsManager);
            dynamicViewDatasource =  new DynamicViewDatasource(firebaseManager);

            InterAppSystemImpl interAppSystem = new InterAppSystemImpl();
            interAppManager = new InterAppManager(interAppSystem);

            // Picks the bundle data service from configuration. If both legacy catalog URLs are
            // set, UrlCatalogJSONMapBundleDataService is used. Otherwise, if the catalog is user
            // based, CustomCatalogJSONMapBundleDataService is used. If neither holds,
            // AmazonJSONFileMapBundleDataService is used. For example, a bundles URL set with a
            // null sections URL falls through to the user-based check.
            MapBundleDataService mapBundleDataService = applicationConfiguration.getLegacyCatalogBundlesUrl() != null && applicationConfiguration.getLegacyCatalogSectionsUrl() != null ? new UrlCatalogJSONMapBundleDataService(networkManager, jsonParser, applicationConfiguration) : applicationConfiguration.isUserBasedCatalogService() ? new CustomCatalogJSONMapBundleDataService(firebaseManager) : new AmazonJSONFileMapBundleDataService(networkManager, assetManager, urlLocator, jsonParser);
            // MapBundleDatasource wraps whichever data service was picked above; MapBundleService,
            // MapDatasource and the map spec loaders all reach bundles through it.
            mapBundleDatasource = new MapBundleDatasource(mapBundleDataService, fileManager, settingsManager, environment, accessCodeManager, networkManager, firebaseManager);
            mapBundleItemDatasource = new MapBundleItemDatasource(fileManager, networkManager, urlLocator, jsonParser);

            mapSearchService = new MapSearchService(asyncManager);
            nominatimSearchService = new NominatimSearchService(networkManager, asyncManager, applicationConfiguration);
            // Combines the local map search and the Nominatim search service into the single
            // service returned by mapObjectListSearchService().
            mapObjectListSearchService = new MapObjectListSearchService(mapSearchService, nominatimSearchService);

            mediaService = new MediaService(networkManager, environment, firebaseManager, asyncManager, genericBitmapFactory, applicationConfiguration);
            base64 = new Base64Impl();
            // RecordedActivityService depends on mediaService and base64, so both are created just
            // before it.
            recordedActivityService = new RecordedActivityService(networkManager, environment, firebaseManager, base64, asyncManager, mediaService, applicationConfiguration, jsonParser);
            routeService = new RouteService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
            // MapObjectStatusService is created before the token resolver exists and gets it
            // through setTokenResolver once the resolver is built.
            mapObjectStatusService = new MapObjectStatusService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration, clock, genericBitmapFactory, assetManager, jsonParser, DateFormatter.getInstance());


            SecurityService securityService = new SecurityService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
            // SecurityService is kept local and used only to build the SecurityManager. That
            // manager must exist before mapObjectService, which takes it as its last argument.
            securityManager = new com.raldelio.ondagocommon.security.SecurityManager(authenticationManager, securityService, applicationConfiguration);

            mapObjectService = new MapObjectService(genericBitmapFactory, genericBitmapRepository, networkManager, environment, firebaseManager, asyncManager, fileLocator, NumberFactoryGenericImpl.instance(), notificationManager, applicationConfiguration, securityManager);

            userService = new UserService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);

            mapBundleService = new MapBundleService(networkManager, environment, firebaseManager, asyncManager, mapBundleDatasource, mapBundleItemDatasource, applicationConfiguration);
            SQLiteSystemImpl sqlSystem = new SQLiteSystemImpl();
            sqliteManager = new SQLiteManager(sqlSystem, asyncManager);
            // The offline store sits on sqliteManager. GPSTracker, EvoualaRestAPIService and
            // GPSRecorderStateService below are all built on it.
            offlineDataStorage = new OfflineDataStorage(sqliteManager, fileLocator, jsonParser, genericBitmapFactory, asyncManager, analyticsManager);

            // The tracker configuration service is created with network-level dependencies only.
            // Its much larger set of collaborators arrives through setup once the tracker and
            // resolver exist.
            gpsTrackerConfigService = new GPSTrackerConfigService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);


            // GPSTracker is constructed before its configuration service is set up; it only
            // receives that service through initialize further down.
            gpsTracker = new GPSTracker(gpsManager, settingsManager, applicationConfiguration, firebaseManager, networkManager, environment, clock, authenticationManager, asyncManager, offlineDataStorage, jsonParser, alertManager, navigationManager);

            localGPSTracker = new LocalGPSTracker(settingsManager, gpsManager, clock);
            jobManager = new JobManagerBridgeImpl();
            // EvoualaRestAPIService takes gpsTracker, jobManager and genericFileFactory, so it
            // comes after all three. NavigationManager then gets it through a setter.
            evoualaRestAPIService = new EvoualaRestAPIService(networkManager, offlineDataStorage, authenticationManager, jsonParser, asyncManager, applicationConfiguration, assetManager,
                    genericBitmapFactory, gpsTracker, genericFileFactory, jobManager, environment, analyticsManager);
            navigationManager.setEvoualaRestAPIService(evoualaRestAPIService);

            // UrlResolver is a global initialized here. MapDatasource and LiveDataDatasource below
            // read it with UrlResolver.getInstance(), so this call must come before them.
            UrlResolver.initInstance(environment, settingsManager, awsMobileManager);

            // TokenResolver needs gpsTracker and authenticationManager, so it is created late.
            // ResourceManager and MapObjectStatusService, both built earlier, receive it through
            // setup and a setter.
            tokenResolver = new TokenResolver(resourceManager, settingsManager, gpsManager, authenticationManager, environment, gpsTracker, accessCodeManager, clock);
            resourceManager.setup(tokenResolver);
            mapObjectStatusService.setTokenResolver(tokenResolver);

            // FormService depends on tokenResolver and resourceManager; NavigationManager gets the
            // finished service through a setter afterwards.
            formService = new FormService(networkManager, environment, firebaseManager, asyncManager, resourceManager, tokenResolver, applicationConfiguration, genericBitmapFactory);

            navigationManager.setFormService(formService);

            // Supplies the configuration service with its collaborators. This has to happen before
            // gpsTracker.initialize on the next statement, which hands this configured service to
            // the tracker.
            gpsTrackerConfigService.setup(navigationManager, interAppManager, accessCodeManager, shareInformationManager, resourceManager,
                    alertManager, mapObjectService, authenticationManager, gpsManager, applicationConfiguration, DateFormatter.getInstance(),
                    gpsTracker, genericBitmapFactory, evoualaRestAPIService, tokenResolver, localGPSTracker, osSystem, EventBus.getInstance(), asyncManager);
            gpsTracker.initialize(gpsTrackerConfigService);
            // MapService needs the tracker, resolver, security-dependent mapObjectService and
            // Evouala REST service, so it is built after all of them. The tileset installer and
            // tile loader below depend on it.
            mapService = new MapService(networkManager, environment, firebaseManager, asyncManager, navigationManager, interAppManager, accessCodeManager, shareInformationManager, alertManager,
                    resourceManager, mapObjectService, authenticationManager, gpsManager, applicationConfiguration, fileLocator, fileManager, DateFormatter.getInstance(), gpsTracker,
                    genericBitmapFactory, evoualaRestAPIService, tokenResolver, localGPSTracker, osSystem, EventBus.getInstance());

            deviceTokenService = new DeviceTokenService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);

            textInstructionsResources = new TextInstructionsResourcesImpl(jsonParser);
            resourceManager.setup(tokenResolver);
            // PredicateProcessor is a global created only if absent, using the token resolver; the
            // field then reads the global either way.
            if(PredicateProcessor.getInstance() == null) {
                PredicateProcessor.createInstance(tokenResolver);
            }
            predicateProcessor = PredicateProcessor.getInstance();
            subscriptionService = new SubscriptionService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
            // FeatureAvailabilityManager reuses the same purchasable datasource that was passed to
            // IAPManager, along with iapManager itself.
            featureAvailabilityManager = new FeatureAvailabilityManager(iapManager, networkManager, applicationConfiguration, purchasableDatasource, environment);
            mapTilesetInstaller = new MapTilesetInstaller(fileManager, fileLocator, networkManager, mapService);
            mapTilesetCreator = new MapTilesetCreator(sqliteManager, networkManager, fileManager, asyncManager);
            // The map action factory combines the tileset installer with feature availability and
            // navigation, so it comes after both of those.
            mapActionFactory = new MapActionFactory(mapTilesetInstaller, resourceManager, alertManager, featureAvailabilityManager, navigationManager, asyncManager);

            // MapDatasource reads the UrlResolver global set above and takes mapService and
            // mapObjectStatusService, which places it after both.
            mapDatasource = new MapDatasource(fileManager, NumberFactoryGenericImpl.instance(), UrlResolver.getInstance(), firebaseManager, notificationManager, asyncManager, environment, applicationConfiguration, mapObjectService, genericBitmapFactory, accessCodeManager, mapService, mapObjectStatusService);
            TileLoaderFactory tileLoaderFactory = new TileLoaderFactory(fileManager, sqliteManager, settingsManager, assetManager, resourceManager, networkManager, applicationConfiguration, mapService, fileLocator);
            // TileProviderFactory builds on a TileLoaderFactory that is kept local and uses
            // mapService, sqliteManager and the file classes.
            tileProviderFactory = new TileProviderFactory(tileLoaderFactory, genericBitmapFactory, jsonParser);

            httpServer = LocalHttpServerImpl.createInstance(applicationConfiguration.getLocalHttpServerPort());

            GPSDocumentParserGPXImpl gpsDocumentParser = new GPSDocumentParserGPXImpl();
            // GPSDocumentManager parses through a GPX parser implementation. EventDatasource here
            // and the per-engine MapContentProvider both use it.
            gpsDocumentManager = new GPSDocumentManager(gpsDocumentParser);
            eventDatasource = new EventDatasource(firebaseManager, networkManager, asyncManager, gpsDocumentManager);

            LiveDataDatasource liveDataDatasource = new LiveDataDatasource(fileLocator, NumberFactoryGenericImpl.instance(), UrlResolver.getInstance(), firebaseManager, notificationManager, applicationConfiguration, mapObjectService, genericBitmapFactory, asyncManager);
            // LiveDataManager is instanciated unconditionally, unlike the guarded globals.
            // ShareLocationManager on the next statements reads it through
            // LiveDataManager.getInstance().
            LiveDataManager.instanciate(authenticationManager, liveDataDatasource);

            // ShareLocationManager is a global created only if absent; the field then always reads
            // the global.
            if(ShareLocationManager.getInstance() == null) {
                ShareLocationManager.instanciate(authenticationManager, LiveDataManager.getInstance(), gpsManager, eventDatasource, userManager, analyticsManager, notificationManager, resourceManager, settingsManager, asyncManager, applicationConfiguration, networkManager, alertManager, navigationManager);
            }
            shareLocationManager = ShareLocationManager.getInstance();

            // GeoJSONService needs predicateProcessor, so it follows the PredicateProcessor setup.
            geoJSONService = new GeoJSONService(assetManager, jsonParser, settingsManager, tokenResolver, fileLocator, predicateProcessor);

            formValueTransformerFactory = new FormValueTransformerFactory(DateFormatter.getInstance(), genericBitmapFactory, assetManager, genericFileFactory);
            // VSLRowFactory takes the form value transformer factory created on the line above.
            vslRowFactory = new VSLRowFactory(resourceManager, navigationManager, networkManager, tokenResolver, assetManager, settingsManager, formValueTransformerFactory);
            geoJSONFeatureFactory = new GeoJSONFeatureFactoryImpl();

            EvoualaJSONService evoualaJsonService = new EvoualaJSONService(assetManager, jsonParser, applicationConfiguration, analyticsManager, asyncManager, settingsManager, tokenResolver, fileLocator);
            SubscriptionSystemImpl subscriptionSystem = new SubscriptionSystemImpl();
            // SubscriptionManager depends on the device token, subscription, map bundle, Evouala
            // REST and route services, so it is built after all of them. MessagingManager then
            // takes it.
            subscriptionManager = new SubscriptionManager(subscriptionSystem, deviceTokenService, authenticationManager, settingsManager, subscriptionService, mapBundleService, analyticsManager, evoualaRestAPIService, routeService);

            messageService = new MessageService(networkManager, environment, firebaseManager, asyncManager, authenticationManager, applicationConfiguration, analyticsManager, resourceManager);
            MessagingSystemImpl messagingSystem = new MessagingSystemImpl();
            // MessagingManager needs messageService and subscriptionManager; DataSyncManager later
            // takes the finished messagingManager.
            messagingManager = new MessagingManager(messagingSystem, securityManager, resourceManager, applicationConfiguration, mapBundleService, gpsManager, jsonParser, messageService, alertManager, navigationManager, subscriptionManager);

            // Feature availability is attached to NavigationManager only now, because
            // FeatureAvailabilityManager was created after the navigation manager.
            navigationManager.setFeatureAvailabilityManager(featureAvailabilityManager);
            CameraSystemImpl cameraSystem = CameraSystemImpl.instance();
            cameraManager = new CameraManager(cameraSystem, navigationManager);
            objectComparator = new PlatformObjectComparatorImpl();

            logService = new LogService(networkManager, environment, firebaseManager, asyncManager, authenticationManager, applicationConfiguration);
            equipmentService = new EquipmentService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration, analyticsManager);
            // FormHandlerFactory takes the camera, log, equipment and message services among many
            // others, so it comes after all of them.
            formHandlerFactory = new FormHandlerFactory(securityManager, mediaService, cameraManager, alertManager, resourceManager, networkManager, authenticationManager, formService, genericBitmapFactory, logService, objectComparator, mapObjectService, evoualaRestAPIService, applicationConfiguration, firebaseManager, tokenResolver, equipmentService, messageService, geoJSONService, assetManager, formValueTransformerFactory, fileManager, asyncManager, analyticsManager);
            // MapSpecLoaderFactory takes most of the graph as constructor arguments, so it is
            // placed after every object it receives, including formHandlerFactory and
            // localGPSTracker.
            mapSpecLoaderFactory = new MapSpecLoaderFactory(mapBundleDatasource, mapBundleItemDatasource, mapDatasource, tileProviderFactory, httpServer, genericBitmapFactory, genericBitmapRepository, asyncManager, mapService, NumberFactoryGenericImpl.instance(), settingsManager, mapObjectStatusService, geoJSONFeatureFactory, resourceManager, applicationConfiguration, shareLocationManager, fileManager, environment, evoualaJsonService, recordedActivityService, authenticationManager, notificationManager, accessCodeManager, geoJSONService, bannerDatasource, mapActionFactory, proj4, evoualaRestAPIService, vslRowFactory, formService, firebaseManager, featureAvailabilityManager, mapObjectService, alertManager, httpServer, networkManager, gpsManager, tokenResolver, clock, jsonParser, assetManager, analyticsManager, appStateManager, formHandlerFactory, localGPSTracker);

            publisherService = new PublisherService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
            integrationService = new IntegrationService(firebaseManager);
            userAppReviewManager = new UserAppReviewManager(navigationManager, analyticsManager, resourceManager, alertManager, networkManager, applicationConfiguration, environment);

            gpsRecorderStateService = new GPSRecorderStateService(offlineDataStorage);
            // GPSRecorder keeps its state through GPSRecorderStateService, which is backed by
            // offlineDataStorage.
            gpsRecorder = new GPSRecorder(gpsManager, resourceManager, alertManager, gpsRecorderStateService);

            SensorSystemImpl sensorSystem = new SensorSystemImpl();
            sensorManager = new SensorManager(sensorSystem);
            // GPSBeacon receives the sensor manager wrapped in SensorManagerBridgeBackImpl rather
            // than the manager itself.
            SensorManagerBridgeBackImpl sensorManagerBridge = new SensorManagerBridgeBackImpl(sensorManager);
            gpsBeacon = new GPSBeacon(gpsManager, authenticationManager, environment, sensorManagerBridge, networkManager, settingsManager);
            DataSyncSystemImpl dataSyncSystem = new DataSyncSystemImpl();
            // DataSyncManager needs messagingManager, evoualaRestAPIService and gpsTracker, so it
            // is among the last objects built. FirebaseManager and NavigationManager, built long
            // before, receive it through setters.
            dataSyncManager = new DataSyncManager(dataSyncSystem, networkManager, firebaseManager, resourceManager, appStateManager, messagingManager, applicationConfiguration, evoualaRestAPIService, authenticationManager, gpsTracker);
            firebaseManager.setDataSyncManager(dataSyncManager);
            navigationManager.setDataSyncManager(dataSyncManager);

            gpxService = new GPXService(DateFormatter.getInstance());
            // OperationFactory combines the tileset creator and installer; OperationManager runs
            // the operations it produces through asyncManager and the file classes.
            operationFactory = new OperationFactory(mapTilesetCreator, fileLocator, resourceManager, mapTilesetInstaller, proj4);
            operationManager = new OperationManager(asyncManager, fileManager, fileLocator, operationFactory);

            bookingService = new BookingService(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);

            // The recording system comes from a factory method that takes alertManager and
            // resourceManager.
            recordingSystem = RecordingSystemImpl.getInstance(alertManager, resourceManager);

            externalAppConfigService = new ExternalAppConfigServiceBridgeImpl();

            // Setting the flag only after every step has finished means later calls skip the whole
            // build.
            singletonsInstanciated = true;
        }
    }

    /**
     * Runs only from newInstance, after the shared graph exists. It builds the objects that need
     * the caller's Context, namely the actions, audio and social systems, the UI view factory and
     * the map widget factory, plus several content providers. It reads the static fields for
     * everything else.
     */
    private OndagoEngine(Context context) {
        ActionsSystemImpl actionsSystem = new ActionsSystemImpl(context, resourceManager);
        actionsManager = new ActionsManager(actionsSystem);
        AudioSystemImpl audioSystem = new AudioSystemImpl(context);
        audioManager = new AudioManager(audioSystem, environment);
        // SocialSystemImpl comes from a factory method given this engine's Context, and the
        // resulting SocialManager also uses the shared notification and resource managers.
        SocialSystemImpl socialSystem = SocialSystemImpl.instance(context);
        socialManager = new SocialManager(socialSystem, notificationManager, resourceManager);
        // Same three-way choice as the bundle data service in instanciateSingletons. Both read the
        // same applicationConfiguration values, so the section and bundle services come from the
        // same kind of source for a given configuration.
        MapBundleSectionDataService mapBundleSectionDataService = applicationConfiguration.getLegacyCatalogBundlesUrl() != null && applicationConfiguration.getLegacyCatalogSectionsUrl() != null ? new UrlCatalogJSONMapBundleSectionDataService(networkManager, jsonParser, applicationConfiguration) : applicationConfiguration.isUserBasedCatalogService() ? new CustomCatalogJSONMapBundleSectionDataService(firebaseManager) : new AmazonJSONFileMapBundleSectionDataService(networkManager, assetManager, urlLocator, jsonParser);
        mapBundleSectionDatasource = new MapBundleSectionDatasource(fileManager, mapBundleSectionDataService, networkManager);
        // The bundle installer reads the bundle, bundle item and map datasources and the
        // subscription manager from the shared graph.
        mapBundleInstaller = new MapBundleInstaller(networkManager, fileManager, urlLocator, mapBundleDatasource, mapBundleItemDatasource, mapDatasource, jsonParser, asyncManager, notificationManager, analyticsManager, settingsManager, environment, subscriptionManager);
        mobileService = new MobileService(networkManager, environment, asyncManager);
        // Replaces the global UIViewFactory each time an engine is constructed, so views are made
        // with the Context of the most recently created engine.
        UIViewFactory.setInstance(new UIViewFactoryImpl(context));
        // The map widget factory and the trail hub datasource are local; both exist only to build
        // mapContentProvider below.
        MapWidgetFactoryImpl mapWidgetFactory = new MapWidgetFactoryImpl(context, networkManager, jsonParser);
        TrailHubDatasource trailHubDatasource = new TrailHubDatasource(networkManager, jsonParser);
        mapBundleListContentProvider = new MapBundleListContentProvider(gpsManager, resourceManager, settingsManager, asyncManager, mapBundleSectionDatasource, mapBundleDatasource, authenticationManager, userManager, shareLocationManager, applicationConfiguration);
        mapContentProvider = new MapContentProvider(trailHubDatasource, bannerDatasource, asyncManager, mapWidgetFactory, fileManager, shareLocationManager, gpsDocumentManager, eventDatasource, resourceManager, genericBitmapFactory, settingsManager, mapDatasource, userManager, authenticationManager, EventBus.getInstance(), notificationManager, mapObjectStatusService, mapObjectService);
        // Writes the shared static timerFactory, so every engine reads the instance made by the
        // latest constructor call.
        timerFactory = new TimerFactory();
        barcodeAnalyzer = new BarcodeAnalyzer();
    }

    /**
     * Entry point for getting an engine. It makes sure the shared graph exists and then wraps it
     * with the per-engine objects built for this Context. Calling it twice shares all static
     * objects and creates fresh per-engine ones.
     */
    public static OndagoEngine newInstance(Context context) {
        instanciateSingletons();
        return new OndagoEngine(context);
    }

    /**
     * Accessors that return static fields give the same object for every engine. The ones
     * returning actionsManager, audioManager, socialManager, mapBundleSectionDatasource,
     * mapBundleInstaller, mobileService, fileCacheManager, the two content providers and
     * barcodeAnalyzer are specific to this engine.
     */
    public Auth0AuthenticationService auth0AuthenticationService(){ return auth0AuthenticationService; }

    public Environment environment() {
        return environment;
    }

    public FileManager fileManager() {
        return fileManager;
    }

    public NetworkSystem networkSystem() {
        return networkSystem;
    }

    public NetworkManager networkManager() {
        return networkManager;
    }

    public JSONParser jsonParser() {
        return jsonParser;
    }

    public FontAwesome fontAwesome() {
        return fontAwesome;
    }

    public FileLocator fileLocator() {
        return fileLocator;
    }

    public SettingsManager settingsManager() {
        return settingsManager;
    }

    /**
     * Specific to this engine: built in the constructor on the section data service chosen there.
     */
    public MapBundleSectionDatasource mapBundleSectionDatasource() {
        return mapBundleSectionDatasource;
    }

    public MapBundleDatasource mapBundleDatasource() {
        return mapBundleDatasource;
    }

    /**
     * Specific to this engine, built in the constructor.
     */
    public MapBundleInstaller mapBundleInstaller() {
        return mapBundleInstaller;
    }

    public MapBundleItemDatasource mapBundleItemDatasource() {
        return mapBundleItemDatasource;
    }

    public MapDatasource mapDatasource() {
        return mapDatasource;
    }

    public BannerDatasource bannerDatasource() {
        return bannerDatasource;
    }

    public GPSManager gpsManager() {
        return gpsManager;
    }

    public AsyncManager asyncManager() {
        return asyncManager;
    }

    public NewNotificationManager notificationManager() {
        return notificationManager;
    }

    public ResourceManager resourceManager() {
        return resourceManager;
    }

    /**
     * Specific to this engine: wraps the audio system created with this engine's Context.
     */
    public AudioManager audioManager() {
        return audioManager;
    }

    public NavigationManager navigationManager() {
        return navigationManager;
    }

    public CameraManager cameraManager() {
        return cameraManager;
    }

    /**
     * Specific to this engine: wraps the SocialSystemImpl obtained with this engine's Context.
     */
    public SocialManager socialManager() {
        return socialManager;
    }

    public TokenResolver tokenResolver() { return tokenResolver; }

    public PredicateProcessor predicateProcessor() { return predicateProcessor; }

    public UrlLocator urlLocator() {
        return urlLocator;
    }

    /**
     * Specific to this engine: built on the ActionsSystemImpl created with this engine's Context.
     */
    public ActionsManager actionsManager(){
        return actionsManager;
    }

    public MobileService mobileService() {
        return mobileService;
    }

    public AnalyticsManager analyticsManager(){ return analyticsManager; }

    /**
     * Specific to this engine: created by the field initializer on the shared file and async
     * managers.
     */
    public FileCacheManager fileCacheManager(){ return fileCacheManager; }

    /**
     * Specific to this engine: assembled in the constructor with the map widget factory made from
     * this engine's Context.
     */
    public MapContentProvider mapContentProvider(){ return mapContentProvider; }

    /**
     * Specific to this engine, built in the constructor.
     */
    public MapBundleListContentProvider mapBundleListContentProvider(){ return mapBundleListContentProvider; }

    public TileProviderFactory tileProviderFactory(){
        return tileProviderFactory;
    }

    public AuthenticationManager authenticationManager(){ return authenticationManager; }

    public FirebaseManager firebaseManager() { return firebaseManager; }

    public EventDatasource eventDatasource() { return eventDatasource; }

    public ShareLocationManager shareLocationManager() { return shareLocationManager; }

    public GPSTracker gpsTracker(){ return gpsTracker; }

    public LocalGPSTracker localGPSTracker(){ return localGPSTracker; }

    public AlertManager alertManager(){ return alertManager; }

    /**
     * Null when the ApplicationMessenger global already existed before instanciateSingletons ran,
     * because the field is assigned only when that method creates the global.
     */
    public ApplicationMessenger applicationMessenger(){ return applicationMessenger; }

    public GenericBitmapFactory genericBitmapFactory(){ return genericBitmapFactory; }

    public UserManager userManager(){ return userManager; }

    public MailManager mailManager(){ return mailManager; }

    public ContactManager contactManager(){ return contactManager; }

    public IAPManager iapManager(){ return iapManager; }

    public RemoteConfigManager remoteConfigManager(){ return remoteConfigManager; }

    /**
     * Reads the EventBus global directly rather than a field; it is the bus set up first in
     * instanciateSingletons.
     */
    public EventBus eventBus(){ return EventBus.getInstance(); }

    public AssetManager assetManager(){ return assetManager; }

    public CategoryManager categoryManager(){ return categoryManager; }

    public DynamicViewFactory dynamicViewFactory(){ return dynamicViewFactory; }

    public DynamicViewDatasource dynamicViewDatasource(){ return dynamicViewDatasource; }

    public ScriptExecutor scriptExecutor(){ return scriptExecutor; }

    public ShareInformationManager shareInformationManager(){ return shareInformationManager; }

    public MapSearchService mapSearchService(){ return mapSearchService; }

    public NominatimSearchService nominatimSearchService() { return nominatimSearchService; }

    public MapObjectListSearchService mapObjectListSearchService() { return mapObjectListSearchService; }

    public MapService mapService(){ return mapService; }

    public GeoJSONService geoJSONService(){ return geoJSONService; }

    public ApplicationConfiguration applicationConfiguration() { return applicationConfiguration; }

    public RecordedActivityService recordedActivityService(){ return recordedActivityService; }

    public RouteService routeService() { return routeService; }

    public AppConfigService appConfigService() { return appConfigService; }

    public IntegrationService integrationService() { return integrationService; }

    public TextInstructionsResources textInstructionsResources() { return textInstructionsResources; }

    /**
     * The same provider that was passed to authenticationManager.setup once the provider had been
     * built.
     */
    public AuthenticationServiceProvider authenticationServiceProvider() { return authenticationServiceProvider; }

    public MapObjectService mapObjectService() { return mapObjectService; }

    public MapObjectStatusService mapObjectStatusService(){ return mapObjectStatusService; }

    public FormService formService(){ return formService; }

    public com.raldelio.ondagocommon.security.SecurityManager securityManager(){ return securityManager; }

    public InterAppManager interAppManager(){ return interAppManager; }

    public AccessCodeManager accessCodeManager(){ return accessCodeManager; }

    public MessagingManager messagingManager(){ return messagingManager; }

    public SubscriptionManager subscriptionManager(){ return subscriptionManager; }

    public MapActionFactory mapActionFactory() { return mapActionFactory; }

    public MapSpecLoaderFactory mapSpecLoaderFactory(){ return mapSpecLoaderFactory; }

    /**
     * Exposes the httpServer field under this name; the server was created with the port taken
     * from applicationConfiguration.
     */
    public LocalHttpServer localHttpServer(){ return httpServer; }

    public SQLiteManager sqliteManager(){ return sqliteManager; }

    public GeoJSONFeatureFactory geoJSONFeatureFactory(){ return geoJSONFeatureFactory; }

    public LogService logService(){ return logService; }

    public PublisherService publisherService() {return  publisherService; }

    public PlatformObjectComparator objectComparator(){ return objectComparator; }

    public UserAppReviewManager userAppReviewManager(){ return userAppReviewManager; }

    public EquipmentService equipmentService(){ return equipmentService; }

    public MessageService messageService(){ return messageService; }

    public SubscriptionService subscriptionService() { return  subscriptionService; }

    public GPSRecorder gpsRecorder(){ return gpsRecorder; }

    public VSLRowFactory vslRowFactory(){ return  vslRowFactory; }

    public EvoualaRestAPIService evoualaRestAPIService(){ return evoualaRestAPIService; }

    public DataSyncManager dataSyncManager(){ return dataSyncManager; }

    public AppStateManager appStateManager(){ return appStateManager; }

    public Proj4 proj4(){ return proj4; }

    public GPSBeacon gpsBeacon(){ return gpsBeacon; }

    public FeatureAvailabilityManager featureAvailabilityManager(){ return featureAvailabilityManager; }

    public MediaService mediaService(){ return mediaService; }

    public GPXService gpxService(){ return gpxService; }

    public MapTilesetInstaller mapTilesetInstaller(){ return mapTilesetInstaller; }

    public OperationManager operationManager(){ return operationManager; }

    public OperationFactory operationFactory(){ return operationFactory; }

    public MapTilesetCreator mapTilesetCreator(){ return mapTilesetCreator; }

    public OfflineDataStorage offlineDataStorage(){ return offlineDataStorage; }

    public BookingService bookingService(){ return bookingService; }

    /**
     * Returns the shared timer factory, which each constructor call replaces with a new instance.
     */
    public TimerFactory timerFactory() { return timerFactory; }

    public GPSTrackerConfigService gpsTrackerConfigService(){ return gpsTrackerConfigService; }

    /**
     * Specific to this engine, created in the constructor.
     */
    public BarcodeAnalyzer barcodeAnalyzer(){ return barcodeAnalyzer; }

    public FormHandlerFactory formHandlerFactory(){ return formHandlerFactory; }

    public SensorManager sensorManager(){ return sensorManager; }

    public GenericBitmapRepository genericBitmapRepository(){ return genericBitmapRepository; }

    public JobManager jobManager(){ return jobManager; }

    /**
     * Built on the AWSMobileSystemImpl global together with fileManager and environment;
     * networkManager and UrlResolver were given this same instance.
     */
    public AWSMobileManager awsMobileManager() { return awsMobileManager; }

    public RecordingSystem recordingSystem(){ return recordingSystem; }

    /**
     * Returns the bridge implementation assigned near the end of instanciateSingletons.
     */
    public ExternalAppConfigService externalAppConfigService(){ return externalAppConfigService; }

}
