/*
 * Builds the app settings screen as a column of rows in the view's scroll layout and ties each row
 * to a setting or an action. The measurement and time selectors and the switches read their start
 * value from SettingsManager and, on every change, write the new value and call saveValues at
 * once. Sync, database export, purchase restore and subscription rows are added only when
 * ApplicationConfiguration enables them; their clicks hand off to the sync, sharing, purchase and
 * navigation managers and report results through AlertManager. Rows appear in the order setup adds
 * them.
 */
package com.raldelio.ondagocommon.application.settings;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.DataSyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.settings.MeasurementUnit;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.settings.TimeUnit;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSwitchRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

public class AppSettingsController {

    /**
     * setup sets the screen title through this view and appends each row to the layout returned by
     * verticalScrollLayout().
     */
    public interface AppSettingsView {
        void setTitle(final String title);

        VerticalScrollLayoutControl verticalScrollLayout();
    }

    private static int[] AVAILABLE_BACKTRACE_DOTS_LENGTH = new int[] { 0, 100, 250, 500, 750, 1000, 5000 };

    private final AppSettingsView view;
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;
    private final TokenResolver tokenResolver;
    private final AlertManager alertManager;
    private final IAPManager iapManager;
    private final ApplicationConfiguration appConfig;
    private final NavigationManager navigationManager;
    private final LocalGPSTracker localGPSTracker;
    private final FileManager fileManager;
    private final ShareInformationManager shareInformationManager;
    private final DataSyncManager dataSyncManager;

    /**
     * All collaborators are stored as given and used later by setup and the row callbacks, so they
     * must be ready before setup runs.
     */
    public AppSettingsController(AppSettingsView view, ResourceManager resourceManager, SettingsManager settingsManager, TokenResolver tokenResolver, AlertManager alertManager, IAPManager iapManager, ApplicationConfiguration appConfig, NavigationManager navigationManager, LocalGPSTracker localGPSTracker, FileManager fileManager, ShareInformationManager shareInformationManager, DataSyncManager dataSyncManager) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
        this.tokenResolver = tokenResolver;
        this.alertManager = alertManager;
        this.iapManager = iapManager;
        this.appConfig = appConfig;
        this.navigationManager = navigationManager;
        this.localGPSTracker = localGPSTracker;
        this.fileManager = fileManager;
        this.shareInformationManager = shareInformationManager;
        this.dataSyncManager = dataSyncManager;
    }

    /**
     * Builds every row anew on each call and passes it to addRow; nothing here removes rows added
     * by an earlier call. Optional rows depend on the configuration flags as they read at call
     * time.
     */
    public void setup() {
        view.setTitle(resourceManager.getString(AppSettingsResources.TITLE));

        VSLSingleSelectorRow<Integer, Integer> measurementRow = new VSLSingleSelectorRow<Integer, Integer>(tokenResolver, null, resourceManager, resourceManager.getString(AppSettingsResources.MEASUREMENT_UNIT));
        measurementRow.setNullable(false);
        // Maps each listed unit to its label: IMPERIAL and NAUTICAL_MILES are matched with equals,
        // and any other integer falls through to Metric, so an unrecognised stored unit reads as
        // Metric.
        measurementRow.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
            @Override
            public String toValue(Integer object) {
                if (MeasurementUnit.IMPERIAL.equals(object)) {
                    return resourceManager.getString(AppSettingsResources.IMPERIAL);
                } else if (MeasurementUnit.NAUTICAL_MILES.equals(object)) {
                    return resourceManager.getString(AppSettingsResources.NAUTICAL);
                } else {
                    return resourceManager.getString(AppSettingsResources.METRIC);
                }
            }
        });
        // Listed values are already the stored Integer units, so this converter passes them
        // through unchanged.
        measurementRow.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Integer, Integer>() {
            @Override
            public Integer toValue(Integer object) {
                return object;
            }
        });
        // Same mapping as the list labels, applied to the current value. Worked case: a stored
        // NAUTICAL_MILES unit shows as Nautical here even though the list below offers only Metric
        // and Imperial.
        measurementRow.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
            @Override
            public String toValue(Integer object) {
                if (MeasurementUnit.IMPERIAL.equals(object)) {
                    return resourceManager.getString(AppSettingsResources.IMPERIAL);
                } else if (MeasurementUnit.NAUTICAL_MILES.equals(object)) {
                    return resourceManager.getString(AppSettingsResources.NAUTICAL);
                } else {
                    return resourceManager.getString(AppSettingsResources.METRIC);
                }
            }
        });
        // Only Metric and Imperial are offered; setValue then shows the stored unit through the
        // value converter above, which also covers Nautical.
        measurementRow.addPossibleValue(MeasurementUnit.METRIC);
        measurementRow.addPossibleValue(MeasurementUnit.IMPERIAL);
        measurementRow.setValue(settingsManager.getMeasurementUnit());
        // Each choice is written and saved at once; the screen has no separate save step.
        measurementRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Integer>() {
            @Override
            public void onValueChanged(Integer object) {
                settingsManager.setMeasurementUnit(object);
                settingsManager.saveValues();
            }
        });
        view.verticalScrollLayout().addRow(measurementRow);

        VSLSingleSelectorRow<Integer, Integer> timeRow = new VSLSingleSelectorRow<Integer, Integer>(tokenResolver, null, resourceManager, resourceManager.getString(AppSettingsResources.SYSTEM_TIME));
        timeRow.setNullable(false);
        // Only the 12-hour code gets the 12-hour label; every other integer, including an
        // unrecognised stored value, is shown as 24-hour.
        timeRow.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
            @Override
            public String toValue(Integer object) {
                if (TimeUnit.toInt(TimeUnit.FORMAT_12_HOUR_CLOCK).equals(object)) {
                    return resourceManager.getString(AppSettingsResources.FORMAT_12_HOUR_CLOCK);
                } else {
                    return resourceManager.getString(AppSettingsResources.FORMAT_24_HOUR_CLOCK);
                }
            }
        });
        timeRow.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Integer, Integer>() {
            @Override
            public Integer toValue(Integer object) {
                return object;
            }
        });
        timeRow.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Integer, String>() {
            @Override
            public String toValue(Integer object) {
                if (TimeUnit.toInt(TimeUnit.FORMAT_12_HOUR_CLOCK).equals(object)) {
                    return resourceManager.getString(AppSettingsResources.FORMAT_12_HOUR_CLOCK);
                } else {
                    return resourceManager.getString(AppSettingsResources.FORMAT_24_HOUR_CLOCK);
                }
            }
        });
        // Both entries go through TimeUnit.toInt so they are the same integers the display
        // converters compare against.
        timeRow.addPossibleValue(TimeUnit.toInt(TimeUnit.FORMAT_12_HOUR_CLOCK));
        timeRow.addPossibleValue(TimeUnit.toInt(TimeUnit.FORMAT_24_HOUR_CLOCK));
        timeRow.setValue(settingsManager.getTimeUnit());
        timeRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Integer>() {
            @Override
            public void onValueChanged(Integer object) {
                // Stored through setTImeUnit and saved immediately, like the measurement unit.
                settingsManager.setTImeUnit(object);
                settingsManager.saveValues();
            }
        });
        view.verticalScrollLayout().addRow(timeRow);


        // The telemetry switch exists only when the configuration reports telemetry as available;
        // when it is absent the stored flag is left untouched.
        if (appConfig.isTelemetryAvailable()) {
            VSLSwitchRow telemetryRow = new VSLSwitchRow(tokenResolver, null, resourceManager, resourceManager.getString(AppSettingsResources.TELEMETRY_DATA_GATHERING));
            telemetryRow.setValue(settingsManager.isAllowingTelemetryGathering());
            telemetryRow.setOnValueChangedListener((value) -> {
                settingsManager.setAllowTelemetryGathering(value);
                settingsManager.saveValues();
            });
            view.verticalScrollLayout().addRow(telemetryRow);
        }

        // The screen and wifi switches are always present and write their Boolean straight into
        // the settings before saving.
        VSLSwitchRow screenRow = new VSLSwitchRow(tokenResolver, null, resourceManager, resourceManager.getString(AppSettingsResources.KEEP_SCREEN_OPEN_ON_MAP));
        screenRow.setValue(settingsManager.isKeepScreenOpened());
        screenRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Boolean>() {
            @Override
            public void onValueChanged(Boolean object) {
                settingsManager.setKeepScreenOpened(object);
                settingsManager.saveValues();
            }
        });
        view.verticalScrollLayout().addRow(screenRow);

        VSLSwitchRow updateRow = new VSLSwitchRow(tokenResolver, null, resourceManager, resourceManager.getString(AppSettingsResources.CHECK_FOR_UPDATE_ONLY_ON_WIFI));
        updateRow.setValue(settingsManager.isCheckForUpdateOnlyOnWifi());
        updateRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Boolean>() {
            @Override
            public void onValueChanged(Boolean object) {
                settingsManager.setCheckForUpdateOnlyOnWifi(object);
                settingsManager.saveValues();
            }
        });
        view.verticalScrollLayout().addRow(updateRow);

        if (appConfig.isManualSyncAvailable()) {
            // Shown only when manual sync is enabled in the configuration; each click starts a
            // syncData call.
            VSLButtonRow syncButtonRow = new VSLButtonRow(resourceManager.getString(AppSettingsResources.MANUAL_SYNC));
            syncButtonRow.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    dataSyncManager.syncData(new DataSyncManager.SyncDataDoneCallback() {
                        @Override
                        public void handleDone(boolean dataAvailable, boolean dataSynced, OndagoError error) {
                            // Outcomes are checked in order: no data available wins even when an
                            // error is also reported, then any error, then success; each case
                            // shows an alert with a title and an OK button.
                            if (!dataAvailable) {
                                alertManager.showAlertWithOKButton(AppSettingsResources.MANUAL_SYNC_NO_DATA_TO_SYNC_TITLE, null, null);
                            } else if (error != null) {
                                // The error's detail string is wrapped as a TextResource so it
                                // becomes the alert message under the failure title.
                                alertManager.showAlertWithOKButton(AppSettingsResources.MANUAL_SYNC_UNSUCCESSFUL_TITLE, new TextResource(new MultiValue<String>(error.getDetail())), null);
                            } else {
                                alertManager.showAlertWithOKButton(AppSettingsResources.MANUAL_SYNC_SUCCESSFUL_TITLE, null, null);
                            }
                        }
                    });
                }
            });
            view.verticalScrollLayout().addRow(syncButtonRow);
        }

        if (appConfig.isLocalDatabaseExportationAvailable()) {
            VSLButtonRow exportButtonRow = new VSLButtonRow(resourceManager.getString(AppSettingsResources.EXPORT_LOCAL_DATABASE));
            exportButtonRow.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    // Shares the offline data storage file from FileManager under the fixed name
                    // offlineDataStorage.db with type application/db.
                    shareInformationManager.shareFile("offlineDataStorage.db", "application/db", fileManager.getOfflineDataStorage());
                }
            });
            view.verticalScrollLayout().addRow(exportButtonRow);
        }

        // The restore and subscription rows are added only when pro in-app purchases are activated
        // and the configuration's startup-authentication flag is off; both appear or neither does.
        if (appConfig.isProFeaturesInAppPurchaseActivated() && !appConfig.isAuthenticateToEvoualaAtStartup()) {
            VSLButtonRow restoreButtonRow = new VSLButtonRow(resourceManager.getString(AppSettingsResources.RESTORE_PURCHASES));
            restoreButtonRow.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    // The loading indicator is shown before the restore request, and both
                    // callbacks hide it before their alert, so it is cleared whichever way the
                    // request ends.
                    alertManager.showLoadingIndicator();
                    iapManager.restorePurchases(new IAPManager.RestorePurchaseCallback() {
                        @Override
                        public void handleSuccess() {
                            alertManager.hideLoadingIndicator();
                            alertManager.showAlertWithOKButton(null, resourceManager.getString(AppSettingsResources.RESTORING_PURCHASES_SUCCEEDED), null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            // The failure alert shows only the fixed failure text; the error
                            // passed in is not displayed.
                            alertManager.hideLoadingIndicator();
                            alertManager.showAlertWithOKButton(null, resourceManager.getString(AppSettingsResources.RESTORING_PURCHASES_FAILED), null);
                        }
                    });
                }
            });
            view.verticalScrollLayout().addRow(restoreButtonRow);

            // Opens the subscribe-to-pro screen through the navigation manager.
            VSLButtonRow accessCodeButtonRow = new VSLButtonRow(resourceManager.getString(AppSettingsResources.MANAGE_SUBSCRIPTIONS));
            accessCodeButtonRow.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    navigationManager.navigateToSubscribeToPro();
                }
            });
            view.verticalScrollLayout().addRow(accessCodeButtonRow);
        }
    }

}
