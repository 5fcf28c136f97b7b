/*
 * Registers an access code with the access code manager as one workflow step. A positive start
 * time or duration registers it as a temporary code, and otherwise it is registered as a permanent
 * one. Completion is then reported with no output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class AddAccessCodeWorkflowAction extends WorkflowAction {

    private final AccessCodeManager accessCodeManager;
    private final String accessCode;
    private final long startTime;
    private final long activeDurationInSeconds;
    private final boolean privateCode;

    public AddAccessCodeWorkflowAction(String id, AccessCodeManager accessCodeManager, String accessCode, long startTime,
                                       long activeDurationInSeconds, boolean privateCode) {
        super(id);
        this.accessCodeManager = accessCodeManager;
        this.accessCode = accessCode;
        this.startTime = startTime;
        this.activeDurationInSeconds = activeDurationInSeconds;
        this.privateCode = privateCode;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // A null code skips registration entirely, but the step still completes below.
        if(this.accessCode != null) {
            // Either value above zero selects the temporary path. For example, start 0 with
            // duration 3600 still gives a temporary code starting now.
            if(this.startTime > 0 || activeDurationInSeconds > 0) {
                // Without an explicit start, the current epoch time is truncated to seconds, so
                // 1,700,000,000,999 ms becomes 1,700,000,000.
                long currentSeconds = (startTime > 0) ? startTime : System.currentTimeMillis() / 1000; // convert to seconds
                this.accessCodeManager.addTemporaryAccessCode(this.accessCode, currentSeconds, this.activeDurationInSeconds, this.privateCode);
            } else {
                this.accessCodeManager.addAccessCode(this.accessCode, this.privateCode);
            }
        }
        // The callback is used without a null check, unlike in several sibling actions.
        callback.handleCompleted(null);
    }
}
