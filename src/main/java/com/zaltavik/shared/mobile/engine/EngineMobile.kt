/*
 * Builds the mobile Engine as one Kotlin object that constructs the shared managers and services
 * and wires Android-side systems and bridges into them. Its property initializers and three init
 * blocks run once, in source order, on first access, and several read
 * ApplicationEx.sharedInstance()!!, so that instance must exist by then. Dependencies are declared
 * before their users, and setup() calls in init blocks close cycles such as networkManager and
 * assetManager needing each other. The last init block publishes the finished object via
 * Engine.setSharedInstance, and setup(context) then hands a Context to the Android systems.
 */
package com.zaltavik.shared.mobile.engine

import android.content.Context

import com.zaltavik.models.gis.CrsTransformation
import com.zaltavik.models.json.JSONParser
import com.zaltavik.shared.accesscode.AccessCodeManager
import com.zaltavik.shared.amazonaws.AWSMobileManager
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.bridge.AWSMobileManagerBridge
import com.zaltavik.shared.bridge.AuthenticationManagerBridge
import com.zaltavik.shared.bridge.FeatureAvailabilityManagerBridge
import com.zaltavik.shared.bridge.FirebaseManagerBridge
import com.zaltavik.shared.bridge.MapBundleDatasourceBridge
import com.zaltavik.shared.bridge.NavigationManagerBridge
import com.zaltavik.shared.bridge.NetworkSystemBridge
import com.zaltavik.shared.bridge.OfflineDataStorageBridge
import com.zaltavik.shared.bridge.TokenResolverBridge
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.database.DataSyncManager
import com.zaltavik.shared.database.firebase.FirebaseManager
import com.zaltavik.shared.datasource.converter.ApplicationConfigurationConverter
import com.zaltavik.shared.event.EventBus
import com.zaltavik.shared.gps.DeviceGPSSystem
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.gps.tracker.GPSTracker
import com.zaltavik.shared.interapp.InterAppManager
import com.zaltavik.shared.job.JobManager
import com.zaltavik.shared.mobile.analytics.AnalyticsManagerMobile
import com.zaltavik.shared.mobile.analytics.AnalyticsSystem
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.bridge.BannerCarouselBridge
import com.zaltavik.shared.mobile.bridge.FileManagerBridgeImpl
import com.zaltavik.shared.mobile.engine.alert.AlertSystemImpl
import com.zaltavik.shared.mobile.engine.authentication.Auth0AuthenticationService
import com.zaltavik.shared.mobile.engine.event.EventBusSystemImpl
import com.zaltavik.shared.mobile.engine.gps.GPSSystemImpl
import com.zaltavik.shared.mobile.engine.network.NetworkSystemImpl
import com.zaltavik.shared.mobile.gis.CrsTransformationImpl
import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.navigation.NavigationManagerMobile
import com.zaltavik.shared.mobile.navigation.NavigationSystem
import com.zaltavik.shared.mobile.resource.ResourceManagerMobile
import com.zaltavik.shared.mobile.resource.ResourceSystem
import com.zaltavik.shared.mobile.screen.PageViewBuilder
import com.zaltavik.shared.mobile.sensor.SensorSystemImpl
import com.zaltavik.shared.mobile.service.AdMobMobileService
import com.zaltavik.shared.mobile.system.EnvironmentMobile
import com.zaltavik.shared.mobile.system.FileLocator
import com.zaltavik.shared.mobile.system.FileManagerMobile
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.offline.OfflineDataStorage
import com.zaltavik.shared.predicate.PredicateProcessor
import com.zaltavik.shared.sensor.SensorManager
import com.zaltavik.shared.service.AdMobService
import com.zaltavik.shared.service.CustomAuthAuthenticationService
import com.zaltavik.shared.service.EvoualaRestAPIService
import com.zaltavik.shared.service.ExternalAppConfigService
import com.zaltavik.shared.service.MapBundleService
import com.zaltavik.shared.service.MapObjectService
import com.zaltavik.shared.settings.AppStateManager
import com.zaltavik.shared.settings.SettingsManager
import com.zaltavik.shared.social.ShareInformationManager
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.token.TokenResolverImpl
import com.zaltavik.shared.ui.alert.AlertManager
import com.zaltavik.shared.ui.alert.AlertSystem

object EngineMobile : Engine() {

    /**
     * Set only by setup(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    /**
     * Platform implementations held privately; the first five are each handed to a shared manager
     * below, and setup() later gives gpsSystem, resourceSystem, fileLocator and analyticsSystem
     * the Context.
     */
    private val resourceSystem = ResourceSystem()
    private val fileLocator = FileLocator()
    private val gpsSystem = GPSSystemImpl()
    private val alertSystem = AlertSystemImpl()
    private val analyticsSystem = AnalyticsSystem()
    private val pageViewBuilder = PageViewBuilder()

    override val environment = EnvironmentMobile()
    override val jsonParser = JSONParser()

    override val crsTransformation: CrsTransformation = CrsTransformationImpl()
    override val gpsTracker = GPSTracker()
    override val genericBitmapFactory = GenericBitmapMobileFactory()
    /**
     * apply runs setup() inside this initializer, so the bus is already set up when any later
     * initializer or init block runs.
     */
    override val eventBus = EventBus(EventBusSystemImpl()).apply { setup() }
    override val tokenResolverImpl = TokenResolverImpl()
    /**
     * Shares the tokenResolverImpl instance exposed above, so both use one resolver.
     */
    override val predicateProcessor = PredicateProcessor(tokenResolverImpl)
    override val navigationManager = NavigationManagerMobile(NavigationSystem())
    override val interAppManager = InterAppManager()
    override val accessCodeManager = AccessCodeManager()
    override val shareInformationManager = ShareInformationManager()
    /**
     * Like the gpsSystem cast below, this cast is checked at runtime; a mismatch throws
     * ClassCastException and aborts the whole object's initialization.
     */
    override val alertManager = AlertManager(alertSystem as AlertSystem)
    override val authenticationManager = AuthenticationManager()
    override val gpsManager = GPSManager(gpsSystem as DeviceGPSSystem)

    override val resourceManager = ResourceManagerMobile(resourceSystem)

    /**
     * Placed before fileManager, which takes resourceManager, and before the configuration load
     * below, so the resource system already has a context when they are built.
     */
    init {
        // Resources use the application context until setup() provides one
        resourceSystem.setup(ApplicationEx.sharedInstance()!!.applicationContext)
    }

    override val awsMobileManager = AWSMobileManager()
    /**
     * FileManagerBridgeImpl supplies the file manager with reading and writing of properties files
     * as Props.
     */
    override val fileManager: FileManagerMobile = FileManagerMobile(fileLocator, resourceManager, jsonParser, FileManagerBridgeImpl())
    override val settingsManager = SettingsManager(environment, fileManager)
    /**
     * Loads and converts the configuration during initialization; if
     * loadApplicationConfigurationFile() returns null, the !! throws and the object cannot be
     * initialized, so every later property that reads the configuration depends on this line.
     */
    override val applicationConfiguration: ApplicationConfiguration = ApplicationConfigurationConverter(fileManager, environment).convert(fileManager.loadApplicationConfigurationFile()!!)
    /**
     * Declared after applicationConfiguration because it takes it as a constructor argument.
     */
    override val networkManager = NetworkManager(NetworkSystemImpl(ApplicationEx.sharedInstance()!!.networkSystemBridge()), awsMobileManager, jsonParser, applicationConfiguration)
    override val analyticsManager = AnalyticsManagerMobile(analyticsSystem, environment, settingsManager, networkManager, fileManager)
    override val offlineDataStorage = OfflineDataStorage()
    override val assetManager = AssetManager(networkManager, fileManager, jsonParser, offlineDataStorage)
    override val dataSyncManager = DataSyncManager()
    override val appStateManager = AppStateManager(fileManager)
    override val firebaseManager = FirebaseManager()
    override val sensorManager = SensorManager(SensorSystemImpl())


    override val evoualaRestAPIService = EvoualaRestAPIService()

    override val customAuthAuthenticationService = CustomAuthAuthenticationService(
        networkManager,
        authenticationManager,
        applicationConfiguration,
        firebaseManager
    )

    override val mapBundleService = MapBundleService()
    override val mapObjectService = MapObjectService()
    override val externalAppConfigService = ExternalAppConfigService(
        applicationConfiguration,
        firebaseManager,
        assetManager,
        networkManager
    )

    /**
     * Gives offlineDataStorage and awsMobileManager their platform bridges; both were already
     * passed to assetManager and networkManager, which hold these same instances.
     */
    init {
        offlineDataStorage.setup(ApplicationEx.sharedInstance()!!.offlineDataStorageBridge())
        awsMobileManager.setup(ApplicationEx.sharedInstance()!!.awsMobileManagerBridge())
    }

    override val jobManager: JobManager = JobManager()
    /**
     * Kept private and reachable only through adMobService().
     */
    private val adMobService: AdMobService = AdMobMobileService()
    /**
     * Built from the configuration's custom-auth client ID, domain and ID, the ID converted to a
     * String; it shares authenticationManager with the other authentication users.
     */
    val auth0AuthenticationService = Auth0AuthenticationService(
        applicationConfiguration.customAuthServiceAndroidClientID,
        applicationConfiguration.customAuthServiceCredentialsDomain,
        applicationConfiguration.customAuthServiceId.toString(),
        authenticationManager
    )

    init {
        // Completes the cycle: assetManager and analyticsManager were constructed with
        // networkManager, so they can only be handed back to it here, once all three exist.
        networkManager.setup(assetManager, authenticationManager, analyticsManager)
        // firebaseManager reaches assetManager only later, in setup(context), after this bridge is
        // set.
        firebaseManager.setup(ApplicationEx.sharedInstance()!!.firebaseManagerBridge())
        networkManager.setup(assetManager, authenticationManager, analyticsManager)

        // Published only after every property above is initialized, so the shared Engine instance
        // is never a partly built object.
        Engine.setSharedInstance(this)

        // GPS starts here during object initialization, before setup(context) has called
        // gpsSystem.setup.
        gpsManager.launch()
    }

    override fun adMobService(): AdMobService {
        return adMobService
    }

    fun pageViewBuilder(): PageViewBuilder {
        return pageViewBuilder
    }

    /**
     * Calling setup() first triggers the object's initialization if it has not run, so all init
     * blocks, including the GPS launch, complete before this body. analyticsSystem gets its
     * context before analyticsManager.init(), and resourceSystem is set up again, now with this
     * context instead of the application context.
     */
    fun setup(context: Context) {
        this.context = context
        gpsSystem.setup(context)
        resourceSystem.setup(context)
        fileLocator.setup(context)
        analyticsSystem.setup(context)
        analyticsManager.init()
        assetManager.setup(firebaseManager)
        settingsManager.setup()
        appStateManager.setup()
    }

    /**
     * Each bridge accessor below looks the bridge up on ApplicationEx.sharedInstance() at every
     * call rather than caching it, and the !! throws if no shared instance exists.
     */
    override fun navigationManagerBridge(): NavigationManagerBridge {
        return ApplicationEx.sharedInstance()!!.navigationManagerBridge()
    }

    override fun networkSystemBridge(): NetworkSystemBridge {
        return ApplicationEx.sharedInstance()!!.networkSystemBridge()
    }

    override fun tokenResolverBridge(): TokenResolverBridge {
        return ApplicationEx.sharedInstance()!!.tokenResolverBridge()
    }

    override fun mapBundleDatasourceBridge(): MapBundleDatasourceBridge {
        return ApplicationEx.sharedInstance()!!.mapBundleDatasourceBridge()
    }

    /**
     * Not an Engine override, so it is reachable only through EngineMobile itself.
     */
    fun bannerCarouselBridge(): BannerCarouselBridge {
        return ApplicationEx.sharedInstance()!!.bannerCarouselBridge()
    }

    override fun offlineDataStorageBridge(): OfflineDataStorageBridge {
        return ApplicationEx.sharedInstance()!!.offlineDataStorageBridge()
    }

    override fun authenticationManagerBridge(): AuthenticationManagerBridge {
        return ApplicationEx.sharedInstance()!!.authenticationManagerBridge()
    }

    override fun awsMobileManagerBridge(): AWSMobileManagerBridge {
        return ApplicationEx.sharedInstance()!!.awsMobileManagerBridge()
    }

    override fun firebaseManagerBridge(): FirebaseManagerBridge {
        return ApplicationEx.sharedInstance()!!.firebaseManagerBridge()
    }

    override fun featureAvailabilityManagerBridge(): FeatureAvailabilityManagerBridge {
        return ApplicationEx.sharedInstance()!!.featureAvailabilityManagerBridge()
    }

}
