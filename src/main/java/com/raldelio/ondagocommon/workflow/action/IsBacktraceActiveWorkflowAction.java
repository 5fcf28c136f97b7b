/*
 * Reports whether the local tracker has a session named "backtraceSession" running.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class IsBacktraceActiveWorkflowAction extends WorkflowAction {

    private final LocalGPSTracker localGPSTracker;

    public IsBacktraceActiveWorkflowAction(String id, LocalGPSTracker localGPSTracker) {
        super(id);
        this.localGPSTracker = localGPSTracker;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        if(callback != null) {
            // The answer is the string "true" or "false", not a Boolean, and only a session under
            // this exact name counts.
            callback.handleCompleted(this.localGPSTracker.isTrackerSessionRunning("backtraceSession") ? "true" : "false");
        }
    }
}
