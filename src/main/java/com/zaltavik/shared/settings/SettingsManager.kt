/*
 * Stores user settings (interface and content language, GPS recording accuracy and analytics
 * consent) in the settings file through the base class. Unlike the app state store, these
 * accessors do not load or save by themselves: callers need setup() before reading and
 * saveValues() after writing. Content language falls back to the application language, which falls
 * back to the environment's locale language.
 */
package com.zaltavik.shared.settings

import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.platform.Environment
import com.zaltavik.shared.system.FileManager

import korlibs.io.util.Props

class SettingsManager(
    private val environment: Environment,
    private val fileManager: FileManager
) : PropertiesManager(fileManager) {
    var applicationLanguage: String
        get() = getString("appLanguage", environment.localeLanguage)!!
        set(language) {
            // Updating the environment as well as the store keeps the running locale in step with
            // the saved choice.
            environment.localeLanguage = language
            setString("appLanguage", language)
        }
    fun getContentLanguage() : String {
        return getString(CONTENT_LANGUAGE, "")!!
    }

    /**
     * Passing null removes the entry, which makes getContentLanguage return the empty default.
     */
    fun setContentLanguage(language: String?) {
        setString(CONTENT_LANGUAGE,language)
    }

    /**
     * An empty content language means none has been chosen: for example, a stored "" with
     * application language "fr" gives "fr".
     */
    fun getContentDisplayLanguage() = getContentLanguage().let { if (it == "") applicationLanguage else it }

    /**
     * Renames the JVM getter so it does not clash with getContentDisplayLanguage(), which would
     * otherwise have the same signature.
     */
    @get:JvmName("contentDisplayLanguage")
    val contentDisplayLanguage: String get() = getContentDisplayLanguage()

    fun setRecordActivityGPSAccuracy(accuracy: GPSManager.GPSAccuracy) {
        setString (RECORD_ACTIVITY_GPS_ACCURACY, accuracy.toString())
    }

    fun getRecordActivityGPSAccuracy() : GPSManager.GPSAccuracy {

        // Holds the stored accuracy text, or the default accuracy's text when the key is absent.
        val defaultGpsAccuracy = getStringNotNull(RECORD_ACTIVITY_GPS_ACCURACY, GPSManager.DEFAULT_GPS_ACCURACY.toString())

        // valueOf throws IllegalArgumentException unless the text matches a constant name, so the
        // setter's toString output must be that name.
        return GPSManager.GPSAccuracy.valueOf(defaultGpsAccuracy)
    }

    fun getAllowAnalytics(): Boolean {
        // Analytics are allowed by default when nothing is stored.
        val allowAnalytics = getBoolean(ALLOW_ANALYTICS, true)
        return allowAnalytics!!
    }

    fun setAllowAnalytics(allowAnalytics: Boolean) {
        setBoolean(ALLOW_ANALYTICS, allowAnalytics)
    }

    override fun getValuesFromFile(fileManager: FileManager): Props? {
        return fileManager.loadSettingsFile()
    }

    override fun setValuesToFile(values: Props, fileManager: FileManager) {
        fileManager.saveSettingsFile(values)
    }

    /**
     * Setting keys in the settings file; values already saved stay under the old name if a key is
     * renamed.
     */
    companion object {
        private const val ALLOW_ANALYTICS = "allowAnalytics"
        private const val APP_LANGUAGE = "appLanguage"
        private const val CHECK_FOR_UPDATE_ONLY_ON_WIFI = "checkForUpdateOnlyOnWifi"
        private const val CONTENT_LANGUAGE = "contentLanguage"
        private const val DEFAULT_EQUIPMENT_ID = "defaultEquipmentId"
        private const val GPS_TRACKER_DEVICE_CLASS = "gpsTrackerDeviceClass"
        private const val GPS_TRACKER_DEVICE_EXPIRATION = "gpsTrackerDeviceExpiration"
        private const val GPS_TRACKER_DEVICE_ID = "gpsTrackerDeviceId"
        private const val GPS_TRACKER_DEVICE_STATUS = "gpsTrackerDeviceActive"
        private const val GPS_TRACKER_MINIMUM_DISTANCE_BETWEEN_POINTS = "gpsTrackerMinimumDistanceBetweenPoints"
        private const val GPS_TRACKER_MINIMUM_HEADING_BETWEEN_POINTS = "gpsTrackerMinimumHeadingBetweenPoints"
        private const val GPS_TRACKER_MINIMUM_MILLISECONDS_BETWEEN_POINTS = "gpsTrackerMinimumMillisecondsBetweenPoints"
        private const val GPS_TRACKER_MINIMUM_TIME_BETWEEN_POINTS = "gpsTrackerMinimumTimeBetweenPoints"
        private const val GPS_TRACKER_SYNC_INTERVAL = "gpsTrackerSyncInterval"
        private const val GPS_TRACKER_TRACCAR_SERVER_URL = "gpsTrackerTraccarServerUrl"
        private const val KEEP_SCREEN_OPENED = "keepScreenOpened"
        private const val LAST_AUTHENTICATION_ENTERED_SERVER_NAME = "lastAuthenticationEnteredServerName"
        private const val LAST_AUTHENTICATION_ENTERED_USER_NAME = "lastAuthenticationEnteredUserName"
        private const val MEASUREMENT_UNIT = "measurementUnit"
        private const val NEAR_YOU_RANGE = "nearYouRange"
        private const val OPEN_APP_IN_CATALOG = "openAppInCatalog"
        private const val OPEN_LINK_IN_EXTERNAL_BROWSER = "linkInExternalBrowser"
        private const val RECORD_ACTIVITY_GPS_ACCURACY = "recordActivityGPSAccuracy"
        private const val SHARE_EVTRACES_ENABLED = "shareEvtracesPosition"
        private const val SHARE_POSITION_ENABLED = "sharePositionEnabled"
        private const val SHARE_POSITION_INTERVAL = "sharePositionInterval"
        private const val TIME_UNIT = "timeUnit"
    }
}
