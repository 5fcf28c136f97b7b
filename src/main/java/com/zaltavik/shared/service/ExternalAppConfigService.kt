package com.zaltavik.shared.service

import com.zaltavik.models.MultiValue
import com.zaltavik.models.config.ExternalAppConfig
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.networkListener.NetworkListener
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.database.firebase.FirebaseManager
import com.zaltavik.shared.datasource.converter.ExternalAppConfigConverter
import com.zaltavik.shared.network.NetworkManager
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * [ExternalAppConfigService] is the interface to access [ExternalAppConfig] data.
 *
 * It initiates queries to load [ExternalAppConfig] (cache first, then try update from Firebase).
 *
 * Then, it parses the config to return useful data related to the app.
 *
 */
class ExternalAppConfigService(
    private val appConfig: ApplicationConfiguration,
    private val firebaseManager: FirebaseManager,
    val assetManager: AssetManager,
    private val networkManager: NetworkManager
) {

    companion object {
        /**
         * Saving, loading and deleting the cache all use this one file name.
         */
        const val EXTERNAL_APP_CONFIG_CACHE_FILENAME = "externalAppConfigCache"
    }

    /**
     * Load app lock info.
     *
     * An app lock is a period of time where the user won't be able to access the app.
     *
     * --> This function delivers an [AppLockInfo] object that contains all the needed info
     * to implement this feature.
     *
     */
    fun loadAppLockInfo(): NetworkListener<AppLockInfo> {
        // The cached result is delivered before any network call, so callers always get a local
        // value first, even offline.
        return NetworkListener { networkListenerCallback ->
            // We first deliver what we have cached in local storage
            networkListenerCallback.resolveLocal(
                parseExternalAppConfig(loadExternalAppConfigFromLocalCache())
            )

            /*
             * Then we try a Network call to fetch an up-to-date configuration, and if we have
             * a result, deliver it
             */


            loadAppConfigFromFirebaseRealtimeDatabase()
                .onOnline { config ->
                    networkListenerCallback.resolveOnline(parseExternalAppConfig(config))
                }
                .onTimeout {
                    // A timeout retries the query instead of rejecting it; only non-timeout errors
                    // reach reject.
                    it.retry(10)
                }
                .error { error ->
                    networkListenerCallback.reject(error)
                }
        }
    }

    fun loadAppSoonUnsupportedOSVersions(): NetworkListener<AppSoonUnsupportedOSVersions> {
        return NetworkListener { networkListenerCallback ->
            // We first deliver what we have cached in local storage
            networkListenerCallback.resolveLocal(
                AppSoonUnsupportedOSVersions(
                    androidVersionToNotify = loadExternalAppConfigFromLocalCache()?.androidVersionToNotify as Map<String, String>?,
                    iOSVersionsToNotify = loadExternalAppConfigFromLocalCache()?.iOSVersionsToNotify as Map<String, String>?
                )
            )

            /*
             * Then we try a Network call to fetch an up-to-date configuration, and if we have
             * a result, deliver it
             */
            loadAppConfigFromFirebaseRealtimeDatabase()
                .onOnline { config ->
                    networkListenerCallback.resolveOnline(
                        AppSoonUnsupportedOSVersions(
                            androidVersionToNotify = config?.androidVersionToNotify as Map<String, String>?,
                            iOSVersionsToNotify = config?.iOSVersionsToNotify as Map<String, String>?
                        )
                    )
                }
                .onTimeout {
                    networkListenerCallback.resolveTimeout()
                }
                .error { error ->
                    networkListenerCallback.reject(error)
                }


        }
    }

    /**
     * Load [ExternalAppConfig] configuration from Firebase Realtime Database.
     *
     * This function also create an up-to-date locally cached version of the data.
     *
     * See [ExternalAppConfig] to see the config parameters.
     *
     */
    private fun loadAppConfigFromFirebaseRealtimeDatabase(): NetworkListener<ExternalAppConfig?> {
        return NetworkListener { networkListenerCallback ->
            firebaseManager.getFromRealtimeDatabase("/appConfig").then {
                if (it is JSONMap) {
                    // The cache is written before resolving, so the next local load sees this same
                    // config.
                    assetManager.saveJSONAssetLocally(
                        EXTERNAL_APP_CONFIG_CACHE_FILENAME,
                        it
                    )
                    networkListenerCallback.resolveOnline(
                        createExternalAppConfigFromJSON(it)
                    )
                } else {
                    // Any non-map result removes the cache, so later local loads return the app's
                    // built-in fallback config instead of stale data.
                    assetManager.deleteJSONAsset(
                        EXTERNAL_APP_CONFIG_CACHE_FILENAME
                    )
                    networkListenerCallback.resolveOnline(
                        null
                    )
                }
            }.error { error ->
                if (error.code == "firebase_query_timeout") {
                    // Only the Firebase timeout code becomes a timeout, which callers can retry;
                    // every other error rejects.
                    networkListenerCallback.resolveTimeout()
                } else {
                    networkListenerCallback.reject(error)
                }

            }
        }
    }

    /**
     * Load [ExternalAppConfig] configuration locally cached data.
     *
     * This function is called to get the config from the previously saved version.
     *
     */
    private fun loadExternalAppConfigFromLocalCache(): ExternalAppConfig? {
        val jsonExternalAppConfig = assetManager.loadLocalJSONAsset(EXTERNAL_APP_CONFIG_CACHE_FILENAME)

        return if (jsonExternalAppConfig is JSONMap) {
            // A cached map that fails to convert also uses the fallback, so a corrupt cache
            // behaves like a missing one.
            createExternalAppConfigFromJSON(jsonExternalAppConfig) ?: appConfig.externalAppConfigFallback
        } else {
            // The cached value is missing or not a JSON map.
            appConfig.externalAppConfigFallback
        }
    }

    /**
     * Parse an [ExternalAppConfig] to create an [AppLockInfo] object.
     *
     */
    private fun parseExternalAppConfig(externalAppConfig: ExternalAppConfig?): AppLockInfo {
        // Dates are compared in the device's time zone, so the lock starts and ends at local
        // midnight.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val startDate = externalAppConfig?.startupLockStartDate
        val endDate = externalAppConfig?.startupLockEndDate

        val hasStartDate = startDate != null
        val hasEndDate = endDate != null
        // The start date is inclusive: the lock applies from that day onward.
        val hasStartedPeriod = startDate?.let { today >= it } ?: false
        // True while today is strictly before the end date, so the end date itself is already
        // unlocked; a lock ending on the 10th is lifted on the 10th.
        val hasFinishedPeriod = endDate?.let { today < it } ?: false

        // With the flag enabled but neither date set, no branch matches, so the app is not locked.
        // A null config is never locked.
        val isLocked = externalAppConfig?.run {
            this.startupLockEnabled && (
                (hasStartDate && hasEndDate  && hasStartedPeriod && hasFinishedPeriod) ||
                    (hasStartDate && !hasEndDate && hasStartedPeriod ) ||
                    (!hasStartDate && hasEndDate && hasFinishedPeriod )
                )
        } ?: false

        // The message and dates are passed on even when not locked, so callers can show an
        // upcoming lock period.
        return AppLockInfo(
            isLocked,
            externalAppConfig?.startupLockMessage,
            externalAppConfig?.startupLockStartDate,
            externalAppConfig?.startupLockEndDate
        )
    }

    /**
     * Create an [ExternalAppConfig] object from its JSON equivalent.
     *
     */
    private fun createExternalAppConfigFromJSON(jsonConfig: JSONMap): ExternalAppConfig? {
        // The startup-lock suffix from the app configuration selects which lock fields the
        // converter reads.
        return ExternalAppConfigConverter(appConfig.appConfigStartupLockSuffix)
            .convert(jsonConfig)
    }

    /**
     * [AppLockInfo] contains all the info needed to implement an app locking feature.
     *
     */
    data class AppLockInfo(
        val locked: Boolean,
        val lockMessage: MultiValue<String>? = null,
        val lockStartDate: LocalDate? = null,
        val lockEndDate: LocalDate? = null
    )

    /**
     * [AppSoonUnsupportedOSVersions] contains the OS versions for which the user should be
     * warned that they won't be supported anymore.
     *
     */
    data class AppSoonUnsupportedOSVersions(
        val androidVersionToNotify: Map<String, String>? = HashMap(),
        val iOSVersionsToNotify: Map<String, String>? = HashMap()
    )
}
