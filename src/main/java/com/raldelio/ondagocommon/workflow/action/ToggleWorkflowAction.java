/*
 * Base for two-state actions. It holds the values written for on and off, an enabled flag, and a
 * mutable isOn that subclasses flip and may overwrite from stored state.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.workflow.WorkflowAction;

public abstract class ToggleWorkflowAction extends WorkflowAction {

    protected final Object onValue;
    protected final Object offValue;
    /**
     * Not final, because subclasses change it on each run and when syncing with stored state.
     */
    protected  boolean isOn;
    protected final boolean enabled;

    public ToggleWorkflowAction(String name, Object onValue, Object offValue, boolean isOn, boolean enabled) {
        super(name);
        this.onValue = onValue;
        this.offValue = offValue;
        this.isOn = isOn;
        this.enabled = enabled;
    }

    public boolean isOn() {
        return isOn;
    }
}
