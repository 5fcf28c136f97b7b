/*
 * Posts one preconfigured event on the event bus, then completes at once with a null result. A
 * null event is skipped, but the action still completes.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.event.EventBusEvent;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class PostEventOnEventBusWorkflowAction extends WorkflowAction {

    private final EventBus eventBus;
    private final EventBusEvent event;

    public PostEventOnEventBusWorkflowAction(String name, EventBus eventBus, EventBusEvent event) {
        super(name);
        this.eventBus = eventBus;
        this.event = event;
    }

    /**
     * Returns the event given at construction, which may be null.
     */
    public EventBusEvent getEvent() {
        return event;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {

        // The null check lets an action built without an event act as a plain pass-through step.
        if (event != null) {
            eventBus.post(event);
        }

        // DO NOT OVERRIDE EVENT HERE!!!
        callback.handleCompleted(null);
    }
}
