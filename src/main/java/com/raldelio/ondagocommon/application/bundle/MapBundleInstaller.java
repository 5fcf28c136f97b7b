/*
 * Installs, updates and removes map bundles on local storage, and reports each step through
 * callbacks. An install either downloads a compressed OMB archive or, for a prepackaged bundle,
 * reads it from disk. It then unzips the archive under the path from forgeBundlePath, saves the
 * bundle's item list and icon, records the bundle as installed, caches the map definitions,
 * schedules notifications and ends in terminateInstallation. An update runs the same install with
 * update set to true and then moves the folder from forgeBundlePath(bundle, true) onto
 * forgeBundlePath(bundle, false). An uninstall cancels push notifications, takes the bundle off
 * the installed list, and deletes its folder and file cache. The one piece of shared mutable state
 * is installationsInProgress: internalInstall adds the bundle id and terminateInstallation removes
 * it.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.datasource.NotificationDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileCache;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.network.UrlLocator;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.subscribing.SubscriptionManager;
import com.raldelio.tundra.utils.ObjectUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every collaborator arrives through the constructor and is kept in a final field. The set of
 * bundle ids whose installs are running is the only state that changes over the object's life.
 */
public class MapBundleInstaller {
    /**
     * internalInstall adds a bundle id here first, and terminateInstallation removes it on both
     * success and failure. A flow that never reaches terminateInstallation leaves the id listed.
     * Because it is a set, starting a second install of the same id keeps a single entry, and the
     * first termination clears it.
     */
    private Set<String> installationsInProgress = new HashSet<String>();

    private final NetworkManager networkManager;
    private final FileManager fileManager;
    private final UrlLocator urlLocator;
    private final MapBundleDatasource bundleDatasource;
    private final MapBundleItemDatasource bundleItemDatasource;
    private final MapDatasource mapDatasource;
    private final JSONParser jsonParser;
    private final AsyncManager asyncManager;
    private final NewNotificationManager notificationManager;
    private final AnalyticsManager analyticsManager;
    private final SettingsManager settingsManager;
    private final Environment environment;
    private final SubscriptionManager subscriptionManager;

    public MapBundleInstaller(NetworkManager networkManager,
                              FileManager fileManager,
                              UrlLocator urlLocator,
                              MapBundleDatasource bundleDatasource,
                              MapBundleItemDatasource bundleItemDatasource,
                              MapDatasource mapDatasource,
                              JSONParser jsonParser,
                              AsyncManager asyncManager,
                              NewNotificationManager notificationManager,
                              AnalyticsManager analyticsManager,
                              SettingsManager settingsManager,
                              Environment environment,
                              SubscriptionManager subscriptionManager) {
        super();
        this.networkManager = networkManager;
        this.fileManager = fileManager;
        this.urlLocator = urlLocator;
        this.bundleDatasource = bundleDatasource;
        this.bundleItemDatasource = bundleItemDatasource;
        this.mapDatasource = mapDatasource;
        this.jsonParser = jsonParser;
        this.asyncManager = asyncManager;
        this.notificationManager = notificationManager;
        this.analyticsManager = analyticsManager;
        this.settingsManager = settingsManager;
        this.environment = environment;
        this.subscriptionManager = subscriptionManager;

    }

    /**
     * Answers from the in-memory set only. It therefore covers installs started through this
     * instance, and turns false once terminateInstallation has run for the bundle's id.
     */
    public boolean isInstallationInProgress(MapBundle bundle) {
        return this.installationsInProgress.contains(bundle.getId());
    }

    /**
     * Judges completeness from files on disk. The bundle's installation folder must contain
     * items.json, and for each locally listed item its definition file plus the assets and tileset
     * entries. A null item list counts as incomplete, but an empty list passes as soon as
     * items.json exists.
     */
    public boolean isInstallationComplete(MapBundle bundle) {
        String path = this.fileManager.getMapBundleInstallationPath(bundle.getId());

        // Check items.json
        String filePath = path + "/items.json";
        if (!this.fileManager.isFileExists(filePath)) {
            return false;
        }

        // Check for map definition files
        List<MapBundleItem> items = this.bundleItemDatasource.loadLocalItemsForBundle(bundle);
        if (items == null) {
            return false;
        }
        // The assets and tileset paths do not depend on the item, so they are checked again on
        // each pass. When there are zero items they are never checked at all.
        for (MapBundleItem item : items) {
            String definitionFileName = item.getMapDefinitionFileName();
            filePath = path + "/" + definitionFileName;
            if (!this.fileManager.isFileExists(filePath)) {
                return false;
            }

            // Check there are assets
            filePath = path + "/assets";
            if (!this.fileManager.isFileExists(filePath)) {
                return false;
            }

            // Check there is a tileset
            filePath = path + "/tileset";
            if (!this.fileManager.isFileExists(filePath)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when a temporary download of the archive already exists locally. The archive URL
     * differs for full and partial updates, so the same partial-update decision that
     * internalInstall makes is computed first.
     */
    public boolean canInstallWithoutDownloadingOMB(MapBundle bundle, boolean update) {
        boolean partialUpdate = this.canPartiallyUpdateBundle(update, bundle);
        String url = this.urlLocator.mapBundleOMBUrl(bundle, partialUpdate);
        return this.networkManager.isTemporaryDownloadFileAvailableLocally(url);
    }

    /**
     * Asks the network manager about the same URL that internalInstall would download for this
     * bundle and update flag, so the answer matches the install that would run.
     */
    public boolean isDownloadingInstallationFile(MapBundle bundle, boolean update) {
        boolean partialUpdate = this.canPartiallyUpdateBundle(update, bundle);
        String url = this.urlLocator.mapBundleOMBUrl(bundle, partialUpdate);
        return this.networkManager.isDownloadInProgress(url);
    }

    /**
     * Always measures the full archive. update is passed as false, and canPartiallyUpdateBundle
     * returns false straight away in that case. A failed lookup reports a size of 0 rather than an
     * error, so the caller cannot tell a failure from an empty file.
     */
    public void getInstallDownloadSize(MapBundle bundle, final MapBundleInstallerDownloadSizeCallback callback) {
        boolean partialUpdate = this.canPartiallyUpdateBundle(false, bundle);
        String url = this.urlLocator.mapBundleOMBUrl(bundle, partialUpdate);
        this.networkManager.getDownloadSize(url, new NetworkManager.NetworkManagerSizeCallback() {
            @Override
            public void handleFailure(OndagoError error) {
                // A null callback is allowed here. The install paths below call their callback
                // without such a check.
                if (callback != null)
                    callback.handleDownloadSize(0);
            }

            @Override
            public void handleDownloadSize(long size) {
                if (callback != null)
                    callback.handleDownloadSize(size);
            }
        });
    }

    // region Installation

    public void install(final MapBundle bundle, final MapBundleInstallerCallback callback) {
        // Queues the whole flow as a one-off task as a fresh install with no prepackaged archive.
        // The method therefore returns before any download has started.
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                MapBundleInstaller.this.internalInstall(bundle, false, false, callback);
            }
        });
    }

    /**
     * Whether the prepackaged archive is used is decided inside the task. When the file manager
     * reports no prepackaged bundle for the id, the flag is false and this becomes an ordinary
     * network install.
     */
    public void installPrepackagedBundle(final MapBundle bundle, final MapBundleInstallerCallback callback) {
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                boolean prepackaged = MapBundleInstaller.this.fileManager.isPrepackagedMapBundleAvailable(bundle.getId());
                MapBundleInstaller.this.internalInstall(bundle, false, prepackaged, callback);
            }
        });
    }

    /**
     * Marks the bundle as in progress before anything else, so every exit has to pass through
     * terminateInstallation to clear the mark. Prepackaged bundles skip the network and go to
     * processDownloadedData with partialUpdate false. Network installs decide partial versus full
     * once, then reuse that flag for the URL, for progress reports and for termination.
     */
    private void internalInstall(final MapBundle bundle, final boolean update, final boolean prepackaged, final MapBundleInstallerCallback callback) {
        this.installationsInProgress.add(bundle.getId());

        if (prepackaged) {
            // Load prepackaged OMB file
            String path = this.fileManager.getPrepackagedMapBundleOMBFilePath(bundle.getId());
            // A null path means the archive could not be located even though the bundle was
            // treated as prepackaged. The bundle id goes into the error, and the install ends
            // without handleStartingInstallation having fired.
            if (path != null) {
                callback.handleStartingInstallation();
                this.processDownloadedData(bundle, update, prepackaged, path, false, callback);
            } else {
                // Prepackaged bundle listed but unable to read file
                OndagoError error = OndagoErrors.prepackagedBundleUnableToLoadOMB(bundle.getId());
                this.terminateInstallation(bundle, false, error, callback);
            }
            return;
        }

        // Try to update the bundle with a partial update if possible
        final boolean partialUpdate = this.canPartiallyUpdateBundle(update, bundle);

        // Download the bundle OMB file
        String url = this.urlLocator.mapBundleOMBUrl(bundle, partialUpdate);
        MultiValue<String> bundleName = bundle.getName();
        // Labels the download with the bundle's name in the content display language. A bundle
        // with no name gets an empty label.
        String currentBundleName = (bundleName != null) ? bundleName.get(this.settingsManager.getContentDisplayLanguage()) : "";

        // On success the response's file info, not its bytes, is passed on. processDownloadedData
        // then unzips the archive from disk.
        this.networkManager.download(url, currentBundleName, false, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse networkResponse) {
                callback.handleStartingInstallation();
                MapBundleInstaller.this.processDownloadedData(bundle, update, prepackaged, networkResponse.getFileInfo(), partialUpdate, callback);
            }

            @Override
            public void handleProgress(long bytesTransferred, long bytesTotal) {
                // Report download progress back to the caller
                callback.handleDownloadProgress(bytesTransferred, bytesTotal, partialUpdate);
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse networkResponse) {
                // A download failure ends the install directly. Unlike failures found while
                // processing, it is not logged to analytics, and no archive deletion is requested
                // here.
                MapBundleInstaller.this.terminateInstallation(bundle, partialUpdate, error, callback);
            }
        });
    }

    /**
     * Single exit for the install flow. It clears the in-progress mark and refreshes map
     * subscriptions whatever the outcome, then reports either failure or success. A non-null error
     * takes precedence, so partialUpdate reaches the caller only on success.
     */
    private void terminateInstallation(final MapBundle bundle, boolean partialUpdate, OndagoError error, final MapBundleInstallerCallback callback) {
        this.installationsInProgress.remove(bundle.getId());
        this.subscriptionManager.updateSubscriptionsToMaps(false);

        if (error != null) {
            // Handle errors
            callback.handleFailure(error);
            return;
        }
        callback.handleSuccess(bundle, partialUpdate);
    }

    /**
     * A partial update requires update to be true. It also needs the installed copy and the remote
     * listing of the same bundle id, both read from local files. The final decision belongs to
     * MapBundleInstallerUtils.canPartialUpdate, which receives null for whichever copy was not
     * found.
     */
    private boolean canPartiallyUpdateBundle(boolean update, MapBundle bundle) {
        if (!update) {
            return false;
        }
        boolean partialUpdate = false;

        MapBundle currentBundle = null;
        List<MapBundle> currentlyInstalledBundles = this.bundleDatasource.loadInstalledBundlesLocalFile();
        // Only the first entry whose id matches counts. Ids are compared with
        // ObjectUtils.areValuesEqual rather than by reference.
        for (MapBundle someBundle : currentlyInstalledBundles) {
            if (ObjectUtils.areValuesEqual(someBundle.getId(), bundle.getId())) {
                currentBundle = someBundle;
                break;
            }
        }

        MapBundle newBundle = null;
        List<MapBundle> newBundles = this.bundleDatasource.loadRemoteBundlesLocalFile(false);
        for (MapBundle someBundle : newBundles) {
            if (ObjectUtils.areValuesEqual(someBundle.getId(), bundle.getId())) {
                newBundle = someBundle;
                break;
            }
        }

        if (MapBundleInstallerUtils.canPartialUpdate(currentBundle, newBundle)) {
            partialUpdate = true;
        }

        return partialUpdate;
    }

    /**
     * Runs in its own async task and chains several steps through nested callbacks. It unzips the
     * archive into the bundle path, then calls downloadMapBundleItems, then saveBundleImage, then
     * does the list and notification bookkeeping. Only unzip progress and the final success or
     * failure reach the outer callback; the inner listeners drop the other events.
     * fileInfoToCompressedData is either a prepackaged file path or network file info, and it is
     * handed unchanged to the file manager.
     */
    private void processDownloadedData(final MapBundle bundle, final boolean update, final boolean prepackaged, final Object fileInfoToCompressedData, final boolean partialUpdate, final MapBundleInstallerCallback callback) {
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // With update true this gives the update location that internalUpdate later copies
                // or renames over the installed folder. With update false it gives the installed
                // folder itself.
                final String path = MapBundleInstaller.this.fileManager.forgeBundlePath(bundle, update);

                // Unzip archive
                OndagoError error = MapBundleInstaller.this.fileManager.unzipDataFromDiskToPath(fileInfoToCompressedData, path, new FileManager.FileManagerUnzipCallback() {
                    @Override
                    public void handleProgress(float progress) {
                        if (callback != null) {
                            // Report installation progress
                            callback.handleInstallationProgress(progress);
                        }
                    }
                });

                // On a failed unzip the compressed data is deleted, the error is logged and the
                // install ends. This branch does not remove whatever was already written under
                // path.
                if (error != null) {
                    // Delete compressed data
                    MapBundleInstaller.this.fileManager.deleteFileWithInfo(fileInfoToCompressedData);

                    MapBundleInstaller.this.analyticsManager.logInternalError("mapBundleInstaller", error);
                    MapBundleInstaller.this.terminateInstallation(bundle, partialUpdate, error, callback);
                    return;
                }

                // The item list must be saved before the image step. It is also read back later
                // through loadLocalItemsForBundle when definitions are cached.
                MapBundleInstaller.this.downloadMapBundleItems(bundle, update, prepackaged, partialUpdate, new MapBundleInstallerCallback() {
                    @Override
                    public void handleDownloadProgress(long bytesDownloaded, long bytesTotal, boolean partialUpdate) {

                    }

                    @Override
                    public void handleSuccess(final MapBundle installedBundle, final boolean partialUpdate) {
                        // saveBundleImage reports success even when the icon download fails. A
                        // missing icon therefore never stops the install.
                        MapBundleInstaller.this.saveBundleImage(installedBundle, update, partialUpdate, new MapBundleInstallerCallback() {
                            @Override
                            public void handleInstallationProgress(float progress) {

                            }

                            @Override
                            public void handleDownloadProgress(long bytesDownloaded, long bytesTotal, boolean partialUpdate) {

                            }

                            @Override
                            public void handleStartingInstallation() {

                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                MapBundleInstaller.this.analyticsManager.logInternalError("mapBundleInstaller", error);

                                MapBundleInstaller.this.terminateInstallation(bundle, partialUpdate, error, callback);
                            }

                            @Override
                            public void handleSuccess(MapBundle bundle, boolean partialUpdate) {
                                // Scheduling runs as a separate async task that reads the saved
                                // item list. This handler does not wait for it.
                                MapBundleInstaller.this.scheduleMapsPushNotifications(installedBundle);

                                installedBundle.setInstalled(true);

                                // Only fresh installs are appended to the installed list here;
                                // updates leave the list to internalUpdate, which saves its own
                                // copy after moving the files. If saving the list fails, the
                                // unzipped folder at path is deleted and the install ends with
                                // that error. The compressed data is not deleted in that case.
                                if (!update) {
                                    List<MapBundle> installedBundles = MapBundleInstaller.this.bundleDatasource.loadInstalledBundlesLocalFile();
                                    installedBundles.add(bundle);
                                    OndagoError error = MapBundleInstaller.this.bundleDatasource.saveInstalledBundlesList(installedBundles);
                                    if (error != null) {
                                        // Undo changes
                                        MapBundleInstaller.this.fileManager.deleteFolder(path);

                                        MapBundleInstaller.this.analyticsManager.logInternalError("mapBundleInstaller", error);
                                        MapBundleInstaller.this.terminateInstallation(installedBundle, partialUpdate, error, callback);
                                        return;
                                    }
                                }

                                List<MapBundleItem> items = MapBundleInstaller.this.bundleItemDatasource.loadLocalItemsForBundle(installedBundle);
                                // Both branches delete the compressed data and finish the install
                                // with no error; the split only decides whether definitions get
                                // cached. terminateInstallation runs right after the caching
                                // requests are made, whether or not their callbacks have fired
                                // yet. A failed caching is ignored.
                                if (items != null && items.size() > 0) {
                                    for (MapBundleItem item : items) {
                                        MapBundleInstaller.this.mapDatasource.cacheRemoteMapDefinition(installedBundle, item, new MapDatasource.CacheRemoteMapDefinitionCallback() {
                                            @Override
                                            public void handleSuccess(Map map) {
                                                // A null map ends this callback, and no
                                                // notifications are touched.
                                                if (map == null)
                                                    return;

                                                List<Notification> notifications = MapBundleInstaller.this.notificationManager.loadNotificationsForMap(installedBundle.getId(), map.getId());
                                                // map is already known to be non-null at this point.
                                                // The remaining checks let a missing or empty
                                                // notification list skip updateNotifications.
                                                if (map != null && notifications != null && notifications.size() > 0) {
                                                    MapBundleInstaller.this.notificationManager.updateNotifications(notifications);
                                                }
                                            }

                                            @Override
                                            public void handleFailure(OndagoError error) {

                                            }
                                        });
                                    }

                                    // Delete compressed data
                                    MapBundleInstaller.this.fileManager.deleteFileWithInfo(fileInfoToCompressedData);

                                    MapBundleInstaller.this.terminateInstallation(installedBundle, partialUpdate, null, callback);
                                } else {
                                    // Delete compressed data
                                    MapBundleInstaller.this.fileManager.deleteFileWithInfo(fileInfoToCompressedData);

                                    MapBundleInstaller.this.terminateInstallation(installedBundle, partialUpdate, null, callback);
                                }

                                // Analytics are logged after the caller has already been told of
                                // success. The event is "downloaded" for fresh installs and
                                // "updated" for updates. A failed save of the installed list
                                // returns early above, so neither event is logged in that case.
                                if (!update) {
                                    MapBundleInstaller.this.analyticsManager.logMapBundle("downloaded", bundle.getId(), bundle.getQualifier());
                                    MapBundleInstaller.this.analyticsManager.logAbsoluteMapBundle("downloaded", bundle.getId(), null);
                                } else {
                                    MapBundleInstaller.this.analyticsManager.logMapBundle("updated", bundle.getId(), bundle.getQualifier());
                                    MapBundleInstaller.this.analyticsManager.logAbsoluteMapBundle("updated", bundle.getId(), null);
                                }
                            }
                        });
                    }

                    @Override
                    public void handleStartingInstallation() {

                    }

                    @Override
                    public void handleInstallationProgress(float progress) {

                    }

                    // A failure to fetch or save the item list deletes the compressed data, logs
                    // the error and ends the install. The unzipped folder is left in place.
                    @Override
                    public void handleFailure(OndagoError error) {
                        MapBundleInstaller.this.analyticsManager.logInternalError("mapBundleInstaller", error);

                        // Delete compressed data
                        MapBundleInstaller.this.fileManager.deleteFileWithInfo(fileInfoToCompressedData);

                        MapBundleInstaller.this.terminateInstallation(bundle, partialUpdate, error, callback);
                    }
                });
            }
        });
    }

    // endregion

    // region Uninstallation

    public interface MapBundleUninstallerCallback {
        /**
         * Signals that an uninstall step has run. It carries no error, and notification deletion
         * calls it on both success and failure.
         */
        void handleCompleted();
    }

    /**
     * With a callback, push notifications are cancelled before the files and the list entry are
     * removed. If a Throwable escapes the cancelMapsPushNotifications call, the bundle is removed
     * directly instead. Without a callback, only internalUninstall runs: notifications are neither
     * cancelled nor deleted, and subscriptions are not refreshed.
     */
    public void uninstall(final MapBundle bundle, final MapBundleUninstallerCallback callback) {
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                if (callback != null) {
                    // Posted once internalUninstall has run, so the caller sees the bundle removed.
                    // The notification deletion and the subscription refresh may still be pending
                    // when handleCompleted reaches the caller.
                    final Runnable notifyCaller = new Runnable() {
                        @Override
                        public void run() {
                            callback.handleCompleted();
                        }
                    };
                    try {
                        MapBundleInstaller.this.cancelMapsPushNotifications(bundle, new MapBundleUninstallerCallback() {
                            @Override
                            public void handleCompleted() {
                                // Runs once cancelMapsPushNotifications has issued a merge request
                                // for each loadable map definition.
                                MapBundleInstaller.this.internalUninstall(bundle);

                                // Notification records are deleted next. Subscriptions are
                                // refreshed when the deletion reports back, whether it succeeded
                                // or failed.
                                MapBundleInstaller.this.deleteMapBundleNotifications(bundle.getId(), new MapBundleUninstallerCallback() {
                                    @Override
                                    public void handleCompleted() {
                                        MapBundleInstaller.this.subscriptionManager.updateSubscriptionsToMaps(false);
                                    }
                                });

                                MapBundleInstaller.this.asyncManager.executeOnMainThread(notifyCaller);
                            }
                        });
                    } catch (Throwable e) {
                        // This fallback removes the bundle but does not delete its notifications
                        // or refresh subscriptions.
                        MapBundleInstaller.this.internalUninstall(bundle);

                        MapBundleInstaller.this.asyncManager.executeOnMainThread(notifyCaller);
                    }
                } else {
                    MapBundleInstaller.this.internalUninstall(bundle);
                }
            }
        });
    }

    /**
     * Clears the bundle's file cache first, whether or not the bundle is installed. The list is
     * saved without the bundle before its folder is deleted, and if the folder deletion fails the
     * earlier list is saved back. Membership uses List.contains and List.remove, so matching
     * follows MapBundle.equals.
     */
    private void internalUninstall(final MapBundle bundle) {
        FileCache fileCache = new FileCache(this.fileManager, this.asyncManager, bundle.getId());
        fileCache.deleteCache();

        OndagoError error = null;
        List<MapBundle> existingBundles = this.bundleDatasource.loadInstalledBundlesLocalFile();
        if (existingBundles != null && existingBundles.contains(bundle)) {
            List<MapBundle> newBundles = new ArrayList<MapBundle>();
            newBundles.addAll(existingBundles);
            newBundles.remove(bundle);

            error = this.bundleDatasource.saveInstalledBundlesList(newBundles);
            if (error == null) {
                // false selects the installed location rather than the update one that
                // processDownloadedData uses during updates.
                String path = this.fileManager.forgeBundlePath(bundle, false);
                error = this.fileManager.deleteFolder(path);

                if (error != null) {
                    this.analyticsManager.logInternalError("mapBundleInstaller", error);

                    // Undo changes
                    this.bundleDatasource.saveInstalledBundlesList(existingBundles);
                }
            }
        }
        // A deletion is also logged when the bundle was absent from the list, or when the list
        // could not be loaded, because error stays null in both cases.
        if (error == null) {
            this.analyticsManager.logMapBundle("deleted", bundle.getId(), bundle.getQualifier());
            this.analyticsManager.logAbsoluteMapBundle("deleted", bundle.getId(), null);
        }
    }

    // endregion

    // region Update

    public void update(final MapBundle bundle, final MapBundle prepackagedBundle, final MapBundleInstallerCallback callback) {
        // Updates only from the given prepackaged bundle, and only when its id matches and its
        // version is higher than the installed one.
        this.internalUpdate(bundle, true, prepackagedBundle, callback);
    }

    public void update(final MapBundle bundle, final MapBundleInstallerCallback callback) {
        // Network update that takes its target versions from the update fields stored on the
        // installed bundle.
        this.internalUpdate(bundle, false, null, callback);
    }

    /**
     * Cancels the bundle's push notifications, reloads the installed list, then reinstalls with
     * update true so the files land in the update location. On success the update folder replaces
     * the installed one. The reloaded list, which holds the raised versions, is saved only after
     * the files have been moved.
     */
    private void internalUpdate(final MapBundle bundle, final boolean prepackaged, final MapBundle prepackagedBundle, final MapBundleInstallerCallback callback) {
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                MapBundleInstaller.this.cancelMapsPushNotifications(bundle, new MapBundleUninstallerCallback() {
                    @Override
                    public void handleCompleted() {
                        MapBundleInstaller.this.bundleDatasource.loadInstalledBundlesList(true, new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
                            @Override
                            public void handleSuccess(final List<MapBundle> result) {
                                // Matching uses contains and indexOf. The entry from the reloaded
                                // list, not the caller's object, is the one changed, installed and
                                // saved.
                                if (result.contains(bundle)) {
                                    final MapBundle bundleToUpdate = result.get(result.indexOf(bundle));

                                    // Get new version or format version
                                    if (prepackaged) {

                                        // A prepackaged bundle with a different id, or with a
                                        // version that is not higher, is not treated as an error.
                                        // The caller gets success with the original bundle and
                                        // partialUpdate false, and nothing is installed. For
                                        // example, installed version 3 against prepackaged 3 stops
                                        // here, while 3 against 4 goes on with version 4.
                                        if (!ObjectUtils.areValuesEqual(prepackagedBundle.getId(), bundleToUpdate.getId())) {
                                            callback.handleSuccess(bundle, false);
                                            return;
                                        }
                                        if (!(bundleToUpdate.getVersion() < prepackagedBundle.getVersion())) {
                                            callback.handleSuccess(bundle, false);
                                            return;
                                        }
                                        // The list entry's version fields are set before
                                        // installing, so internalInstall and the saved list both
                                        // see the new values.
                                        bundleToUpdate.setVersion(prepackagedBundle.getVersion());
                                        bundleToUpdate.setFormatVersion(prepackagedBundle.getFormatVersion());
                                    } else {
                                        // Each field is raised only when its stored update value
                                        // is larger. Version 5 with update version 7 becomes 7,
                                        // while update version 4 leaves 5 unchanged. Version and
                                        // format version are compared separately.
                                        if (bundleToUpdate.getUpdateVersion() > bundleToUpdate.getVersion()) {
                                            bundleToUpdate.setVersion(bundleToUpdate.getUpdateVersion());
                                        }
                                        if (bundleToUpdate.getUpdateFormatVersion() > bundleToUpdate.getFormatVersion()) {
                                            bundleToUpdate.setFormatVersion(bundleToUpdate.getUpdateFormatVersion());
                                        }
                                    }

                                    MapBundleInstaller.this.internalInstall(bundleToUpdate, true, prepackaged, new MapBundleInstallerCallback() {
                                        @Override
                                        public void handleDownloadProgress(long bytesTransferred, long bytesTotal, boolean partialUpdate) {
                                            callback.handleDownloadProgress(bytesTransferred, bytesTotal, partialUpdate);
                                        }

                                        @Override
                                        public void handleSuccess(final MapBundle newBundle, final boolean partialUpdate) {
                                            // newBundle is the same object as bundleToUpdate,
                                            // passed back through the install chain. oldPath and
                                            // newPath are therefore built from identical
                                            // arguments.
                                            String oldPath = MapBundleInstaller.this.fileManager.forgeBundlePath(newBundle, false);
                                            String updatePath = MapBundleInstaller.this.fileManager.forgeBundlePath(bundleToUpdate, true);
                                            String newPath = MapBundleInstaller.this.fileManager.forgeBundlePath(bundleToUpdate, false);

                                            // A partial update copies the update folder onto the
                                            // installed folder and then removes the update folder,
                                            // keeping the installed files that the partial archive
                                            // did not carry.
                                            if (partialUpdate) {
                                                MapBundleInstaller.this.fileManager.copyFolder(updatePath, newPath);
                                                MapBundleInstaller.this.fileManager.deleteFolder(updatePath);

                                                // Overwrite installed bundles list
                                                MapBundleInstaller.this.bundleDatasource.saveInstalledBundlesList(result);

                                                // The caller receives bundleToUpdate, which carries
                                                // the raised version fields.
                                                callback.handleSuccess(bundleToUpdate, partialUpdate);
                                            } else {
                                                // Try to delete the old version data
                                                OndagoError deleteError = MapBundleInstaller.this.fileManager.deleteFolder(oldPath);
                                                if (deleteError == null) {
                                                    // Rename update folder
                                                    OndagoError renameError = MapBundleInstaller.this.fileManager.renameFolder(updatePath, newPath);
                                                    if (renameError != null) {
                                                        MapBundleInstaller.this.analyticsManager.logInternalError("mapBundleInstaller", renameError);

                                                        // Remove the bundle from the installed list and delete the bundle
                                                        MapBundleInstaller.this.uninstall(newBundle, new MapBundleUninstallerCallback() {
                                                            @Override
                                                            public void handleCompleted() {
                                                                callback.handleFailure(OndagoErrors.bundleUpdateFailedPleaseReinstall());
                                                            }
                                                        });

                                                        return;
                                                    }

                                                    // Overwrite installed bundles list
                                                    MapBundleInstaller.this.bundleDatasource.saveInstalledBundlesList(result);

                                                    callback.handleSuccess(bundleToUpdate, partialUpdate);
                                                } else {
                                                    // Remove the bundle from the installed list and delete the bundle
                                                    MapBundleInstaller.this.uninstall(newBundle, new MapBundleUninstallerCallback() {
                                                        @Override
                                                        public void handleCompleted() {
                                                            callback.handleFailure(OndagoErrors.bundleUpdateFailedPleaseReinstall());
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void handleFailure(OndagoError error) {
                                            callback.handleFailure(error);
                                        }

                                        @Override
                                        public void handleInstallationProgress(float progress) {
                                            callback.handleInstallationProgress(progress);
                                        }

                                        @Override
                                        public void handleStartingInstallation() {
                                            callback.handleStartingInstallation();
                                        }
                                    });
                                } else {
                                    // Updating a bundle that is not in the installed list fails
                                    // through this listener's own handleFailure, which forwards
                                    // the error to the caller.
                                    handleFailure(OndagoErrors.bundleUpdateFailedUpdateUninstalledBundle());
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                // This path never calls internalInstall, so
                                // installationsInProgress is left untouched.
                                callback.handleFailure(error);
                            }
                        });
                    }
                });
            }
        });
    }

    // endregion

    // region Installation utilities

    private void downloadMapBundleItems(final MapBundle mapBundle, final boolean update, final boolean prepackaged, final boolean partialUpdate, final MapBundleInstallerCallback callback) {
        // Gets the bundle's items JSON, parses it as an array and stores it with
        // saveMapBundleItemsJSONFile. Success is reported only when that save returns true.
        // Prepackaged items are read from the file manager; otherwise the list is fetched from the
        // network, and both sources are decoded as UTF-8.
        if (prepackaged) {
            // Load prepackaged items
            byte[] data = this.fileManager.loadPrepackagedMapBundleItems(mapBundle.getId());
            if (data != null) {
                String jsonStringData = new String(data, Charset.forName("UTF-8"));

                JSONList response = this.jsonParser.parseArray(jsonStringData);
                if (this.fileManager.saveMapBundleItemsJSONFile(mapBundle, update, response)) {
                    callback.handleSuccess(mapBundle, partialUpdate);
                } else {
                    OndagoError error = OndagoErrors.unableToSaveMapBundleItemsFile();
                    callback.handleFailure(error);
                }
            } else {
                OndagoError error = OndagoErrors.prepackagedBundleUnableToLoadItems(mapBundle.getId());
                callback.handleFailure(error);
            }
            return;
        }

        // Never cache
        String url = this.urlLocator.mapBundleItemsUrl(mapBundle);
        // Bypasses the local HTTP cache so that a previously cached item list is not reused.
        NetworkRequest request = NetworkRequest.create(url).withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
        this.networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse networkResponse) {
                // The body is decoded and parsed with no separate check. The result depends on
                // what saveMapBundleItemsJSONFile does with the parsed list.
                String jsonStringData = new String(networkResponse.getData(), Charset.forName("UTF-8"));

                JSONList response = MapBundleInstaller.this.jsonParser.parseArray(jsonStringData);

                if (MapBundleInstaller.this.fileManager.saveMapBundleItemsJSONFile(mapBundle, update, response)) {
                    callback.handleSuccess(mapBundle, partialUpdate);
                } else {
                    OndagoError error = OndagoErrors.unableToSaveMapBundleItemsFile();
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleProgress(long bytesTransferred, long bytesTotal) {

            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse networkResponse) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Queued as its own task, so the install flow carries on without waiting. For each locally
     * listed item, the notifications stored under the bundle id and item id are scheduled as local
     * notifications. Items with no notifications are skipped.
     */
    private void scheduleMapsPushNotifications(final MapBundle mapBundle) {
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                List<MapBundleItem> items = MapBundleInstaller.this.bundleItemDatasource.loadLocalItemsForBundle(mapBundle);
                for (MapBundleItem item : items) {
                    List<Notification> notifications = MapBundleInstaller.this.notificationManager.loadNotificationsForMap(mapBundle.getId(), item.getId());
                    if (notifications.size() > 0) {
                        MapBundleInstaller.this.notificationManager.scheduleLocalNotifications(notifications);
                    }
                }
            }
        });
    }

    /**
     * Both outcomes lead to handleCompleted. A failed deletion therefore looks the same as a
     * successful one, and the uninstall carries on either way.
     */
    private void deleteMapBundleNotifications(String bundleId, final MapBundleUninstallerCallback callback) {
        this.notificationManager.deleteMapBundleNotifications(bundleId, new NotificationDatasource.NotificationDeletedCallback() {
            @Override
            public void handleSuccess(List<Notification> notifications) {
                if (callback != null) {
                    callback.handleCompleted();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleCompleted();
                }
            }
        });
    }

    /**
     * The callback fires inside the task once the items are read and each merge is requested, so
     * callers do not wait for the merges. The task returns quietly when the bundle has no local
     * items. Each map definition is merged with the remote copy first, and a failed merge leaves
     * that map's notifications scheduled.
     */
    private void cancelMapsPushNotifications(final MapBundle mapBundle, final MapBundleUninstallerCallback callback) {
        this.asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                List<MapBundleItem> items = MapBundleInstaller.this.bundleItemDatasource.loadLocalItemsForBundle(mapBundle);
                if (items == null || items.isEmpty()) {
                    if (callback != null) {
                        callback.handleCompleted();
                    }
                    return;
                }

                for (MapBundleItem item : items) {
                    final Map map = MapBundleInstaller.this.mapDatasource.loadMapDefinition(mapBundle, item);
                    // An item whose local definition cannot be loaded gets no merge request, so
                    // its notifications are never cancelled.
                    if (map != null) {
                        MapBundleInstaller.this.mapDatasource.mergeWithRemoteMapDefinition(mapBundle.getPublisherId(), mapBundle.getId(), map, new MapDatasource.MergeMapDefinitionCallback() {
                            @Override
                            public void handleSuccess(Map mergedMap) {
                                List<Notification> notifications = MapBundleInstaller.this.notificationManager.loadNotificationsForMap(mapBundle.getId(), map.getId());
                                // Cancels only when the merge returned a map. The notifications
                                // are looked up by the locally loaded map's id, not the merged
                                // map's.
                                if (mergedMap != null && notifications != null && notifications.size() > 0) {
                                    MapBundleInstaller.this.notificationManager.cancelPushNotifications(notifications);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {

                            }
                        });
                    }
                }

                if (callback != null) {
                    callback.handleCompleted();
                }
            }
        });
    }

    /**
     * Picks the icon URL whose key is deviceScreenScale() followed by "x". Success is reported
     * whether there is no icon URL map, no URL for that key, a downloaded icon saved, or a failed
     * download. The icon therefore never causes an install to fail.
     */
    private void saveBundleImage(final MapBundle bundle, final boolean update, final boolean partialUpdate, final MapBundleInstallerCallback callback) {
        if (bundle.getIconImageUrl() != null) {
            boolean handled = false;
            NetworkUrl url = bundle.getIconImageUrl().get(this.environment.deviceScreenScale() + "x");
            if (url != null) {
                // From here the network callback owns reporting, and handled stops the check below
                // from reporting a second time.
                handled = true;
                // Download image data
                this.networkManager.getImage(url, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void handleSuccess(NetworkResponse networkResponse) {
                        MapBundleInstaller.this.fileManager.saveInstalledMapBundleIcon(bundle, update, networkResponse.getData());
                        callback.handleSuccess(bundle, partialUpdate);
                    }

                    @Override
                    public void handleProgress(long bytesTransferred, long bytesTotal) {
                        // Icon download progress is passed on with partialUpdate false. The
                        // listener in processDownloadedData ignores it.
                        callback.handleDownloadProgress(bytesTransferred, bytesTotal, false);
                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse networkResponse) {
                        callback.handleSuccess(bundle, partialUpdate);
                    }
                });
            }
            if (!handled) {
                callback.handleSuccess(bundle, partialUpdate);
            }
        } else {
            callback.handleSuccess(bundle, partialUpdate);
        }
    }

    // endregion

    // region Download management

    public void cancelInstallOrUpdate(MapBundle bundle) {
        // Cancels both the full-archive URL and the partial-archive URL, because which one is
        // downloading depends on the partial-update decision made when the install began.
        this.networkManager.cancelDownload(this.urlLocator.mapBundleOMBUrl(bundle, false));
        this.networkManager.cancelDownload(this.urlLocator.mapBundleOMBUrl(bundle, true));
    }

    // endregion

    // region Callback protocol

    public interface MapBundleInstallerCallback {
        /**
         * Download progress of the OMB archive, together with the partial-update flag chosen for
         * that download.
         */
        void handleDownloadProgress(long bytesDownloaded, long bytesTotal, boolean partialUpdate);

        /**
         * Fires once the archive is available, just before processDownloadedData starts unzipping.
         */
        void handleStartingInstallation();

        /**
         * Unzip progress as reported by the file manager.
         */
        void handleInstallationProgress(float progress);

        /**
         * bundle is the installed object, and partialUpdate says whether a partial archive was
         * used. internalUpdate also calls this when no update was needed and nothing was
         * installed.
         */
        void handleSuccess(MapBundle bundle, boolean partialUpdate);

        /**
         * Carries the error from the download, the unzip, the item list, saving the installed
         * list, or moving folders during an update.
         */
        void handleFailure(OndagoError error);
    }

    public interface MapBundleInstallerDownloadSizeCallback {
        /**
         * Receives 0 when the size lookup fails.
         */
        void handleDownloadSize(long fileSize);
    }
    // endregion
}
