/*
 * Configures a workflow action with an alert manager, a resource manager, optional MultiValue
 * title and message texts, and a button layout taken from the nested Type enum.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.MultiValue
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.resource.ResourceManager
import com.zaltavik.shared.ui.alert.AlertManager

class ShowAlertWorkflowAction(id: String?,
                              private val alertManager: AlertManager,
                              private val resourceManager: ResourceManager,
                              private val title: MultiValue<String>?,
                              private val message: MultiValue<String>?,
                              private val type: Type) : WorkflowAction(id) {

    /**
     * The two layouts are a single OK button or a yes/no pair.
     */
    enum class Type {
        OK_BUTTON, YES_NO_BUTTONS
    }

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
