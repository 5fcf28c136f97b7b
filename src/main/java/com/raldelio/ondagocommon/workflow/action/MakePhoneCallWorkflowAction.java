/*
 * Places a phone call to a fixed number through the inter-app manager, then completes with no
 * output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class MakePhoneCallWorkflowAction extends WorkflowAction {

    private final InterAppManager interAppManager;
    private final String phoneNumber;

    public MakePhoneCallWorkflowAction(String id, InterAppManager interAppManager, String phoneNumber) {
        super(id);
        this.interAppManager = interAppManager;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // The number is passed exactly as configured, and completion follows the call request
        // directly.
        this.interAppManager.makePhoneCall(this.phoneNumber);
        // The callback is used without a null check here.
        callback.handleCompleted(null);
    }
}
