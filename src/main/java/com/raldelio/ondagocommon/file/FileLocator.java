/*
 * Interface that code asks for every storage path it uses, such as cache folders, databases,
 * installed bundles, records and settings files. FileCache appends the cache key straight onto
 * fileCacheMainFolderPath with no separator in between.
 */
package com.raldelio.ondagocommon.file;

@Deprecated
public interface FileLocator {
	String rootFilePath();
	String fileCacheMainFolderPath();
	String mainDatabasePath();
	String assetsLocalCache();
	String registeredGeofenceFile();
	String awsS3CachePolicyFile();
	String authenticationClaimsPath();
	String remoteBundlesListPath();
	String bundlesInstallationPath();
	String tilesetsInstallationPath();
	String mapBundleSectionsListPath();
	String installedBundlesListPath();
	String commonJSLibPath();
	String operationStatesPath();
	String recordsFolder();
	String formDefaultAudioRecordPath();
	String notificationsInfoPath(String event);
	String lastUpdatesFilePath();
	String registeredNotificationsPath();
	String temporaryFilesPath();
	String iapManagerPurchasableCacheFile();
    String accessCodesFilePath();
    String appStateFilePath();
    String settingsFilePath();
	String offlineDataStorageDatabasePath();
}
