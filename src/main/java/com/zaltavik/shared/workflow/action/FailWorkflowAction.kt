package com.zaltavik.shared.workflow.action

import com.zaltavik.models.MultiValue
import com.zaltavik.models.workflow.WorkflowAction

/**
 * Make the current workflow action fail.
 * @param message The failure message
 */
class FailWorkflowAction(id: String?, val message: MultiValue<String>?) : WorkflowAction(id) {

    /**
     * The message is not read here, and the callback is never invoked.
     */
    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowAction.WorkflowActionCallback?) = Unit
}
