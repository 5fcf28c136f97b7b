/*
 * Posts an UnlockDeviceOrientationEvent on the event bus and then completes with a null result.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.event.UnlockDeviceOrientationEvent;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class UnlockDeviceOrientationWorkflowAction extends WorkflowAction {

    private final EventBus eventBus;

    public UnlockDeviceOrientationWorkflowAction(String name, EventBus eventBus) {
        super(name);

        this.eventBus = eventBus;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        eventBus.post(new UnlockDeviceOrientationEvent());

        // A null callback is allowed, and the event is still posted first.
        if (callback != null) {
            callback.handleCompleted(null);
        }
    }
}
