/*
 * Holds one process-wide Engine in an atomic reference and declares the managers and services that
 * the rest of the code reaches through Engine.instance(). A platform subclass supplies every
 * abstract property plus the bridge methods of TemporaryAccessToOldMethods, then registers itself
 * with setSharedInstance. Callers such as TokenResolverImpl and AlertManager look the Engine up on
 * each call rather than holding a reference to it. Registration must therefore happen before the
 * first instance() call, because the lookup neither waits nor creates anything. dataManager is the
 * only property built here rather than by the subclass.
 */
package com.zaltavik.shared.system

import com.zaltavik.models.gis.CrsTransformation
import com.zaltavik.models.json.JSONParser
import com.zaltavik.shared.accesscode.AccessCodeManager
import com.zaltavik.shared.amazonaws.AWSMobileManager
import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.basics.DataManager
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.database.DataSyncManager
import com.zaltavik.shared.database.firebase.FirebaseManager
import com.zaltavik.shared.event.EventBus
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.gps.tracker.GPSTracker
import com.zaltavik.shared.graphics.GenericBitmapFactory
import com.zaltavik.shared.interapp.InterAppManager
import com.zaltavik.shared.job.JobManager
import com.zaltavik.shared.navigation.NavigationManager
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.offline.OfflineDataStorage
import com.zaltavik.shared.platform.Environment
import com.zaltavik.shared.predicate.PredicateProcessor
import com.zaltavik.shared.resource.ResourceManager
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
import com.zaltavik.shared.token.TokenResolverImpl
import com.zaltavik.shared.ui.alert.AlertManager

import korlibs.io.concurrent.atomic.KorAtomicRef
import korlibs.io.concurrent.atomic.korAtomic


abstract class Engine : TemporaryAccessToOldMethods {
    companion object {
        /**
         * Starts as null and is written only through compareAndSet, so all threads see the single
         * registered Engine once it is set.
         */
        private val sharedInstance: KorAtomicRef<Engine?> = korAtomic(null)

        fun instance(): Engine {
            // The !! throws NullPointerException if nothing has been registered yet, so any
            // manager method that reaches Engine.instance() fails this way before startup
            // registration.
            return sharedInstance.value!!
        }

        // Only the first registered instance is kept.
        fun setSharedInstance(instance: Engine) {
            // The Boolean from compareAndSet is discarded, so a rejected second registration gives
            // the caller no signal, and a test cannot swap in a fresh Engine through this method.
            sharedInstance.compareAndSet(null, instance)
        }
    }

    abstract val accessCodeManager: AccessCodeManager
    abstract val alertManager: AlertManager
    abstract val analyticsManager: AnalyticsManager
    abstract val appStateManager: AppStateManager
    abstract val applicationConfiguration: ApplicationConfiguration
    abstract val assetManager: AssetManager
    abstract val authenticationManager: AuthenticationManager
    abstract val awsMobileManager: AWSMobileManager
    abstract val crsTransformation: CrsTransformation
    abstract val customAuthAuthenticationService: CustomAuthAuthenticationService
    abstract val dataSyncManager: DataSyncManager
    /**
     * Built in the base-class initializer, which runs before the subclass initializes its own
     * properties, so each Engine gets its own DataManager from the start.
     */
    val dataManager : DataManager = DataManager()
    abstract val environment: Environment
    abstract val eventBus: EventBus
    abstract val evoualaRestAPIService: EvoualaRestAPIService
    abstract val externalAppConfigService: ExternalAppConfigService
    abstract val fileManager: FileManager
    abstract val firebaseManager: FirebaseManager
    abstract val genericBitmapFactory: GenericBitmapFactory
    abstract val gpsManager: GPSManager
    abstract val gpsTracker: GPSTracker
    abstract val interAppManager: InterAppManager
    abstract val jobManager: JobManager
    abstract val jsonParser: JSONParser
    abstract val mapBundleService: MapBundleService
    abstract val mapObjectService: MapObjectService
    abstract val navigationManager: NavigationManager
    abstract val networkManager: NetworkManager
    abstract val offlineDataStorage: OfflineDataStorage
    abstract val predicateProcessor: PredicateProcessor
    abstract val resourceManager: ResourceManager
    abstract val sensorManager: SensorManager
    abstract val settingsManager: SettingsManager
    abstract val shareInformationManager: ShareInformationManager
    /**
     * TokenResolverImpl calls back into Engine.instance().tokenResolverBridge(), so it works only
     * once this Engine is the registered instance.
     */
    abstract val tokenResolverImpl: TokenResolverImpl
    /**
     * Declared as a function rather than a property, so nothing here caches the service between
     * calls.
     */
    abstract fun adMobService(): AdMobService

}
