package com.zaltavik.models.workflow

import com.zaltavik.models.error.OndagoError

/**
 * One step a Workflow can run, looked up by id. execute reports through the callback, either a
 * result that chooses the next branch or a failure that ends the workflow.
 */
abstract class WorkflowAction(var id: String?) {

    interface WorkflowActionCallback {
        fun handleCompleted(result: Any?)
        fun handleFailure(error: OndagoError)
    }

    abstract fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?)

    /**
     * Loads beforehand what the action needs to execute without network. Nothing by default.
     */
    open fun prepareForOfflineUsage() {
    }
}
