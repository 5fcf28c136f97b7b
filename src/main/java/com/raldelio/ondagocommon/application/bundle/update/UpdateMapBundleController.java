/*
 * Runs one map bundle update as an async task framed by loading and error notifications.
 * handleUpdateNow queues an AsyncManagerSyncTask with 0 and normal priority: preExecute shows an
 * updating notification, doExecute asks the installer to update the bundle, and the installer
 * callback calls terminate() on both success and failure. postExecute hides notifications, shows a
 * retry error when the failure flag is set, and then tells the native controller the update is
 * done.
 */
package com.raldelio.ondagocommon.application.bundle.update;

import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;

/**
 * Used to update a map bundle
 */
public class UpdateMapBundleController {

    /**
     * The same bundle is passed to the installer on every handleUpdateNow call.
     */
    private final MapBundle mapBundle;
    private final NativeUpdateMapBundleController nativeController;
    private final NewNotificationManager notificationManager;
    private final ResourceManager resourceManager;
    private final AsyncManager asyncManager;
    private final MapBundleInstaller mapBundleInstaller;

    public UpdateMapBundleController(MapBundle mapBundle, NativeUpdateMapBundleController nativeController,
                                     NewNotificationManager notificationManager, ResourceManager resourceManager,
                                     AsyncManager asyncManager, MapBundleInstaller mapBundleInstaller) {
        this.mapBundle = mapBundle;
        this.nativeController = nativeController;
        this.notificationManager = notificationManager;
        this.resourceManager = resourceManager;
        this.asyncManager = asyncManager;
        this.mapBundleInstaller = mapBundleInstaller;
    }

    public void handleUpdateNow() {
        // A new task object is built per call, so the failure flag starts out false for each
        // update attempt.
        this.asyncManager.executeOnce(new AsyncManagerSyncTask() {

            // Set by a failed update, so the error is shown after the loading notification is
            // hidden.
            private boolean failed;

            @Override
            public void preExecute() {
                UpdateMapBundleController.this.notificationManager.showLoadingNotification(
                        UpdateMapBundleController.this.resourceManager.updating());
            }

            @Override
            public void postExecute() {
                UpdateMapBundleController.this.notificationManager.hideAllNotifications();
                if (failed) {
                    UpdateMapBundleController.this.notificationManager.showErrorNotification(
                            UpdateMapBundleController.this.resourceManager.anErrorHasOccurred(),
                            UpdateMapBundleController.this.resourceManager.pleaseTryUpdatingAgain());
                }
                // Called on success and failure alike, so the native side learns only that the
                // attempt ended, not how.
                UpdateMapBundleController.this.nativeController.handleUpdateCompleted();
            }

            @Override
            protected void doExecute() {
                UpdateMapBundleController.this.mapBundleInstaller.update(
                        UpdateMapBundleController.this.mapBundle,
                        new MapBundleInstaller.MapBundleInstallerCallback() {
                            // Start, installation progress and download progress events are
                            // ignored; during the update the user sees only the loading
                            // notification from preExecute.
                            @Override
                            public void handleStartingInstallation() {
                            }

                            @Override
                            public void handleInstallationProgress(float progress) {
                            }

                            // A failure ends the task and shows an error notification asking the
                            // user to try updating again.
                            @Override
                            public void handleFailure(OndagoError error) {
                                // The flag is set before terminate() so it is already true when
                                // the task is ended.
                                failed = true;
                                terminate();
                            }

                            @Override
                            public void handleSuccess(MapBundle bundle, boolean potentialStaleNotificationsWereShown) {
                                // Success leaves the flag false; the returned bundle and the
                                // stale-notification flag are not used here.
                                terminate();
                            }

                            @Override
                            public void handleDownloadProgress(long dataDownloaded, long totalDataToDownload, boolean potentialStaleNotificationsWereShown) {
                            }
                        }
                );
            }

        }, 0, AsyncManager.Priority.NORMAL);
    }

}
