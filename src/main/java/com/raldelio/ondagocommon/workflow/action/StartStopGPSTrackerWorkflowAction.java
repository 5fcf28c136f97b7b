/*
 * Starts or stops the GPS tracker as a workflow step and completes with "true" or "false" for
 * whether the tracker is running afterwards. When the tracker is stopped and the device is not
 * registered, the configured RegisterDeviceMode picks the path: register automatically, ask the
 * user first, open the tracker screen, or register and then start whatever the outcome. A
 * completed registration re-enters execute until the device reports registered or the retry limit
 * is reached. Paths end in terminateAction, which clears the instance's retry counter and reports
 * the state; the only exception is a failure forwarded from the wrapped callback.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.application.gpstracker.GPSTrackerResources;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class StartStopGPSTrackerWorkflowAction extends WorkflowAction {

    /**
     * Limits registration attempts: with 5, the device is registered at most five times in a row
     * before the error alert is shown.
     */
    public static final int MAX_RETRIES = 5;

    public enum RegisterDeviceMode {

        AUTO_REGISTER,
        ASK_TO_REGISTER,
        NAVIGATE_TO_TRACKER_UI,
        ALLOW_START_IF_NOT_REGISTERED;

        public static RegisterDeviceMode fromString(String value) {
            return EnumUtils.getEnumFromString(RegisterDeviceMode.class, value);
        }
    }

    /**
     * Kept on the instance rather than per execute call, and reset when the action completes.
     */
    private int retryCount;

    private final GPSTracker gpsTracker;
    private final NavigationManager navigationManager;
    private final AlertManager alertManager;

    /**
     * Flags used by toggleTrackerState: forceStart can only start, forceStop can only stop, and
     * when both are false the action toggles.
     */
    private final boolean forceStart;
    private final boolean forceStop;
    private final RegisterDeviceMode registerDeviceMode;

    public StartStopGPSTrackerWorkflowAction(String name, GPSTracker gpsTracker, boolean forceStart, boolean forceStop, RegisterDeviceMode registerDeviceMode,
            NavigationManager navigationManager, AlertManager alertManager) {
        super(name);

        this.gpsTracker = gpsTracker;
        this.navigationManager = navigationManager;
        this.alertManager = alertManager;
        this.forceStart = forceStart;
        this.forceStop = forceStop;
        // A null mode falls back to AUTO_REGISTER, so the switch in execute always gets a value.
        this.registerDeviceMode = registerDeviceMode == null ? RegisterDeviceMode.AUTO_REGISTER : registerDeviceMode;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // Registration is checked only when the tracker is stopped; a running tracker goes
        // straight to toggling, which with both flags false stops it.
        if (!gpsTracker.isRunning() && gpsTracker.isDeviceStatusNotRegistered()) {
            switch (registerDeviceMode) {
            case AUTO_REGISTER:
                registerDeviceThenStartTracker(context, previousWorkflowActionResult, callback);
                break;
            case ASK_TO_REGISTER:
                askToRegisterDeviceThenStartTracker(context, previousWorkflowActionResult, callback);
                break;
            // This mode also registers first, but registerDeviceThenStartTracker then starts the
            // tracker whether registration completed or failed.
            case ALLOW_START_IF_NOT_REGISTERED:
                registerDeviceThenStartTracker(context, previousWorkflowActionResult, callback);
                break;
            // NAVIGATE_TO_TRACKER_UI and any other value open the tracker screen and complete
            // without starting the tracker.
            case NAVIGATE_TO_TRACKER_UI:
            default:
                navigateToTrackerUI(callback);
            }
        } else {
            toggleTrackerState(callback);
        }
    }

    private void registerDeviceThenStartTracker(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // The then branch handles a completed registration call and the error branch a failed one.
        gpsTracker.registerDevice().then(v -> {

            if (RegisterDeviceMode.ALLOW_START_IF_NOT_REGISTERED.equals(registerDeviceMode)) {
                allowStartTrackerEvenIfNotRegistered(callback);
            } else {
                // The counter lives on the instance, so it carries over when execute is
                // re-entered; that re-entry starts the tracker if the device now reports
                // registered, or registers again if it does not.
                retryCount++;

                // With MAX_RETRIES at 5, counts 1 to 4 re-enter execute, and the fifth
                // registration in a row shows the error alert instead.
                if (retryCount < MAX_RETRIES) {
                    execute(context, previousWorkflowActionResult, callback);
                } else {
                    alertManager.showAlertWithOKButton(GPSTrackerResources.GPS_TRACKER_CANNOT_BE_STARTED_TITLE, GPSTrackerResources.ERROR_OCCURED_WHILE_REGISTERING_DEVICE,
                            new AlertWithOkButtonControl.OnCloseListener() {
                                @Override
                                public void handleClose() {
                                    // Completion waits until the user dismisses the alert, then
                                    // reports the tracker's running state through terminateAction.
                                    terminateAction(callback);
                                }
                            });
                }
            }
        }).error(e -> {
            // A failed registration is not retried; only ALLOW_START_IF_NOT_REGISTERED still goes
            // on to start the tracker.
            if (RegisterDeviceMode.ALLOW_START_IF_NOT_REGISTERED.equals(registerDeviceMode)) {
                allowStartTrackerEvenIfNotRegistered(callback);
            } else {
                alertManager.showAlertWithOKButton(GPSTrackerResources.GPS_TRACKER_CANNOT_BE_STARTED_TITLE, GPSTrackerResources.ERROR_OCCURED_WHILE_REGISTERING_DEVICE,
                        new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                terminateAction(callback);
                            }
                        });
            }
        });
    }

    private void askToRegisterDeviceThenStartTracker(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // Nothing is registered until the user answers; yes runs the same registration path as
        // AUTO_REGISTER, retries included.
        alertManager.showAlertWithYesNoButton(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_TITLE, GPSTrackerResources.ASK_TO_REGISTER_DEVICE_MESSAGE, new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                registerDeviceThenStartTracker(context, previousWorkflowActionResult, callback);
            }

            @Override
            public void onNo() {
                // Declining shows an explanatory alert and then ends the action without touching
                // the tracker.
                alertManager.showAlertWithOKButton(GPSTrackerResources.GPS_TRACKER_CANNOT_BE_STARTED_TITLE, GPSTrackerResources.ERROR_DEVICE_MUST_BE_REGISTERED,
                        new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                terminateAction(callback);
                            }
                        });
            }
        });
    }

    private void allowStartTrackerEvenIfNotRegistered(WorkflowActionCallback callback) {
        // Wraps the caller's callback so that, after the toggle, a device that is still
        // unregistered gets a warning alert before the step completes.
        toggleTrackerState(new WorkflowActionCallback() {

            @Override
            public void handleCompleted(Object result) {
                // This is checked after the toggle, so the alert reflects the registration state
                // at that moment, for example when registration failed but the tracker started
                // anyway.
                if (gpsTracker.isDeviceStatusNotRegistered()) {
                    alertManager.showAlertWithOKButton(GPSTrackerResources.DEVICE_NOT_REGISTERED_TITLE, GPSTrackerResources.DEVICE_NOT_REGISTERED_MESSAGE,
                            new AlertWithOkButtonControl.OnCloseListener() {
                                @Override
                                public void handleClose() {
                                    terminateAction(callback);
                                }
                            });
                } else {
                    terminateAction(callback);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Failures are passed through unchanged, with a guard because the outer callback
                // may be null.
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Opens the tracker screen and completes at once, without waiting for the user to leave it.
     */
    private void navigateToTrackerUI(WorkflowActionCallback callback) {
        navigationManager.navigateToGPSTracker();
        terminateAction(callback);
    }

    /**
     * The decision uses the current running state and the force flags: a stopped tracker with
     * forceStart is started, a running one with forceStop is stopped, and with neither flag set
     * the state is toggled. Any other combination, such as forceStart on a running tracker,
     * changes nothing.
     */
    private void toggleTrackerState(WorkflowActionCallback callback) {
        boolean isTrackerRunning = gpsTracker.isRunning();

        if (!isTrackerRunning && forceStart) {
            // Starting uses high GPS accuracy, and both success and error complete the step, so a
            // failed start is not reported as a failure; the result is whatever isRunning returns
            // afterwards.
            gpsTracker.start(GPSManager.GPSAccuracy.HIGH).then(b -> terminateAction(callback)).error(e -> terminateAction(callback));
        } else if (isTrackerRunning && forceStop) {
            gpsTracker.stop().then(b -> terminateAction(callback)).error(e -> terminateAction(callback));
        } else if (!forceStart && !forceStop) {
            if (!isTrackerRunning) {
                gpsTracker.start(GPSManager.GPSAccuracy.HIGH).then(b -> terminateAction(callback)).error(e -> terminateAction(callback));
            } else {
                gpsTracker.stop().then(b -> terminateAction(callback)).error(e -> terminateAction(callback));
            }
        } else {
            terminateAction(callback);
        }
    }

    private void terminateAction(WorkflowActionCallback callback) {
        // Resetting here gives the next run of this instance the full number of registration
        // attempts.
        retryCount = 0;
        if (callback != null) {
            // The result is read from the tracker at completion time, not taken from the requested
            // change.
            callback.handleCompleted(gpsTracker.isRunning() ? "true" : "false");
        }
    }
}
