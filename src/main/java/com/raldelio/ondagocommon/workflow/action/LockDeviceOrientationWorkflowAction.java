/*
 * Asks for the device orientation to be locked by posting an event on the event bus, then
 * completes with no output.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.event.LockDeviceOrientationEvent;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class LockDeviceOrientationWorkflowAction extends WorkflowAction {

    private final EventBus eventBus;
    /**
     * Orientation carried in the posted event, exposed through getDeviceOrientation.
     */
    private final Environment.DeviceOrientation specificOrientation;

    public LockDeviceOrientationWorkflowAction(String id, EventBus eventBus, Environment.DeviceOrientation specificOrientation) {
        super(id);
        this.eventBus = eventBus;
        this.specificOrientation = specificOrientation;
    }

    public Environment.DeviceOrientation getDeviceOrientation() {
        return specificOrientation;
    }

    @Override
    public void execute(Map<String, Object> inputMap, Object previousStepOutput, WorkflowActionCallback callback) {
        // The event is posted before completion, so listeners are notified before the workflow
        // moves on. Completion does not wait for the lock to take effect.
        this.eventBus.post(new LockDeviceOrientationEvent(this.specificOrientation));
        if(callback != null) {
            callback.handleCompleted(null);
        }
    }
}
