/*
 * Reports whether the GPS tracker is running, as a string step output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class IsGPSTrackerRunningWorkflowAction extends WorkflowAction {

    private final GPSTracker gpsTracker;

    public IsGPSTrackerRunningWorkflowAction(String id, GPSTracker gpsTracker) {
        super(id);
        this.gpsTracker = gpsTracker;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        if(callback != null) {
            // The answer is the string "true" or "false" rather than a Boolean, which suits steps
            // that compare text.
            callback.handleCompleted(this.gpsTracker.isRunning() ? "true" : "false");
        }
    }
}
