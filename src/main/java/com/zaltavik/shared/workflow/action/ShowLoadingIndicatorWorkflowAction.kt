/*
 * Configures a workflow action that holds only an alert manager besides the id it passes to
 * WorkflowAction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.ui.alert.AlertManager

class ShowLoadingIndicatorWorkflowAction(id: String?,
                                           private val alertManager: AlertManager) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
