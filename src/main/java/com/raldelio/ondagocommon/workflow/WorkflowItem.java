/*
 * Describes one step of a workflow: the id of the action to run, an optional anchor that goto
 * results jump to, and optional nested item lists chosen by the string form of the action's
 * result. Workflow reads these values as it runs; equals and hashCode cover all three fields,
 * comparing nested lists element by element.
 */
package com.raldelio.ondagocommon.workflow;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@Deprecated
public class WorkflowItem {
    private String actionId;

    /**
     * Keys are compared with the action result's toString; the matched list runs before the items
     * that follow this one.
     */
    private Map<String, List<WorkflowItem>> switchItems;

    /**
     * Only anchors on top-level flow items are found by a goto jump.
     */
    private String anchor;

    public WorkflowItem() {
    }

    public WorkflowItem(String actionId) {
        this.actionId = actionId;
    }

    public WorkflowItem(String actionId, Map<String, List<WorkflowItem>> switchItems) {
        this(actionId);
        this.switchItems = switchItems;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Map<String, List<WorkflowItem>> getSwitchItems() {
        return switchItems;
    }

    public void setSwitchItems(Map<String, List<WorkflowItem>> switchItems) {
        this.switchItems = switchItems;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkflowItem that = (WorkflowItem) o;
        return Objects.equals(actionId, that.actionId) &&
                Objects.equals(switchItems, that.switchItems) &&
                Objects.equals(anchor, that.anchor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionId, switchItems, anchor);
    }
}
