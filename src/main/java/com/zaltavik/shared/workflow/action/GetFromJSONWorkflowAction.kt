package com.zaltavik.shared.workflow.action

import com.zaltavik.models.json.JSON
import com.zaltavik.models.workflow.WorkflowAction

/**
 * Obtain data from JSON
 * @param dotAnnotation Path given by dot annotation from which to retrieve data
 * @param optionalJSON JSON to read the data from. If null, uses the 'previousWorkflowActionResult' passed to the 'execute' method
 */
class GetFromJSONWorkflowAction(
    id: String?,
    private val dotAnnotation: String?,
    private val optionalJSON: JSON?
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowAction.WorkflowActionCallback?) = TODO("Not yet implemented")
}
