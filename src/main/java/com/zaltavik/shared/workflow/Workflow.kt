/*
 * Runs actions, looked up by id, one after another through asynchronous callbacks, and passes each
 * action's result to the next. A flow is a list of items. An item may carry switch branches keyed
 * by its action's result, and the chosen branch runs before the rest of the enclosing list.
 * Progress is kept on a stack of ExecutionUnit cursors, one per list, so finished branches fall
 * back to where the outer list stopped. initialize and execute run the two flows and share this
 * stack, the stored error and the cancel flag.
 */
package com.zaltavik.shared.workflow

import com.zaltavik.models.Stack
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.models.workflow.WorkflowItem
import com.zaltavik.shared.workflow.action.FailWorkflowAction

class Workflow(
    var id: String?,
    private val actions: List<WorkflowAction>?,
    private val initializationFlow: List<WorkflowItem>?,
    private val executionFlow: List<WorkflowItem>?
) {
    /**
     * These are plain data fields that execution never reads; only equals and hashCode use them.
     */
    var formatVersion: Int = 0
    var mappedToActionId: String? = null
    var iconUrl: String? = null

    /**
     * Once cancel sets this flag, every later step ends with handleCompleted(false, null); a
     * running action is not interrupted.
     */
    private var _cancelled = false

    val cancelled: Boolean
        get() = _cancelled

    /**
     * Actions without an id are left out. For duplicate ids, the later action wins.
     */
    private val actionsById = classifyActionsById(actions)

    /**
     * Holds one ExecutionUnit per list still in progress, with the innermost branch on top. It is
     * null until the first step of a run.
     */
    private var executionStack: Stack<ExecutionUnit>? = null
    /**
     * Set by the first action failure and kept afterwards; any later step or run then reports it
     * through handleFailure instead of running actions.
     */
    private var executionError: OndagoError? = null

    constructor(
        actions: List<WorkflowAction>?,
        initializationFlow: List<WorkflowItem>?,
        executionFlow: List<WorkflowItem>?
    ) : this(null, actions, initializationFlow, executionFlow)

    /**
     * handleCompleted(true, null) means the flow finished, (false, null) means it was cancelled,
     * and (false, action) means it reached a FailWorkflowAction. handleFailure reports action
     * errors and unknown action ids.
     */
    interface WorkflowCallback {
        fun handleCompleted(successful: Boolean, failAction: FailWorkflowAction?)
        fun handleFailure(error: OndagoError)
    }

    interface WorkflowProgressCallback {
        fun handleActionCompleted(action: WorkflowAction)
    }

    fun initialize(context: Map<String, Any?>?, callback: WorkflowCallback?) {
        executeFlow(
            context,
            initializationFlow,
            forInitialization = true,
            callback = callback,
            progressCallback = null
        )
    }

    fun initialize(
        context: Map<String, Any?>?,
        callback: WorkflowCallback?,
        progressCallback: WorkflowProgressCallback?
    ) {
        executeFlow(
            context,
            initializationFlow,
            forInitialization = true,
            callback = callback,
            progressCallback = progressCallback
        )
    }

    fun execute(context: Map<String, Any?>?, callback: WorkflowCallback?) {
        executeFlow(
            context,
            executionFlow,
            forInitialization = false,
            callback = callback,
            progressCallback = null
        )
    }

    fun execute(
        context: Map<String, Any?>?,
        callback: WorkflowCallback?,
        progressCallback: WorkflowProgressCallback?
    ) {
        executeFlow(
            context,
            executionFlow,
            forInitialization = false,
            callback = callback,
            progressCallback = progressCallback
        )
    }

    fun cancel() {
        _cancelled = true
    }

    /**
     * toList takes a snapshot of the flow. Clearing the stack makes every run start from the top
     * of the flow rather than resuming leftover units.
     */
    private fun executeFlow(
        context: Map<String, Any?>?,
        flow: List<WorkflowItem>?,
        forInitialization: Boolean,
        callback: WorkflowCallback?,
        progressCallback: WorkflowProgressCallback?
    ) {
        val actualFlow = flow?.toList()
        executionStack = null
        // A missing initialization flow counts as success. A missing execution flow instead falls
        // back to a default flow that runs every action in list order.
        if (forInitialization && actualFlow == null) {
            callback?.handleCompleted(true, null)
        } else {
            // With no actions at all, the run reports success at once, whatever the flow holds.
            if (actions.isNullOrEmpty()) {
                callback?.handleCompleted(true, null)
            } else {
                executeNextAction(
                    actualFlow ?: buildDefaultExecutionFlow(),
                    null,
                    context,
                    callback,
                    progressCallback
                )
            }
        }
    }

    /**
     * Performs one step: it pops the top unit, takes its next item and runs that item's action.
     * The action's completion callback schedules the next step, so the result chains from action
     * to action.
     */
    private fun executeNextAction(
        flow: List<WorkflowItem>?,
        previousActionResult: Any?,
        context: Map<String, Any?>?,
        callback: WorkflowCallback?,
        progressCallback: WorkflowProgressCallback?
    ) {
        // Cancellation is checked before every step, including the steps between asynchronous
        // completions.
        if (_cancelled) {
            callback?.handleCompleted(false, null)
        } else {
            // An empty flow or a stored error skips straight to the final report.
            if (!flow.isNullOrEmpty() && executionError == null) {
                // The stack is created only on the first step. Later steps pass the same flow,
                // which is then ignored.
                if (executionStack == null) {
                    executionStack = Stack()
                    executionStack!!.push(ExecutionUnit(flow))
                }

                // An empty stack means every list has been worked through.
                val unit: ExecutionUnit? = if (executionStack!!.isNotEmpty()) {
                    executionStack?.pop()
                } else {
                    null
                }

                if (unit != null) {
                    val item = unit.pop()
                    // An item without an actionId, an id missing from actionsById, or an empty
                    // unit that yields no item all lead to the else branch, which reports
                    // workflowMissingActionWithId and schedules no further step.
                    val action = item?.actionId?.let { actionsById[it] }

                    when {
                        // This check must come before the general case: a FailWorkflowAction is
                        // itself a WorkflowAction and would otherwise be executed instead of
                        // ending the run.
                        action is FailWorkflowAction -> /* fail */ callback?.handleCompleted(
                            false,
                            action
                        )
                        action != null -> {
                            action.execute(
                                context,
                                previousActionResult,
                                object : WorkflowAction.WorkflowActionCallback {
                                    override fun handleFailure(error: OndagoError) {
                                        // Only the error is stored here; no further step is
                                        // scheduled, so the run stops.
                                        executionError = error
                                        callback?.handleFailure(error)
                                    }

                                    override fun handleCompleted(result: Any?) {
                                        // The partly consumed unit is re-pushed before the branch,
                                        // so the branch sits on top and runs first. For example,
                                        // with flow [A with switch {x: [C]}, B] and A returning x,
                                        // the stack gets [A,B]'s unit and then [C]'s. C runs, its
                                        // unit is done and is dropped, then B runs, and the empty
                                        // stack ends with success. The order is A, C, B.
                                        if (!unit.isDone()) {
                                            executionStack!!.push(unit)
                                        }

                                        // item is non-null here because action came from
                                        // item.actionId. A result with no matching branch simply
                                        // continues with the rest of the list.
                                        if (item!!.switchItems != null) {
                                            val switchFlow = item.switchItems?.get(result)

                                            if (switchFlow != null) {
                                                executionStack!!.push(ExecutionUnit(switchFlow))
                                            }
                                        }

                                        // Progress is reported after the stack has been updated
                                        // and before the next step starts.
                                        progressCallback?.handleActionCompleted(action)

                                        executeNextAction(
                                            flow,
                                            result,
                                            context,
                                            callback,
                                            progressCallback
                                        )
                                    }
                                })
                        }
                        else -> callback?.handleFailure(
                            OndagoErrors.workflowMissingActionWithId(item?.actionId)
                        )
                    }
                } else {
                    // Every unit has been consumed, so the flow completed normally.
                    callback?.handleCompleted(true, null)
                }
            } else {
                // This point is reached when the flow is null or empty, or when an error was
                // stored earlier.
                if (executionError != null) {
                    callback?.handleFailure(executionError!!)
                } else {
                    callback?.handleCompleted(true, null)
                }
            }
        }
    }

    private fun classifyActionsById(actions: List<WorkflowAction>?): Map<String, WorkflowAction> {
        val result = HashMap<String, WorkflowAction>()

        actions?.forEach { action ->
            action.id?.let { id -> result[id] = action }
        }

        return result
    }

    /**
     * Builds one item per action, in list order, from the action's id.
     */
    private fun buildDefaultExecutionFlow(): List<WorkflowItem> {
        val result = mutableListOf<WorkflowItem>()

        actions?.forEach { action ->
            result.add(WorkflowItem(action.id, null))
        }

        return result
    }

    /**
     * Besides configuration, this compares run state (the stack and the stored error). The cancel
     * flag is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Workflow

        if (id != other.id) return false
        if (formatVersion != other.formatVersion) return false
        if (mappedToActionId != other.mappedToActionId) return false
        if (iconUrl != other.iconUrl) return false
        if (actions != other.actions) return false
        if (actionsById != other.actionsById) return false
        if (initializationFlow != other.initializationFlow) return false
        if (executionFlow != other.executionFlow) return false
        if (executionStack != other.executionStack) return false
        if (executionError != other.executionError) return false

        return true
    }

    /**
     * Combines the same fields as equals with the multiplier 31, so equal workflows hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + formatVersion
        result = 31 * result + (mappedToActionId?.hashCode() ?: 0)
        result = 31 * result + (iconUrl?.hashCode() ?: 0)
        result = 31 * result + (actions?.hashCode() ?: 0)
        result = 31 * result + actionsById.hashCode()
        result = 31 * result + (initializationFlow?.hashCode() ?: 0)
        result = 31 * result + (executionFlow?.hashCode() ?: 0)
        result = 31 * result + (executionStack?.hashCode() ?: 0)
        result = 31 * result + (executionError?.hashCode() ?: 0)
        return result
    }

    /**
     * A cursor over one list of items: the root flow or a switch branch.
     */
    private class ExecutionUnit(items: List<WorkflowItem>?) {
        private val executionStack = Stack<WorkflowItem>()

        init {
            // Pushed in reverse so that items pop in list order
            if (items != null) {
                for (i in items.indices.reversed())
                    executionStack.push(items[i])
            }
        }

        /**
         * Returns null once the list is exhausted, instead of throwing.
         */
        fun pop(): WorkflowItem? {
            return if (executionStack.isNotEmpty()) executionStack.pop() else null
        }

        fun isDone(): Boolean {
            return executionStack.isEmpty()
        }
    }
}
