/*
 * Hands a fixed phone number and message to the inter-app manager for sending as an SMS, then
 * completes with a null result.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.interapp.InterAppManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class SendSMSWorkflowAction extends WorkflowAction {

    private final InterAppManager interAppManager;
    private final String phoneNumber;
    private final String message;

    public SendSMSWorkflowAction(String name, InterAppManager interAppManager, String phoneNumber, String message) {
        super(name);
        this.interAppManager = interAppManager;
        this.phoneNumber = phoneNumber;
        this.message = message;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {
        this.interAppManager.sendSMS(this.phoneNumber, this.message);
        // Completion follows as soon as sendSMS returns. Nothing about how the send turned out
        // reaches the workflow, and no failure is ever reported.
        callback.handleCompleted(null);
    }
}
