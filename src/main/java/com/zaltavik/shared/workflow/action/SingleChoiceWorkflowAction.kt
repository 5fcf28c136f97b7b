/*
 * Configures a workflow action with a navigation manager, an optional MultiValue title and
 * message, and a non-null list of options. Each option pairs a display text with a string value.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.MultiValue
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.navigation.NavigationManager

class SingleChoiceWorkflowAction(id: String?,
                                 private val navigationManager: NavigationManager,
                                 private val title: MultiValue<String>?,
                                 private val message: MultiValue<String>?,
                                 private val options: List<Option>): WorkflowAction(id) {

    /**
     * As a data class, two options with equal displayValue and value compare equal. Either field
     * may be null.
     */
    data class Option(val displayValue: MultiValue<String>?, val value: String?)

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
