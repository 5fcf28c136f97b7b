/*
 * Drives a location-sharing settings screen. internalSetup resets the view and sets up the
 * update-interval seek bar from the stored setting. It then asks the manager whether sharing is
 * already on, and loads content once it knows. Seek bar positions map to fixed intervals shown in
 * a label, and each change is saved to SettingsManager. Starting wraps the switch updates and
 * error alert in a callback handed to the subclass; stopping tells the manager and turns the
 * switch off.
 */
package com.raldelio.ondagocommon.application.sharelocation;

import com.raldelio.ondagocommon.application.resource.sharelocation.BaseShareYourLocationResources;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SeekBarControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;

public abstract class BaseShareYourLocationController {
    private final BaseShareYourLocationView view;
    private final ShareLocationManager shareLocationManager;
    private final ResourceManager resourceManager;
    private final NetworkManager networkManager;
    /**
     * Protected so subclasses can read and change the same settings that hold the interval.
     */
    protected final SettingsManager settingsManager;

    public BaseShareYourLocationController(BaseShareYourLocationView view, ShareLocationManager shareLocationManager, ResourceManager resourceManager, NetworkManager networkManager, SettingsManager settingsManager) {
        this.view = view;
        this.shareLocationManager = shareLocationManager;
        this.resourceManager = resourceManager;
        this.networkManager = networkManager;
        this.settingsManager = settingsManager;
    }

    /**
     * Reset comes first so the controls are cleared before the interval and switch are filled in;
     * the coverage label ends in black, showing the battery warning text.
     */
    protected void internalSetup() {
        view.reset();
        setupUpdateInterval(getUpdateIntervalLabelText(resourceManager));
        setupMasterSwitch(getMasterSwitchLabelText(resourceManager));
        view.verifyNetworkCoverageLabel().setTextColor("#000000");
        view.verifyNetworkCoverageLabel().setText(resourceManager.getString(BaseShareYourLocationResources.RESOURCE_SHARE_LOCATION_BATTERY_WARNING));
    }

    protected void setupUpdateInterval(String title) {
        view.updateIntervalLabel().setText(title);
        // The position is set before the listener is attached, so this initial value is not
        // written back to settings.
        view.updateIntervalSeekBar().setProgress(settingsManager.getSharePositionInterval());
        changeUpdateIntervalValue(settingsManager.getSharePositionInterval());

        view.updateIntervalSeekBar().setOnSeekBarChangeListener(new SeekBarControl.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBarControl seekBar, int progress, boolean fromUser) {
                // Every change, from the user or not, updates the label, stores the position and
                // saves the settings straight away.
                changeUpdateIntervalValue(progress);
                settingsManager.setSharePositionInterval(progress);
                settingsManager.saveValues();
            }
        });
    }

    /**
     * Maps a seek bar position to a label: 0 gives 5 seconds, 1 gives 15, 2 gives 60, 3 gives 5
     * minutes, and any other value, negatives included, gives 10 minutes. For example, 4 shows "10
     * " followed by the minutes string.
     */
    private void changeUpdateIntervalValue(final int progress) {
        if (progress == 0) {
            view.updateIntervalValueLabel().setText("5 " + resourceManager.getString(BaseShareYourLocationResources.RESOURCE_BASE_SHARE_LOCATION_SECONDS));
        } else if (progress == 1) {
            view.updateIntervalValueLabel().setText("15 " + resourceManager.getString(BaseShareYourLocationResources.RESOURCE_BASE_SHARE_LOCATION_SECONDS));
        } else if (progress == 2) {
            view.updateIntervalValueLabel().setText("60 " + resourceManager.getString(BaseShareYourLocationResources.RESOURCE_BASE_SHARE_LOCATION_SECONDS));
        } else if (progress == 3) {
            view.updateIntervalValueLabel().setText("5 " + resourceManager.getString(BaseShareYourLocationResources.RESOURCE_BASE_SHARE_LOCATION_MINUTES));
        } else {
            view.updateIntervalValueLabel().setText("10 " + resourceManager.getString(BaseShareYourLocationResources.RESOURCE_BASE_SHARE_LOCATION_MINUTES));
        }
    }

    protected void setupMasterSwitch(final String title) {
        view.shareMasterSwitchLabel().setText(title);
        // loadContent runs only inside this callback, after the switch shows the current state;
        // setupView below is called once the request is made, which may be before or after the
        // callback depending on when the manager answers.
        shareLocationManager.isSharingCurrentLocationStarted(new ShareLocationManager.IsCurrentlySharingLocationCallback() {
            @Override
            public void handleIsSharingCurrentLocation(boolean isSharingCurrentLocation) {
                view.shareMasterSwitch().setOn(isSharingCurrentLocation);
                loadContent();
            }
        });
        setupView();
    }

    protected void startSharingLocation() {
        // On success the switch follows whatever the manager reports, so a start that returns
        // false leaves it off; on failure an alert is shown and the switch is forced off.
        final ShareLocationManager.StartSharingCurrentLocationCallback startCallback = new ShareLocationManager.StartSharingCurrentLocationCallback() {
            @Override
            public void handleSuccess(boolean isStartedSuccessfully) {
                view.shareMasterSwitch().setOn(isStartedSuccessfully);
            }

            @Override
            public void handleFailure(OndagoError error) {
                view.simpleAlert().show(
                        resourceManager.getString(BaseShareYourLocationResources.RESOURCE_ERROR_UNABLE_TO_START_SHARING_LOCATION_TITLE),
                        resourceManager.getString(BaseShareYourLocationResources.RESOURCE_ERROR_UNABLE_TO_START_SHARING_LOCATION_MESSAGE)
                );
                view.shareMasterSwitch().setOn(false);
            }
        };
        // The subclass decides how to start; the switch follows the outcome only if this callback
        // is called.
        startSharingLocation(shareLocationManager, startCallback);
    }

    protected void stopSharingLocation() {
        // The switch is turned off only when it is on, so calling this while already off changes
        // no control.
        shareLocationManager.stopSharingCurrentLocation();
        if (view.shareMasterSwitch().isOn()) {
            view.shareMasterSwitch().setOn(false);
        }
    }

    protected abstract void startSharingLocation(ShareLocationManager shareLocationManager, ShareLocationManager.StartSharingCurrentLocationCallback startSharingCurrentLocationCallback);

    protected abstract void setupView();

    protected abstract void loadContent();

    protected abstract String getUpdateIntervalLabelText(ResourceManager resourceManager);

    protected abstract String getMasterSwitchLabelText(ResourceManager resourceManager);


    public interface BaseShareYourLocationView {
        public void reset();

        public LabelControl shareMasterSwitchLabel();

        public SwitchControl shareMasterSwitch();

        public LabelControl updateIntervalLabel();

        public SeekBarControl updateIntervalSeekBar();

        public LabelControl updateIntervalValueLabel();

        public LabelControl verifyNetworkCoverageLabel();

        public AlertWithOkButtonControl simpleAlert();
    }
}
