/*
 * Drives the device tracker screen through a view that supplies a row container, a loading
 * indicator and a title. setup shows the loading indicator, asks the tracker to refresh its
 * configuration and registration state, and builds the rows only once that asynchronous refresh is
 * done. Information and configuration rows are tied to the tracker through FormBinding objects,
 * which are kept in a list and unbound before each rebuild. The start/stop button picks its action
 * from the tracker's current running state. The start path may first offer device registration,
 * and every start or stop ends by refreshing the running-state row and button label created in
 * buildRows.
 */
package com.raldelio.ondagocommon.application.gpstracker;

import com.raldelio.ondagocommon.controller.form.FormBinding;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.controller.form.transformer.DateEpochToStringValueTransformer;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLLabelRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSectionRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cloud device tracker screen: the device id, registration status and expiration date, the button
 * starting or stopping the tracker, and the tracker configuration form (bound to the tracker) with
 * a button restoring its default configuration.
 */
public class GPSTrackerController {

    /**
     * The three things the controller needs from the platform screen: the row container, the
     * loading indicator and a title setter.
     */
    public interface GPSTrackerView {
        VerticalScrollLayoutControl vslContainer();

        LoadingIndicatorControl loadingIndicator();

        void setTitle(String title);
    }

    private final GPSTrackerView view;
    private final GPSTracker gpsTracker;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final GPSManager gpsManager;
    private final TokenResolver tokenResolver;
    private final VSLRowFactory vslRowFactory;
    private final NetworkManager networkManager;

    /**
     * Holds only the bindings of the current rows. unbindAll empties it at the start of each
     * buildRows, so a rebuild unbinds the old rows before binding new ones.
     */
    private final List<FormBinding<GPSTracker, ?, ?>> bindings = new ArrayList<>();
    /**
     * Null until the first buildRows; refreshRunningState returns early while either row field is
     * null.
     */
    private VSLLabelRow<String> runningStateRow;
    private VSLButtonRow startStopButtonRow;

    public GPSTrackerController(GPSTrackerView view,
                                GPSTracker gpsTracker,
                                ResourceManager resourceManager,
                                AlertManager alertManager,
                                GPSManager gpsManager,
                                TokenResolver tokenResolver,
                                VSLRowFactory vslRowFactory,
                                NetworkManager networkManager) {
        this.view = view;
        this.gpsTracker = gpsTracker;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.gpsManager = gpsManager;
        this.tokenResolver = tokenResolver;
        this.vslRowFactory = vslRowFactory;
        this.networkManager = networkManager;
    }

    /**
     * Reloads the tracker configuration and the device registration state, then shows the screen.
     */
    public void setup() {
        view.setTitle(resourceManager.getString(GPSTrackerResources.TITLE));
        // The indicator is hidden only in the refresh callback, so it stays up until the tracker
        // reports done.
        view.loadingIndicator().show(false);
        gpsTracker.refreshConfigAndRegistrationState(new GPSTracker.DoneCallback() {
            @Override
            public void handleDone() {
                view.loadingIndicator().hide(false);
                // Rows are built after the refresh so they reflect the refreshed configuration and
                // state; calling setup again rebuilds all of them.
                buildRows();
            }
        });
    }

    private void buildRows() {
        // Unbinding first prevents earlier rows' bindings from piling up in the list alongside the
        // new ones.
        unbindAll();
        List<VSLRow> rows = new ArrayList<>();

        // information
        rows.add(new VSLSectionRow(resourceManager.getString(GPSTrackerResources.INFORMATION_SECTION), null, null));
        // The not-available text is passed as the row's placeholder; the bound value comes from
        // the tracker's device-id field.
        VSLLabelRow<String> deviceIdRow = createLabelRow(GPSTrackerResources.DEVICE_ID_LABEL, GPSTrackerResources.DEVICE_STATUS_NOT_AVAILABLE);
        bind(new FormBinding<GPSTracker, String, String>(deviceIdRow, gpsTracker, GPSTracker.FORM_FIELD_DEVICE_ID));
        rows.add(deviceIdRow);
        VSLLabelRow<String> statusRow = createLabelRow(GPSTrackerResources.DEVICE_STATUS_LABEL, GPSTrackerResources.DEVICE_STATUS_NOT_AVAILABLE);
        // The status field holds a DeviceStatus, which the transformer turns into display text.
        bind(new FormBinding<GPSTracker, GPSTracker.DeviceStatus, String>(statusRow, gpsTracker, GPSTracker.FORM_FIELD_STATUS,
                new GPSTrackerDeviceStatusValueTransformer(gpsTracker, resourceManager)));
        rows.add(statusRow);
        VSLLabelRow<String> expirationRow = createLabelRow(GPSTrackerResources.DEVICE_EXPIRATION_DATE_LABEL, GPSTrackerResources.DEVICE_EXPIRATION_DATE_NOT_SPECIFIED);
        bind(new FormBinding<GPSTracker, Long, String>(expirationRow, gpsTracker, GPSTracker.FORM_FIELD_EXPIRATION_DATE, new DateEpochToStringValueTransformer(DateFormatter.getInstance()) {
            @Override
            public String toUIValue(Long expiration, String locale) {
                // A null, zero or negative epoch gives null, for example 0 gives null. Any other
                // value is formatted through resourceManager.formatDate rather than the
                // DateFormatter passed to the superclass, and the locale argument is not used.
                return expiration != null && expiration > 0 ? resourceManager.formatDate(new Date(expiration)) : null;
            }
        }));
        rows.add(expirationRow);

        // running state
        runningStateRow = createLabelRow(null, null);
        rows.add(runningStateRow);
        startStopButtonRow = new VSLButtonRow(null);
        startStopButtonRow.setClickListener(new VSLButtonRow.OnClickListener() {
            @Override
            public void handleClick() {
                // The action is chosen from the tracker's state at click time, not from the label
                // shown on the button.
                if (gpsTracker.isRunning()) {
                    stopTracker();
                } else {
                    startTracker();
                }
            }
        });
        rows.add(startStopButtonRow);
        // Called after both running-state fields are assigned, so its null guard passes here.
        refreshRunningState();

        // configuration, when the tracker configuration gives a form and allows its edition
        Form form = gpsTracker.getForm(Form.UIHook.MAIN);
        // The configuration section appears only when the tracker returns a non-null form with
        // fields and allows editing; otherwise the screen ends after the start/stop button.
        if (form != null && form.getFields() != null && gpsTracker.isSettingsEditionAllowed()) {
            rows.add(new VSLSectionRow(resourceManager.getString(GPSTrackerResources.CONFIGURATION_SECTION), null, null));
            for (FormField field : form.getFields()) {
                VSLRow row = vslRowFactory.createRowFromFormField(field, null);
                // A field for which the factory makes no row is skipped entirely, with no binding.
                if (row != null) {
                    row.setId(field.getId());
                    rows.add(row);
                    // The binding starts from the tracker's current value for the field id. When
                    // no binding is made, the row is still shown but not bound.
                    FormBinding<GPSTracker, ?, ?> binding = vslRowFactory.createBindingFromVSLRow(row, field.getId(), gpsTracker, gpsTracker.get(field.getId()), false);
                    if (binding != null) {
                        bind(binding);
                    }
                }
            }
            VSLButtonRow restoreButtonRow = new VSLButtonRow(resourceManager.getString(GPSTrackerResources.RESTORE_TO_DEFAULT_CONFIG_BUTTON));
            restoreButtonRow.setClickListener(new VSLButtonRow.OnClickListener() {
                @Override
                public void handleClick() {
                    gpsTracker.restoreDefaultConfiguration();
                    // The rows are not rebuilt here; only the confirmation alert is shown after
                    // the restore call.
                    alertManager.showAlertWithOKButton(GPSTrackerResources.CONFIGURATION_RESTORED_TITLE, GPSTrackerResources.CONFIGURATION_RESTORED_MESSAGE, null);
                }
            });
            rows.add(restoreButtonRow);
        }

        // All rows are handed to the container in one call, replacing its previous rows.
        view.vslContainer().setRows(rows);
    }

    private VSLLabelRow<String> createLabelRow(TextResource label, TextResource placeHolder) {
        // A null label or placeholder is passed through as null instead of being resolved.
        return new VSLLabelRow<>(tokenResolver, null, resourceManager, label != null ? resourceManager.getString(label) : null,
                placeHolder != null ? resourceManager.getString(placeHolder) : null, false, null);
    }

    private void refreshRunningState() {
        if (runningStateRow == null || startStopButtonRow == null) {
            return;
        }
        boolean running = gpsTracker.isRunning();
        // The row text and the button label are both derived from one isRunning read, so they
        // always describe the same state.
        runningStateRow.setValue(resourceManager.getString(running ? GPSTrackerResources.GPS_TRACKER_IS_CURRENTLY_RUNNING : GPSTrackerResources.GPS_TRACKER_IS_CURRENTLY_STOPPED));
        startStopButtonRow.setLabel(resourceManager.getString(running ? GPSTrackerResources.STOP_BUTTON_LABEL : GPSTrackerResources.START_BUTTON_LABEL));
    }

    /**
     * An unregistered device is first offered to be registered; the tracker then starts whatever the
     * answer, saving its points locally until the device is active.
     */
    private void startTracker() {
        // Only a not-registered device gets the registration question; every other status starts
        // the tracker right away.
        if (gpsTracker.isDeviceStatusNotRegistered()) {
            alertManager.showAlertWithYesNoButton(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_TITLE, GPSTrackerResources.ASK_TO_REGISTER_DEVICE_MESSAGE, new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    registerDevice();
                }

                @Override
                public void onNo() {
                    doStartTracker();
                }
            });
        } else {
            doStartTracker();
        }
    }

    private void registerDevice() {
        view.loadingIndicator().show(false);
        // Success and error both hide the indicator, show an alert and then start the tracker, so
        // the start happens whatever the registration outcome.
        gpsTracker.registerDevice()
                .then(result -> {
                    view.loadingIndicator().hide(false);
                    alertManager.showAlertWithOKButton(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_TITLE, GPSTrackerResources.ASK_TO_REGISTER_DEVICE_SUBMITTED_MESSAGE, null);
                    doStartTracker();
                })
                .error(error -> {
                    view.loadingIndicator().hide(false);
                    alertManager.showAlertWithOKButton(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_TITLE, GPSTrackerResources.ERROR_OCCURED_WHILE_REGISTERING_DEVICE, null);
                    doStartTracker();
                });
    }

    private void doStartTracker() {
        // Starts with high accuracy. The UI is refreshed for any result, but status warnings
        // appear only when the callback reports the tracker as running.
        gpsTracker.start(GPSManager.GPSAccuracy.HIGH).then(running -> {
            refreshRunningState();
            if (Boolean.TRUE.equals(running)) {
                showDeviceStatusWarningIfRequired();
            }
        });
    }

    private void stopTracker() {
        // The row and button are refreshed whatever the stop result.
        gpsTracker.stop().then(result -> refreshRunningState());
    }

    /**
     * Tells the user why the points are only saved locally when the device is not active.
     */
    private void showDeviceStatusWarningIfRequired() {
        // Checks run in this order and show at most one alert: expired, then not registered, then
        // unknown, then not active. An active, unexpired device shows nothing.
        if (gpsTracker.isDeviceExpired()) {
            alertManager.showAlertWithOKButton(GPSTrackerResources.DEVICE_EXPIRED_TITLE, GPSTrackerResources.DEVICE_EXPIRED_MESSAGE, null);
        } else if (gpsTracker.isDeviceStatusNotRegistered()) {
            alertManager.showAlertWithOKButton(GPSTrackerResources.DEVICE_NOT_REGISTERED_TITLE, GPSTrackerResources.DEVICE_NOT_REGISTERED_MESSAGE, null);
        } else if (gpsTracker.isDeviceStatusUnknown()) {
            alertManager.showAlertWithOKButton(GPSTrackerResources.DEVICE_UNKNOWN_STATUS_TITLE, GPSTrackerResources.DEVICE_UNKNOWN_STATUS_MESSAGE, null);
        } else if (!gpsTracker.isDeviceStatusActive()) {
            alertManager.showAlertWithOKButton(GPSTrackerResources.DEVICE_INACTIVE_TITLE, GPSTrackerResources.DEVICE_INACTIVE_MESSAGE, null);
        }
    }

    private void bind(FormBinding<GPSTracker, ?, ?> binding) {
        // Bound before it is recorded, so unbindAll only ever unbinds bindings that were actually
        // bound.
        binding.bind();
        bindings.add(binding);
    }

    private void unbindAll() {
        for (FormBinding<GPSTracker, ?, ?> binding : bindings) {
            binding.unbind();
        }
        bindings.clear();
    }
}
