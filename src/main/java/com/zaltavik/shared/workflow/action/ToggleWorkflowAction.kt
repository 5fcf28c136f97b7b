package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction

/**
 * Base for two-state actions. onValue and offValue are the values written and returned for each
 * state.
 */
abstract class ToggleWorkflowAction(
    id: String?,
    protected val onValue: Any?,
    protected val offValue: Any?,
    /**
     * Not final, because subclasses flip it on each execution and may reset it from stored state.
     */
    var isOn: Boolean,
    protected val enabled: Boolean
) : WorkflowAction(id)
