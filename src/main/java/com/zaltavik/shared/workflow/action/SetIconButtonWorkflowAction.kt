/*
 * Configures a workflow action with a nullable url string and a bitmap factory, held privately and
 * fixed at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.graphics.GenericBitmapFactory

class SetIconButtonWorkflowAction(id: String?,
                                  private val url: String?,
                                  private val bitmapFactory: GenericBitmapFactory)  : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
