/*
 * Reads one named field from the GPS tracker's state and returns it as the step output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class GetGPSTrackerStateWorkflowAction extends WorkflowAction {

    private final GPSTracker gpsTracker;
    private final String fieldId;

    public GetGPSTrackerStateWorkflowAction(String id, GPSTracker gpsTracker, String fieldId) {
        super(id);
        this.gpsTracker = gpsTracker;
        this.fieldId = fieldId;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // The field id is passed as is, even when null, and the returned value is forwarded
        // unchanged, including null.
        Object resultValue = this.gpsTracker.getStateField(this.fieldId);
        if(callback != null) {
            callback.handleCompleted(resultValue);
        }
    }
}
