/*
 * Builds absolute paths inside the app's internal files directory from Context.getFilesDir, most
 * of them under its appData folder. Bundle-related paths are made by appending to
 * bundlesInstallationPath, whose trailing slash lets names be added directly. The getters only
 * join strings, except recordsFolder, which also creates its folder, and
 * formDefaultAudioRecordPath, which calls it.
 */
package com.zaltavik.ondago.engine.file;

import android.content.Context;

import com.raldelio.ondagocommon.file.FileLocator;

import java.io.File;

public class FileLocatorImpl implements FileLocator {

    private final Context context;

    public FileLocatorImpl(Context context) {
        this.context = context;
    }

    @Override
    public String rootFilePath() {
        // Unlike the folder getters below, this path has no trailing slash, so callers must add
        // one before appending a name.
        return context.getFilesDir().toString();
    }

    @Override
    public String accessCodesFilePath() {
        return context.getFilesDir() + "/appData/accessCodes.list";
    }

    @Override
    public String settingsFilePath() {
        return context.getFilesDir() + "/appData/settings.list";
    }

    @Override
    public String appStateFilePath() {
        return context.getFilesDir() + "/appData/appState.list";
    }

    @Override
    public String notificationsInfoPath(String bundleIdentifier) {
        // The identifier becomes a folder name: for bundle id abc the result is the files
        // directory followed by /appData/bundles/abc/notificationsInfo.properties.
        return this.bundlesInstallationPath() + bundleIdentifier + "/notificationsInfo.properties";
    }

    @Override
    public String mapBundleSectionsListPath() {
        return this.bundlesInstallationPath() + "sections.json";
    }

    @Override
    public String remoteBundlesListPath() {
        return this.bundlesInstallationPath() + "remoteBundles.json";
    }

    @Override
    public String installedBundlesListPath() {
        return this.bundlesInstallationPath() + "installedBundles.json";
    }

    @Override
    public String bundlesInstallationPath() {
        // The trailing slash is relied on by every getter that appends to this path.
        return context.getFilesDir() + "/appData/bundles/";
    }

    @Override
    public String temporaryFilesPath() {
        return context.getFilesDir() + "/appData/temp/";
    }

    @Override
    public String fileCacheMainFolderPath() {
        return context.getFilesDir() + "/appData/cache/";
    }

    @Override
    public String awsS3CachePolicyFile() {
        return context.getFilesDir() + "/appData/awss3cache.json";
    }

    @Override
    public String commonJSLibPath() {
        // Shared scripts sit in a _common/js/ folder next to the installed bundles.
        return bundlesInstallationPath() + "_common/js/";
    }

    @Override
    public String assetsLocalCache() {
        return context.getFilesDir() + "/appData/assetsLocalCache/";
    }

    @Override
    public String registeredGeofenceFile() {
        return context.getFilesDir() + "/appData/registeredGeofences.json";
    }

    @Override
    public String mainDatabasePath() {
        return context.getFilesDir() + "/appData/main.db";
    }

    @Override
    public String tilesetsInstallationPath() {
        return context.getFilesDir() + "/appData/tilesets/";
    }

    @Override
    public String lastUpdatesFilePath() {
        return context.getFilesDir() + "/appData/lastUpdates.properties";
    }

    @Override
    public String registeredNotificationsPath() {
        return context.getFilesDir() + "/appData/registeredNotifications.json";
    }

    @Override
    public String offlineDataStorageDatabasePath() {
        return context.getFilesDir() + "/appData/offlineDataStorage.db";
    }

    @Override
    public String authenticationClaimsPath() {
        return context.getFilesDir() + "/appData/authenticationClaims.data";
    }

    @Override
    public String operationStatesPath() {
        return context.getFilesDir() + "/appData/operationsState.json";
    }

    @Override
    public String iapManagerPurchasableCacheFile() {
        return this.context.getFilesDir() + "/appData/iapManagerPurchasableCache.json";
    }

    @Override
    public String recordsFolder() {
        // mkdir makes only the records folder itself, so the folder is created only when appData
        // already exists.
        File file = new File(context.getFilesDir() + "/appData/records/");
        if (!file.exists()) file.mkdir();

        // Returned with a trailing slash so a file name can be appended, as
        // formDefaultAudioRecordPath does.
        return context.getFilesDir() + "/appData/records/";
    }

    @Override
    public String formDefaultAudioRecordPath() {
        // Goes through recordsFolder, so each call may create the folder, and it always returns
        // the same fixed file name.
        return this.recordsFolder() + "record.m4a";
    }
}
