/*
 * Keeps app state flags (sync status, shown alerts, seen videos and per-map feature activation) as
 * boolean text in the app state file through the base class. Every accessor reloads the file
 * first, so reads reflect what is on disk. Every setter then writes the whole set back, so each
 * call is a complete load-modify-save round trip.
 */
package com.zaltavik.shared.settings

import com.zaltavik.shared.system.FileManager

import korlibs.io.util.Props

class AppStateManager(fileManager: FileManager) : PropertiesManager(fileManager) {
    /**
     * Used by loadValues; a null result leaves the store empty, so each getter returns its
     * default.
     */
    override fun getValuesFromFile(fileManager: FileManager): Props? {
        return fileManager.loadAppStateFile()
    }

    override fun setValuesToFile(values: Props, fileManager: FileManager) {
        fileManager.saveAppStateFile(values)
    }

    /**
     * Loading before setting means the other keys are saved as they are on disk, not as stale
     * in-memory values.
     */
    fun setDataSyncScheduled(scheduled: Boolean) {
        loadValues()
        setBoolean(DATA_SYNC_SCHEDULED, scheduled)
        saveValues()
    }

    fun isDataSyncScheduled(): Boolean {
        loadValues()
        // The non-null default means getBoolean never returns null here, so the !! cannot fail.
        return getBoolean(DATA_SYNC_SCHEDULED, false)!!
    }

    fun setFirebaseDataOutOfSync(outOfSync: Boolean) {
        loadValues()
        setBoolean(FIREBASE_DATA_OUT_OF_SYNC, outOfSync)
        saveValues()
    }

    fun isFirebaseDataOutOfSync(): Boolean {
        loadValues()
        return getBoolean(FIREBASE_DATA_OUT_OF_SYNC, false)!!
    }

    fun setGPSBackgroundUsageAlertShown(shown: Boolean) {
        loadValues()
        setBoolean(GPS_BG_USAGE_ALERT_SHOWN, shown)
        saveValues()
    }

    fun isGPSBackgroundUsageAlertShown(): Boolean {
        loadValues()
        return getBoolean(GPS_BG_USAGE_ALERT_SHOWN, false)!!
    }

    /**
     * The video id itself is the key, so it shares the file's key space with the named flags; a
     * null id throws NullPointerException.
     */
    fun setVideoAlreadySeen(idVideo : String?, bool: Boolean) {
        loadValues()
        setBoolean(idVideo!!, bool)
        saveValues()
    }

    fun isVideoAlreadySeen(idVideo: String?): Boolean {
        loadValues()
        return getBoolean(idVideo!!, false)!!
    }

    fun setGPSAlwaysUsageAlertShown(shown: Boolean) {
        loadValues()
        setBoolean(GPS_ALWAYS_USAGE_ALERT_SHOWN, shown)
        saveValues()
    }

    fun isGPSAlwaysUsageAlertShown(): Boolean {
        loadValues()
        return getBoolean(GPS_ALWAYS_USAGE_ALERT_SHOWN, false)!!
    }

    // Feature state per map; null when never stored or when all ids are empty
    fun isFeatureActivated(mapBundleId: String, mapId: String, featureId: String): Boolean? {
        // Example: ("b", "m", "f") gives "b_m_f", and three empty ids give "__".
        val key = mapBundleId + "_" + mapId + "_" + featureId
        return if (key != "__") {
            loadValues()
            // A null default lets callers tell a missing entry from a stored false.
            getBoolean(key, null)
        } else null
    }

    fun setFeatureActivated(mapBundleId: String, mapId: String, featureId: String, activated: Boolean) {
        loadValues()
        // The key must be built the same way as in isFeatureActivated and removeFeatureRegistry,
        // or the entries will not be found.
        setBoolean(mapBundleId + "_" + mapId + "_" + featureId, activated)
        saveValues()
    }

    fun removeFeatureRegistry(mapBundleId: String, mapId: String, featureId: String) {
        loadValues()
        removeProperty(mapBundleId + "_" + mapId + "_" + featureId)
        saveValues()
    }

    fun isTelemetryOptInAlertShown(): Boolean {
        loadValues()
        return getBoolean(TELEMETRY_OPT_IN_ALERT_SHOWN, false)!!
    }
    fun setTelemetryOptInAlertShown(shown: Boolean) {
        loadValues()
        setBoolean(TELEMETRY_OPT_IN_ALERT_SHOWN, shown)
        saveValues()
    }

    fun setAuthenticationAlertNeedToBeShown(isAuthenticationAlertNeedToBeShown : Boolean) {
        loadValues()
        setBoolean(SHOW_AUTHENTICATION_ERROR_ALERT, isAuthenticationAlertNeedToBeShown)
        saveValues()
    }

    fun isAuthenticationAlertNeedToBeShown() : Boolean {
        loadValues()
        return getBoolean(SHOW_AUTHENTICATION_ERROR_ALERT, false)!!
    }

    /**
     * Key names in the app state file; renaming one orphans any value already stored under the old
     * name.
     */
    companion object {
        private const val DATA_SYNC_SCHEDULED = "dataSyncScheduled"
        private const val FIREBASE_DATA_OUT_OF_SYNC = "firebaseDataOutOfSync"
        private const val GPS_BG_USAGE_ALERT_SHOWN = "gpsBackgroundUsageAlertShown"
        private const val TELEMETRY_OPT_IN_ALERT_SHOWN = "telemetryAlertOptInShown"
        private const val SHOW_AUTHENTICATION_ERROR_ALERT = "needToShowTheAuthenticationErrorAlert"
        private const val GPS_ALWAYS_USAGE_ALERT_SHOWN = "gpsAlwaysUsageAlertShown"
    }
}
