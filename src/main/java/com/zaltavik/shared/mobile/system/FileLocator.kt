/*
 * Builds every on-disk path used by the app from one root directory, so other classes ask this
 * locator instead of repeating locations. Until setup is called, the root stays "/". Each getter
 * builds its string on every call, so paths reflect the root current at call time. Bundle-related
 * paths are nested under the bundles installation directory.
 */
package com.zaltavik.shared.mobile.system

import android.content.Context

/**
 * In this class will be locate all the file informations and their path to avoid to repeat their location in multiple classes.
 */
open class FileLocator {

    /**
     * With the default "/", getAccessCodesFilePath returns "//appData/accessCodes.list", so setup
     * should run before paths are handed out.
     */
    var rootFilePath: String = "/"

    /**
     * Points the root at the app's private files directory. FileManagerMobile also compares paths
     * against this value.
     */
    fun setup(context: Context) {
        rootFilePath = context.filesDir.toString()
    }

    fun getAccessCodesFilePath(): String {
        return "${rootFilePath}/appData/accessCodes.list"
    }

    fun getLastUpdatesFilePath(): String {
        return "${rootFilePath}/appData/lastUpdates.properties"
    }

    /**
     * Ends with a slash, so the getters built on it append their file or folder name without
     * adding a separator.
     */
    fun getBundlesInstallationPath(): String {
        return "${rootFilePath}/appData/bundles/"
    }

    fun getMapBundleSectionsListPath(): String {
        return "${getBundlesInstallationPath()}sections.json"
    }

    fun getRemoteBundlesListPath(): String {
        return "${getBundlesInstallationPath()}remoteBundles.json"
    }

    fun getInstalledBundlesListPath(): String {
        return "${getBundlesInstallationPath()}installedBundles.json"
    }

    fun getTemporaryFilesPath(): String {
        return "${rootFilePath}/appData/temp/"
    }

    fun getSettingsFilePath(): String {
        return "${rootFilePath}/appData/settings.list"
    }

    fun getAppStateFilePath(): String {
        return "${rootFilePath}/appData/appState.list"
    }

    fun getFileCacheMainFolderPath(): String {
        return "${rootFilePath}/appData/cache/"
    }

    fun getAwsS3CachePolicyFile(): String {
        return "${rootFilePath}/appData/awss3cache.json"
    }

    fun getCommonJSLibPath(): String {
        return "${getBundlesInstallationPath()}_common/js/"
    }

    fun getAssetsLocalCache(): String {
        return "${rootFilePath}/appData/assetsLocalCache/"
    }

    fun getRegisteredGeofenceFile(): String {
        return "${rootFilePath}/appData/registeredGeofences.json"
    }

    fun getMainDatabasePath(): String {
        return "${rootFilePath}/appData/main.db"
    }

    fun getTilesetInstallationPath(): String {
        return "${rootFilePath}/appData/tilesets/"
    }

    fun getRegisteredNotificationsPath(): String {
        return "${rootFilePath}/appData/registeredNotifications.json"
    }

    fun getOfflineDataStorageDatabasePath(): String {
        return "${rootFilePath}/appData/offlineDataStorage.db"
    }

    fun getAuthenticationClaimsPath(): String {
        return "${rootFilePath}/appData/authenticationClaims.data"
    }

    fun getOperationStatesPath(): String {
        return "${rootFilePath}/appData/operationsState.json"
    }

    fun getIapManagerPurchasableCacheFile(): String {
        return "${rootFilePath}/appData/iapManagerPurchasableCache.json"
    }

    /**
     * The bundle id becomes a directory name: id "abc" maps to
     * "<root>/appData/bundles/abc/notificationsInfo.properties".
     */
    fun notificationsInfoPath(forBundleId: String): String {
        return "${getBundlesInstallationPath()}$forBundleId/notificationsInfo.properties"
    }
}
