/*
 * Stores a toggle's on/off state in a named state field on the GPS tracker, flips it on each run
 * while enabled, and completes with the value just stored.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.workflow.WorkflowAction;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Map;

public class ToggleGPSTrackerStateWorkflowAction extends ToggleWorkflowAction {

    private final GPSTracker gpsTracker;
    private final String fieldId;

    public ToggleGPSTrackerStateWorkflowAction(String name, GPSTracker gpsTracker, String fieldId, Object onValue, Object offValue, boolean isOn, boolean enabled) {
        super(name, onValue, offValue, isOn, enabled);

        this.gpsTracker = gpsTracker;
        this.fieldId = fieldId;

        // The constructor syncs with the tracker: if the field is missing and isOn is true, it
        // seeds the field with onValue. Otherwise isOn becomes whether the stored value equals
        // onValue, as ObjectUtils compares them.
        Object stateField = gpsTracker.getStateField(fieldId);
        if (stateField == null && isOn) {
            gpsTracker.setStateField(fieldId, onValue);
        } else {
            this.isOn = ObjectUtils.areValuesEqual(stateField, onValue);
        }
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // A disabled toggle leaves the state unchanged and does not call the callback.
        if (enabled) {
            this.isOn = !this.isOn;
            if (isOn) {
                gpsTracker.setStateField(fieldId, onValue);
                // The on or off value itself is the result handed to the next action.
                callback.handleCompleted(onValue);
            } else {
                gpsTracker.setStateField(fieldId, offValue);
                callback.handleCompleted(offValue);
            }
        }
    }
}
