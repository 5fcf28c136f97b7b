/*
 * Offers a download of the first tileset in its list through a map message, then runs the install
 * and reports it on the map. execute builds a text from the tileset name and size and posts a
 * confirmation message under a fixed id. Choosing the message's action starts downloadTileset if
 * the feature manager allows background downloads, and otherwise shows a subscription alert.
 * During the install, progress, success, cancellation and failure each rewrite or remove a second
 * message keyed by this instance's random id, and the caller's callback gets success or failure.
 * If there is no tileset, the confirmation message is removed and success is reported at once.
 */
package com.raldelio.ondagocommon.map.action;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.model.MapMessage;
import com.raldelio.ondagocommon.map.tileset.MapTilesetInstaller;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.raldelio.ondagocommon.map.action.MapTilesetDownloadMapActionResources.*;

/**
 * Provides a default implementation of a map tileset download action.
 * It shows a map message to notify the user a tileset can be downloaded
 * in a background task.
 * Once the download completes, the map tileset is refreshed.
 */
public class MapTilesetDownloadMapAction implements MapAction<Void> {

    /**
     * Public and shared by every instance, so the no-tileset branch can remove a confirmation
     * posted by any instance.
     */
    public static final String DOWNLOAD_CONFIRMATION_MESSAGE_ID = "tilesetDownloadConfirmationMessage";

    private final String id;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final MapTilesetInstaller installer;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final NavigationManager navigationManager;
    private final AsyncManager asyncManager;
    private final String mapId;
    private final String mapBundleId;
    /**
     * Random per instance, so progress messages of two instances use different ids.
     */
    private final String progressMessageId;
    private final List<MapTileset> tilesets;

    public MapTilesetDownloadMapAction(String id,
                                       ResourceManager resourceManager,
                                       AlertManager alertManager,
                                       MapTilesetInstaller installer,
                                       FeatureAvailabilityManager featureAvailabilityManager,
                                       NavigationManager navigationManager,
                                       AsyncManager asyncManager,
                                       String mapBundleId,
                                       String mapId,
                                       List<MapTileset> tilesets) {
        this.id = id;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.installer = installer;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.navigationManager = navigationManager;
        this.asyncManager = asyncManager;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.tilesets = tilesets;
        this.progressMessageId = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    @Override
    public void initialize(MapUI mapUI, ButtonControl buttonControl, MapActionCallback<Void> callback) {
    }

    @Override
    public void execute(final MapUI mapUI, final ButtonControl buttonControl, final MapActionCallback<Void> callback) {

        final MapTileset tileset;
        // Only the first tileset is offered; any later entries in the list are ignored.
        if(tilesets != null && tilesets.size() >= 1) {
            tileset = tilesets.get(0);
        } else {
            tileset = null;
        }
        if (tileset != null) {
            String tilesetName;
            // The tileset name is looked up through the ResourceManager, with MORE_PRECISE_MAP
            // used when the tileset has no name.
            if(tileset.getName() != null) {
                tilesetName = resourceManager.getString(tileset.getName());
            } else {
                tilesetName = resourceManager.getString(MORE_PRECISE_MAP);
            }
            String message = resourceManager.getFormattedString(DOWNLOAD_AVAILABLE_COLUMN, tilesetName);
            // The size suffix is added only for a positive size. For example, 12.34 MB formats as
            // "12.3" and gives "… to go offline. 12.3 MB" in English.
            if(tileset.getSizeInMB() > 0.0) {
                // Locale.US fixes the decimal separator as a point whatever the device locale; the
                // cast holds because NumberFormat.getInstance returns a DecimalFormat here.
                DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                decimalFormat.applyPattern("#0.0");
                message += " " + resourceManager.getFormattedString(DOWNLOAD_SIZE, decimalFormat.format(tileset.getSizeInMB()));
            }

            // Nothing is posted while an install is running or when there is no map UI, and in
            // that case the callback is not called.
            if(!this.installer.isCurrentlyInstalling() && mapUI != null) {
                mapUI.getMessageOrganizer().addMessage(DOWNLOAD_CONFIRMATION_MESSAGE_ID, message, MapMessage.NO_PROGRESS,
                        resourceManager.getString(DOWNLOAD_ACTION), true, false, new MapUI.MessageListener() {
                    @Override
                    public void handleDismissed() {
                        callback.handleDismissed();
                    }

                    @Override
                    public void handleCancelled() {
                    }

                    @Override
                    public void handleActionSelected() {
                        // The permission is checked when the user picks the action, not when
                        // execute runs.
                        if(featureAvailabilityManager.isMapBackgroundDownloadable()) {
                            downloadTileset(mapUI, tileset, callback);
                        } else {
                            // Only the positive button navigates to the subscription screen; the
                            // other buttons just close the alert.
                            alertManager.showAlertWithButtons(null,
                                    resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_DOWNLOAD_DISTRICTS),
                                    resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), null,
                                    resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON),
                                    new AlertWithButtonsControl.OnCloseListener() {
                                        @Override
                                        public void onCloseWithCancelButton() {
                                        }

                                        @Override
                                        public void onCloseWithPositiveActionButton() {
                                            navigationManager.navigateToSubscribeToPro();
                                        }

                                        @Override
                                        public void onCloseWithNeutralActionButton() {
                                        }
                                    });
                        }
                    }
                });
            }
        } else {
            // No tileset to offer, so any earlier confirmation is removed and the action completes
            // successfully.
            if(mapUI != null) {
                mapUI.getMessageOrganizer().removeMessage(DOWNLOAD_CONFIRMATION_MESSAGE_ID, true);
            }
            callback.handleSuccess(null);
        }
    }

    private void downloadTileset(final MapUI mapUI, final MapTileset tileset, final MapActionCallback<Void> callback) {
        // The installer receives the bundle and map ids together with the tileset; all map updates
        // below depend on its callbacks.
        this.installer.install(mapBundleId, mapId, tileset, new MapTilesetInstaller.MapTilesetInstallerCallback() {
            @Override
            public void handleSuccess() {
                // The map tileset is refreshed first, then the progress message is replaced with a
                // completed text using progress 1.0 and no progress bar.
                if(mapUI != null) {
                    mapUI.refreshMapTileset();
                    mapUI.getMessageOrganizer().addMessage(progressMessageId, downloadingMessage(tileset,
                            1.0, true), MapMessage.NO_PROGRESS, null, false, false, new MapUI.MessageListener() {
                        @Override
                        public void handleActionSelected() {

                        }

                        @Override
                        public void handleDismissed() {

                        }

                        @Override
                        public void handleCancelled() {
                            // Cancelling the message asks the installer to cancel this tileset.
                            installer.cancel(tileset);
                        }
                    });
                }
                // Success is reported even without a map UI, so the caller still learns the
                // install finished.
                callback.handleSuccess(null);
            }

            @Override
            public void handleProgress(double progress) {
                if(mapUI != null) {
                    // This uses the same message id as the other updates, and its second flag is
                    // true, unlike the completed message.
                    mapUI.getMessageOrganizer().addMessage(progressMessageId, downloadingMessage(tileset, progress, false),
                            progress, null, false, true, new MapUI.MessageListener() {
                        @Override
                        public void handleActionSelected() {

                        }

                        @Override
                        public void handleDismissed() {

                        }

                        @Override
                        public void handleCancelled() {
                            installer.cancel(tileset);
                        }
                    });
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if(mapUI != null) {
                    // The progress message is removed before either failure branch runs.
                    mapUI.getMessageOrganizer().removeMessage(progressMessageId, true);
                }
                // A cancellation, identified by this error code, shows a short notice under the
                // same id with no listener and no alert.
                if("network_download_cancelled".equals(error.getCode())) {
                    if(mapUI != null) {
                        mapUI.getMessageOrganizer().addMessage(progressMessageId,
                                resourceManager.getString(DOWNLOAD_CANCELLED),
                                MapMessage.NO_PROGRESS,
                                null,
                                false,
                                false,
                                null);
                    }
                    callback.handleFailure(error);
                } else {
                    // Other errors show the alert through the main-thread executor; the failure
                    // callback is called right after posting it, without waiting for the alert.
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            alertManager.showAlertWithOKButton(
                                    resourceManager.getString(ERROR_HAS_OCCURRED_TITLE),
                                    resourceManager.getString(ERROR_DOWNLOADING_TILESET),
                                    null);
                        }
                    });
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Builds "Downloading: " and a newline, then the tileset name or MORE_PRECISE_MAP. A completed
     * flag appends " - Completed", and otherwise a positive progress appends a percentage: 0.456
     * gives " - 45.6 %". A progress of 0 adds no suffix.
     */
    private String downloadingMessage(MapTileset tileset, double progress, boolean isCompleted) {
        String downloadingColumn = resourceManager.getString(DOWNLOADING_COLUMN);
        String message;
        if(tileset.getName() != null) {
            message = downloadingColumn + "\n" + resourceManager.getString(tileset.getName());
        } else {
            message = downloadingColumn + "\n" + resourceManager.getString(MORE_PRECISE_MAP);
        }
        if(isCompleted) {
            message += " - " + resourceManager.getString(COMPLETED);
        } else if(progress > 0) {
            message += " - " + new DecimalFormat("#0.0").format(progress * 100.0) + " %";
        }
        return message;
    }

    @Override
    public GenericBitmap getIcon() {
        // No icon is provided for this action.
        return null;
    }

    /**
     * Does nothing here; a running install is cancelled only through the progress message's cancel
     * handler.
     */
    @Override
    public void stop() {
    }
}
