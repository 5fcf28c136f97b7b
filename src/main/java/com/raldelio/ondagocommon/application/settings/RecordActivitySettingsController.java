/*
 * Builds the record-activity settings screen and saves each change as soon as the user makes it.
 * setup sets the title, shows the loading indicator and loads the authenticated user's equipment.
 * On success it rebuilds the view's scroll layout with a GPS accuracy slider, and, when equipment
 * management is enabled, an equipment selector and a manage-equipment button. On failure it shows
 * an error alert. Every row listener writes to the settings manager and calls saveValues right
 * away, so there is no separate save step, and returning from the equipment list runs setup again.
 */
package com.raldelio.ondagocommon.application.settings;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.activity.Equipment;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.EquipmentService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLButtonRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSingleSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSliderRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.List;

public class RecordActivitySettingsController {

    private final RecordActivitySettingsView view;
    private final SettingsManager settingsManager;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    private final AuthenticationManager authenticationManager;
    private final EquipmentService equipmentService;
    private final TokenResolver tokenResolver;
    private final ApplicationConfiguration applicationConfig;

    public RecordActivitySettingsController(RecordActivitySettingsView view, SettingsManager settingsManager, NavigationManager navigationManager, ResourceManager resourceManager, AuthenticationManager authenticationManager, EquipmentService equipmentService, TokenResolver tokenResolver, ApplicationConfiguration applicationConfig) {
        this.view = view;
        this.settingsManager = settingsManager;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.authenticationManager = authenticationManager;
        this.equipmentService = equipmentService;
        this.tokenResolver = tokenResolver;
        this.applicationConfig = applicationConfig;
    }

    /**
     * May run more than once, because the navigate-back callback calls it again; each run repeats
     * the network load and rebuilds the rows from scratch.
     */
    public void setup() {
        view.setMainTitle(resourceManager.getString(RecordActivitySettingsResources.TITLE));
        view.loadingIndicator().show(true);
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        equipmentService.loadEquipments(authenticatedUser, new BaseOndagoAPIService.ReadCallback<List<Equipment>>() {
            @Override
            public void handleSuccess(final List<Equipment> equipments) {
                view.loadingIndicator().hide(true);

                // Clearing first matters because setup runs again after the equipment list closes;
                // without it a second success would append a duplicate slider, selector and
                // button.
                view.vsl().removeAllRows();

                final VSLSliderRow gpsAccuracyRow = new VSLSliderRow(tokenResolver, null, resourceManager, resourceManager.getString(RecordActivitySettingsResources.GPS_ACCURACY));
                // The slider starts at the stored accuracy's integer value, with a range of 0 to
                // HIGH's value and a step of 1, so each whole position maps back to one
                // GPSAccuracy through valueOf(int).
                gpsAccuracyRow.setValue(settingsManager.getRecordActivityGPSAccuracy().getValue());
                gpsAccuracyRow.setMinimumValue(0);
                gpsAccuracyRow.setMaximumValue(GPSManager.GPSAccuracy.HIGH.getValue());
                // The hint is derived from the slider's current value, not read from the setting
                // again, so the text always matches the position shown.
                gpsAccuracyRow.setHint(getGPSAccuracyHint(GPSManager.GPSAccuracy.valueOf(gpsAccuracyRow.getValue().intValue())));
                gpsAccuracyRow.setStepSize(1);
                view.vsl().addRow(gpsAccuracyRow);
                gpsAccuracyRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<Integer>() {
                    @Override
                    public void onValueChanged(Integer integer) {
                        // Each slider move converts the integer back to an accuracy, refreshes the
                        // hint, then stores and saves the setting immediately.
                        GPSManager.GPSAccuracy accuracy = GPSManager.GPSAccuracy.valueOf(integer.intValue());
                        gpsAccuracyRow.setHint(getGPSAccuracyHint(accuracy));
                        settingsManager.setRecordActivityGPSAccuracy(accuracy);
                        settingsManager.saveValues();
                    }
                });

                // The possible values are Equipment objects, but the row's value is an equipment
                // id string; the three converters below translate between the two.
                final VSLSingleSelectorRow equipmentSelectorRow = new VSLSingleSelectorRow(tokenResolver, null, resourceManager, resourceManager.getString(RecordActivitySettingsResources.EQUIPMENT_LABEL));
                for (Equipment equipment: equipments) {
                    equipmentSelectorRow.addPossibleValue(equipment);
                }
                // Preselects the stored default equipment id; if no loaded equipment has that id,
                // the display converter below finds no match and returns null.
                equipmentSelectorRow.setValue(settingsManager.getDefaultEquipmentId());
                equipmentSelectorRow.setValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<String, String>() {
                    @Override
                    public String toValue(String fromValue) {
                        // Linear search over the list captured from this load; the shown text is
                        // the equipment's name resource, localized by the resource manager.
                        for (Equipment equipment : equipments) {
                            if (ObjectUtils.areValuesEqual(fromValue, equipment.getId())) {
                                return resourceManager.getString(equipment.getName());
                            }
                        }
                        // No equipment matches the given id
                        return null;
                    }
                });
                equipmentSelectorRow.setPossibleValueToDisplayValueConverter(new VSLSelectorRow.ValueConverter<Equipment, String>() {
                    @Override
                    public String toValue(Equipment fromValue) {
                        return resourceManager.getString(fromValue.getName());
                    }
                });
                // Picking an option turns it into its id, which the change listener then stores as
                // the default equipment id.
                equipmentSelectorRow.setPossibleValueToValueConverter(new VSLSelectorRow.ValueConverter<Equipment, String>() {
                    @Override
                    public String toValue(Equipment fromValue) {
                        return fromValue.getId();
                    }
                });
                equipmentSelectorRow.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(String s) {
                        // The chosen id is saved at once, the same way as the GPS setting.
                        settingsManager.setDefaultEquipmentId(s);
                        settingsManager.saveValues();
                    }
                });
                equipmentSelectorRow.setRowDividerVisible(false);
                // The selector is always built and configured, but it is only placed in the layout
                // when equipment management is enabled; its listener can fire only once the row is
                // shown.
                if (applicationConfig.isEquipmentManagementAvailable()) {
                    view.vsl().addRow(equipmentSelectorRow);
                }

                VSLButtonRow manageEquipmentButton = new VSLButtonRow(resourceManager.getString(RecordActivitySettingsResources.MANAGE_EQUIPMENT_BUTTON));
                manageEquipmentButton.setClickListener(new VSLButtonRow.OnClickListener() {
                    @Override
                    public void handleClick() {
                        // The callback runs when the user comes back from the equipment list, so
                        // the selector is rebuilt from a fresh load rather than from the list
                        // captured here.
                        navigationManager.navigateToEquipmentList(new NavigationManager.NavigationManagerCallback<Void>() {
                            @Override
                            public void handleNavigateBack(Void aVoid) {
                                setup(); // Reload the screen to show any updates
                            }
                        });
                    }
                });

                // The same flag controls the selector row and this button, so both appear or
                // neither does.
                if (applicationConfig.isEquipmentManagementAvailable()) {
                    view.vsl().addRow(manageEquipmentButton);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Only the indicator and alert change here; the existing rows stay in place,
                // because removeAllRows is reached only on success.
                view.loadingIndicator().hide(true);
                view.errorAlert().show(resourceManager.getString(RecordActivitySettingsResources.UNEXPECTED_ERROR_OCCURRED_TITLE), resourceManager.getString(RecordActivitySettingsResources.UNEXPECTED_ERROR_OCCURRED_MESSAGE));
            }
        });

    }

    /**
     * Maps each accuracy level to its localized hint text; the default branch returns an empty
     * string, so an unmatched level shows a blank hint instead of failing.
     */
    private String getGPSAccuracyHint(GPSManager.GPSAccuracy accuracy) {
        switch(accuracy) {
            case ONLY_SIGNIFICANT_CHANGES:
                return resourceManager.getString(RecordActivitySettingsResources.GPS_ACCURACY_VERY_LOW);
            case LOW:
                return resourceManager.getString(RecordActivitySettingsResources.GPS_ACCURACY_LOW);
            case MEDIUM:
                return resourceManager.getString(RecordActivitySettingsResources.GPS_ACCURACY_MEDIUM);
            case HIGH:
                return resourceManager.getString(RecordActivitySettingsResources.GPS_ACCURACY_HIGH);
            default:
                return "";
        }
    }

    /**
     * The screen the controller drives. It holds the title, the scroll layout for the rows, the
     * loading indicator toggled around the request and the alert used on failure.
     */
    public interface RecordActivitySettingsView {

        void setMainTitle(String title);

        VerticalScrollLayoutControl vsl();

        LoadingIndicatorControl loadingIndicator();

        AlertWithOkButtonControl errorAlert();
    }

}
