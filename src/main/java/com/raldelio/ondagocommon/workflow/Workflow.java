/*
 * Runs a list of actions as a workflow, where each step is a WorkflowItem that names an action by
 * id and may branch into nested items or jump to an anchor. initialize and execute both enter
 * executeFlow, which hands control to executeNextAction; that method pops the next item from a
 * stack of ExecutionUnit objects and runs its action. From the action's callback it pushes the
 * units still to run and calls itself again, so steps chain through callbacks rather than a loop.
 * The stack, the pending error, the retry counter and the stopped flag are instance state shared
 * by every run on the same object. Each result is stored in the context map under the action's id
 * and passed as lastResult to the next action.
 */
package com.raldelio.ondagocommon.workflow;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

@Deprecated
public class Workflow {

    private String iconUrl;
    private String id;

    private int formatVersion;

    // id of the action from which the current Workflow is mapped
    private String mappedToActionId;

    /**
     * Kept in the given order; buildDefaultExecutionFlow follows this order when no flow is
     * supplied, and equals and hashCode compare it.
     */
    private final List<WorkflowAction> actions;

    private final boolean restartOnFailure;

    /**
     * Counts restarts made after action failures; capped by MAX_RESTART_RETRIES and set back to
     * zero once a failure is reported to the caller.
     */
    private int restartRetries;

    /**
     * Read at the start of each step, so a stop takes effect only after the running action calls
     * back.
     */
    private boolean stopped;

    private final List<WorkflowItem> initializationFlow;

    private final List<WorkflowItem> executionFlow;

    /**
     * Built once in the constructor; each step looks up its WorkflowItem action id here.
     */
    private final Map<String, WorkflowAction> actionsById;

    /**
     * Contains the current execution stack, used for execution and error handling
     */
    private Stack<ExecutionUnit> executionStack;

    /**
     * Contains the encountered execution error if any
     */
    private OndagoError executionError;

    public final static int MAX_RESTART_RETRIES = 50;


    /**
     * Action results of these types change which items run next instead of being plain values.
     */
    public interface WorkflowCommand {}

    /**
     * An action returning this result clears the execution stack, so no further items of the
     * current stack run.
     */
    public static class StopWorkflowCommand implements WorkflowCommand {

    }

    /**
     * An action returning this result restarts execution at the first top-level item whose anchor
     * equals the given one.
     */
    public static class GotoWorkflowCommand implements WorkflowCommand {
        private final String anchor;

        public GotoWorkflowCommand(String anchor) {
            this.anchor = anchor;
        }

        public String getAnchor() {
            return anchor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GotoWorkflowCommand that = (GotoWorkflowCommand) o;
            return Objects.equals(anchor, that.anchor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(anchor);
        }
    }

    public Workflow(List<WorkflowAction> actions, List<WorkflowItem> initializationFlow, List<WorkflowItem> executionFlow, boolean restartOnFailure) {
        this(null, actions, initializationFlow, executionFlow, restartOnFailure);
    }

    public Workflow(String id, List<WorkflowAction> actions, List<WorkflowItem> initializationFlow, List<WorkflowItem> executionFlow, boolean restartOnFailure) {
        this.id = id;
        this.actions = actions;
        this.initializationFlow = initializationFlow;
        this.executionFlow = executionFlow;
        this.restartOnFailure = restartOnFailure;

        actionsById = classifyActionsById(actions);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRestartOnFailure() {
        return restartOnFailure;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public String getMappedToActionId() {
        return mappedToActionId;
    }

    public void setMappedToActionId(String mappedToActionId) {
        this.mappedToActionId = mappedToActionId;
    }

    /**
     * Runs initializationFlow; a null initialization flow completes at once, without the default
     * flow that execute would build.
     */
    public void initialize(Map<String, Object> context, WorkflowCallback callback) {
        executeFlow(context, initializationFlow, true, callback);
    }

    /**
     * Runs executionFlow or, when it is null, one item per action in list order.
     */
    public void execute(Map<String, Object> context, WorkflowCallback callback) {
        executeFlow(context, executionFlow, false, callback);
    }

    public void stop() {
        stopped = true;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    private void executeFlow(final Map<String, Object> context, final List<WorkflowItem> everyExecutionFlow, final boolean is_initializing, final WorkflowCallback callback) {
        // Cleared so that executeNextAction builds a fresh stack from the flow passed in,
        // discarding any stack left from an earlier run.
        executionStack = null;

        // initialization & no initialization flow
        if (is_initializing && everyExecutionFlow == null) {
            if (callback != null) {
                callback.handleCompleted();
            }
            return;
        }

        // no actions
        if (actions == null || actions.size() <= 0) {
            if (callback != null) {
                callback.handleCompleted();
            }
        } else {
            // Example: with actions A and B and a null flow, the default flow is [A, B] and A runs
            // first with a null lastResult.
            executeNextAction(everyExecutionFlow == null ? buildDefaultExecutionFlow() : everyExecutionFlow, null, context, callback);
        }
    }

    private void executeNextAction(final List<WorkflowItem> everyExecutionFlow, final Object lastResult, final Map<String, Object> context, final WorkflowCallback callback) {
        // A stop is reported as completion, not failure, and the stack is emptied so nothing from
        // this run remains.
        if (stopped) {
            if (executionStack != null) {
                executionStack.clear();
            }
            if (callback != null) {
                callback.handleCompleted();
            }
            return;
        }
        // A pending executionError is reported and cleared here, and restartRetries is reset.
        if (everyExecutionFlow == null || everyExecutionFlow.size() <= 0 || executionError != null) {
            if (executionError != null) {
                if (callback != null) {
                    callback.handleFailure(executionError);
                }
                executionError = null;
                restartRetries = 0;
            } else if (callback != null) {
                callback.handleCompleted();
            }
            return;
        }

        // First step of a run: the whole flow becomes one unit at the bottom of the stack; nested
        // branches and goto targets are pushed above it later.
        if (executionStack == null) {
            executionStack = new Stack<>();
            ExecutionUnit unit = new ExecutionUnit(everyExecutionFlow);
            executionStack.push(unit);
        }

        // An empty stack means every unit has been used up, which is how a flow that runs to its
        // end reports completion.
        final ExecutionUnit currentExecutionUnit = !executionStack.isEmpty() ? executionStack.pop() : null;
        if (currentExecutionUnit == null) {
            if (callback != null) {
                callback.handleCompleted();
            }
            return;
        }

        // The unit is not pushed back here; the completion callback re-pushes it only if items
        // remain, so a finished unit drops off the stack.
        final WorkflowItem nextWorkflow = currentExecutionUnit.pop();
        // An item whose id matches no action, including a null id, leads to the missing-action
        // failure below without using the restart retries.
        final WorkflowAction nextAction = nextWorkflow != null ? actionsById.get(nextWorkflow.getActionId()) : null;

        if (nextAction != null) {
            nextAction.execute(context, lastResult, new WorkflowAction.WorkflowActionCallback() {
                @Override
                public void handleFailure(OndagoError error) {
                    // A restart goes through execute, which resets the stack and starts again from
                    // the first item of the execution flow; the same context map is reused, so
                    // earlier results stay in it. With the cap of 50, the 51st failure before a
                    // reset is reported.
                    if (restartOnFailure && restartRetries < MAX_RESTART_RETRIES) {
                        restartRetries++;
                        execute(context, callback);
                    }else{
                        // The error is held in executionError only while the caller's
                        // handleFailure runs, then cleared together with the retry counter.
                        executionError = error;
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                        executionError = null;
                        restartRetries = 0;
                    }
                }

                @Override
                public void handleCompleted(Object result) {
                    // With a null context a new map is created and passed on, so later steps share
                    // it; a caller's map is written to directly.
                    Map<String, Object> newContext = context == null ? new HashMap<>() : context;
                    newContext.put(nextAction.getId(), result);

                    if (result instanceof GotoWorkflowCommand) {
                        // rebuild execution stack and go back to the anchor
                        ExecutionUnit rebuilt = rebuildExecutionStack(everyExecutionFlow, ((GotoWorkflowCommand)result).getAnchor());
                        // The rebuilt unit holds the anchor item and every top-level item after
                        // it; branches nested in switchItems are not searched. On a match the
                        // switch lookup below is skipped. With no match, no branch below re-pushes
                        // the current unit, so its remaining items are dropped.
                        if (rebuilt != null) {
                            executionStack.clear();
                            executionStack.push(rebuilt);
                            executeNextAction(everyExecutionFlow, result, newContext, callback);
                            return;
                        }
                    }else if (result instanceof StopWorkflowCommand) {
                        // The switch lookup below still runs afterwards, so a matching nested
                        // branch can run after a stop command.
                        executionStack.clear();
                    }else {
                        // Pushed back before any nested unit so the branch runs first and the rest
                        // of this unit resumes after it.
                        if (!currentExecutionUnit.isDone()) {
                            executionStack.push(currentExecutionUnit);
                        }
                    }

                    // nested execution
                    if (nextWorkflow.getSwitchItems() != null) {
                        // The key is the result's toString, and a null result looks up the null
                        // key. Example: flow [A with switch {"yes": [B, C]}, D] where A returns
                        // "yes": the unit [D] sits under [B, C], so B, C, then D run.
                        List<WorkflowItem> nestedExecution = nextWorkflow.getSwitchItems().get(result != null ? result.toString() : null);
                        if (nestedExecution != null) {
                            ExecutionUnit unit = new ExecutionUnit(nestedExecution);
                            executionStack.push(unit);
                        }
                    }

                    executeNextAction(everyExecutionFlow, result, newContext, callback);
                }
            });
        }else {
            // Ends the run: no further step is scheduled and restartOnFailure is not applied.
            if (callback != null) {
                callback.handleFailure(OndagoErrors.workflowMissingActionWithId(nextWorkflow != null ? nextWorkflow.getActionId() : null));
            }
        }
    }

    /**
     * Actions with a null id are left out, and for a repeated id the later action replaces the
     * earlier one.
     */
    private Map<String, WorkflowAction> classifyActionsById(List<WorkflowAction> actions) {
        Map<String, WorkflowAction> actionsById = new HashMap<>();
        if (actions != null) {
            for (WorkflowAction action : actions) {
                String id = action.getId();
                if (id != null) {
                    actionsById.put(id, action);
                }
            }
        }
        return actionsById;
    }

    /**
     * Used when the supplied flow is null; the items carry no anchor or switch entries.
     */
    private List<WorkflowItem> buildDefaultExecutionFlow() {
        List<WorkflowItem> executionFlow = new ArrayList<>();
        if (actions != null) {
            for (WorkflowAction action : actions) {
                WorkflowItem item = new WorkflowItem();
                item.setActionId(action.getId());
                executionFlow.add(item);
            }
        }
        return executionFlow;
    }

    /**
     * Returns null when the anchor is null or no top-level item carries it.
     */
    private ExecutionUnit rebuildExecutionStack(List<WorkflowItem> everyExecutionFlow, String anchor) {
        List<WorkflowItem> rebuilt = new ArrayList<>();
        boolean found = false;
        if (anchor != null) {
            for (WorkflowItem item : everyExecutionFlow) {
                // found stays true after the first match, so every item from the anchor to the end
                // is kept; for example [A, B with anchor x, C] and anchor x give [B, C].
                if (anchor.equals(item.getAnchor()) || found) {
                    found = true;
                    rebuilt.add(item);
                }
            }
            if (found) {
                return new ExecutionUnit(rebuilt);
            }
        }
        return null;
    }

    public interface WorkflowCallback {
        /**
         * workflow successfully completed
         */
        void handleCompleted();

        /**
         * termination with an error
         * @param ex error
         */
        void handleFailure(OndagoError ex);
    }

    /**
     * Contains a list of workflow items, acts like a stack
     */
    private static class ExecutionUnit {

        private final Stack<WorkflowItem> executionStack = new Stack<>();

        public ExecutionUnit(List<WorkflowItem> unit) {
            if (unit != null) {
                // Items are added last-first, so pop returns them in list order.
                for (int i = unit.size() - 1; i >= 0; i--) {
                    executionStack.add(unit.get(i));
                }
            }
        }

        /**
         * Returns and removes the next item
         * @return WorkflowItem or null if not available
         */
        public WorkflowItem pop() {
            return !executionStack.isEmpty() ? executionStack.pop() : null;
        }

        /**
         * Returns if done
         */
        public boolean isDone() {
            return executionStack.isEmpty();
        }

    }


    /**
     * Covers the same fields as equals; initializationFlow, restartOnFailure, iconUrl and run
     * state play no part in identity.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((actions == null) ? 0 : actions.hashCode());
        result = prime * result + ((executionFlow == null) ? 0 : executionFlow.hashCode());
        result = prime * result + formatVersion;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((mappedToActionId == null) ? 0 : mappedToActionId.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Workflow other = (Workflow) obj;
        if (actions == null) {
            if (other.actions != null)
                return false;
        } else if (!actions.equals(other.actions))
            return false;
        if (executionFlow == null) {
            if (other.executionFlow != null)
                return false;
        } else if (!executionFlow.equals(other.executionFlow))
            return false;
        if (formatVersion != other.formatVersion)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (mappedToActionId == null) {
            if (other.mappedToActionId != null)
                return false;
        } else if (!mappedToActionId.equals(other.mappedToActionId))
            return false;
        return true;
    }
}
