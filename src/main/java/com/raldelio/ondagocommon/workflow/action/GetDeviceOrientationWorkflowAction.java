/*
 * Reports the device's current orientation as a lowercase string.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class GetDeviceOrientationWorkflowAction extends WorkflowAction {

    private final Environment environment;

    public GetDeviceOrientationWorkflowAction(String id, Environment environment) {
        super(id);
        this.environment = environment;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        if(callback != null) {
            // The orientation's toString is lowercased with the default locale, so a value
            // printing as PORTRAIT becomes "portrait".
            callback.handleCompleted(this.environment.deviceOrientation().toString().toLowerCase());
        }
    }
}
