/*
 * Toggles the local tracker's session named "backtraceSession" on or off and reports whether it
 * ends up running, as the string "true" or "false".
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.gps.tracker.LocalGPSTracker;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class StartStopBacktraceWorkflowAction extends WorkflowAction {

    private final LocalGPSTracker localGPSTracker;
    private final int backtraceLength;

    public StartStopBacktraceWorkflowAction(String name, LocalGPSTracker localGPSTracker, int backtraceLength) {
        super(name);

        this.localGPSTracker = localGPSTracker;
        this.backtraceLength = backtraceLength;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult,
            WorkflowActionCallback callback) {
        // Zero counts as unset, so the configured length is applied only then and a length already
        // set elsewhere is kept.
        if (localGPSTracker.getBackTraceDotLength() == 0) {
            localGPSTracker.setBackTraceDotLength(backtraceLength);
        }

        // Each run flips the session, so running the action twice returns it to its earlier state.
        if (localGPSTracker.isTrackerSessionRunning("backtraceSession")) {
            localGPSTracker.stopTrackerSession("backtraceSession");
        } else {
            localGPSTracker.startTrackerSession("backtraceSession");
        }

        // A null callback is allowed, and the toggle still happens.
        if (callback != null) {
            callback.handleCompleted(localGPSTracker.isTrackerSessionRunning("backtraceSession") ? "true" : "false");
        }
    }
}
