/*
 * Maps the shared FileManager operations onto the Android file layout. Persistent properties and
 * JSON files are located through FileLocator and read or written by helpers inherited from
 * FileManager, while bundled configuration JSON comes from raw resources through
 * ResourceManagerMobile and is parsed with the injected JSONParser. Free space is measured from
 * the device's data directory each time it is requested.
 */
package com.zaltavik.shared.mobile.system

import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.JSONParser
import com.zaltavik.models.map.MapBundle
import com.zaltavik.shared.bridge.FileManagerBridge
import com.zaltavik.shared.mobile.resource.ResourceManagerMobile
import com.zaltavik.shared.system.FileManager
import korlibs.io.util.Props

/**
 * Implementation of a file manager for mobile applications.
 */
class FileManagerMobile(
    val fileLocator: FileLocator,
    val resourceManager: ResourceManagerMobile,
    val jsonParser: JSONParser,
    fileManagerBridge: FileManagerBridge
) : FileManager(jsonParser, fileManagerBridge) {

    /**
     * Each read of freeSpaceInMB queries the data directory's file system anew through this
     * helper.
     */
    private val fileSystemStats = FileSystemStats()

    override val freeSpaceInMB: Long
        get() = fileSystemStats.freeSpaceInMB()

    /**
     * Prefixes the locator root unless the path already starts with it. With root "/r", "a/b" and
     * "/a/b" both become "/r/a/b", and "/r/a/b" is returned unchanged. The test is a plain string
     * prefix, so "/rx" is also left as it is.
     */
    override fun getAbsolutePath(filePath: String): String {
        var absolutePath = filePath
        if (!absolutePath.startsWith(fileLocator.rootFilePath)) {
            absolutePath =
                if (absolutePath.startsWith("/")) {
                    "${fileLocator.rootFilePath}$absolutePath"
                } else {
                    "${fileLocator.rootFilePath}/$absolutePath"
                }
        }
        return absolutePath
    }

    /**
     * The app state, last-updates, settings and per-bundle notification files are all properties
     * files, each loaded and saved at its locator path through the inherited properties helpers.
     */
    override fun loadAppStateFile(): Props? {
        return this.loadPropertiesFile(fileLocator.getAppStateFilePath())
    }

    override fun saveAppStateFile(appState: Props) {
        this.savePropertiesFile(fileLocator.getAppStateFilePath(), appState)
    }

    /**
     * Reads the raw resource "application_config" with extension "json". A missing resource yields
     * null rather than a parse attempt.
     */
    override fun loadApplicationConfigurationFile(): JSONMap? {
        val appConfigJson = resourceManager.loadRawResource("application_config", "json")
        return if (appConfigJson != null) {
            this.jsonParser.parseObject(appConfigJson!!)
        } else null
    }

    override fun getMapBundleInstallationPath(mapBundle: MapBundle): String {
        TODO("Not yet implemented")
    }

    override fun loadLastUpdatesFile(): Props? {
        return this.loadPropertiesFile(fileLocator.getLastUpdatesFilePath())
    }

    override fun saveLastUpdatesFile(lastUpdates: Props) {
        this.savePropertiesFile(fileLocator.getLastUpdatesFilePath(), lastUpdates)
    }

    override fun getLocalAssetAbsolutePath(): String {
        return fileLocator.getAssetsLocalCache()
    }

    /**
     * Not an override: callers must hold a FileManagerMobile to use this per-bundle pair.
     */
    fun loadNotificationsInfoFile(forBundleId: String): Props? {
        return this.loadPropertiesFile(fileLocator.notificationsInfoPath(forBundleId))
    }

    fun saveNotificationsInfoFile(forBundleId: String, notificationsInfo: Props) {
        this.savePropertiesFile(fileLocator.notificationsInfoPath(forBundleId), notificationsInfo)
    }

    override fun loadSettingsFile(): Props? {
        return this.loadPropertiesFile(fileLocator.getSettingsFilePath())
    }

    override fun saveSettingsFile(settings: Props) {
        this.savePropertiesFile(fileLocator.getSettingsFilePath(), settings)
    }

    override fun loadRegisteredGeofencesFile(): JSONList? {
        return this.loadJSONListFile(fileLocator.getRegisteredGeofenceFile())
    }

    override fun saveRegisterdGeofencesFile(json: JSONList) {
        this.saveJSONFile(fileLocator.getRegisteredGeofenceFile(), json)
    }

    override fun bundlesInstallationPath(): String {
        return fileLocator.getBundlesInstallationPath()
    }

    /**
     * Follows the same pattern as the application configuration, reading raw resource "screen",
     * and returns null when the resource is absent.
     */
    fun loadScreenConfig(): JSONMap? {
        val screenConfigJson = resourceManager.loadRawResource("screen", "json")
        return if (screenConfigJson != null) {
            return this.jsonParser.parseObject(screenConfigJson!!)
        } else null
    }

    /**
     * Reads raw resource "home_scrollable_page" as a JSON object, returning null when the resource
     * is absent.
     */
    override fun loadHomeScrollablePageConfig(): JSONMap? {
        val homeScrollablePageJson = resourceManager.loadRawResource("home_scrollable_page", "json")
        return if (homeScrollablePageJson != null) {
            return this.jsonParser.parseObject(homeScrollablePageJson!!)
        } else null
    }

}
