/*
 * Workflow step that closes the app through the injected OSSystem; the workflow callback is not
 * notified.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.platform.OSSystem

/**
 * Close the app
 */
class CloseAppWorkflowAction(id: String, private val osSystem: OSSystem) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        osSystem.closeApp()
    }

}
