package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.ui.alert.AlertManager

/**
 * Indicates to stop and hide the loading indicator
 * @param alertManager Alert manager handling the loading indicator
 */
class HideLoadingIndicatorWorkflowAction(
    id: String?,
    private val alertManager: AlertManager
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowAction.WorkflowActionCallback?) = TODO("Not yet implemented")
}
