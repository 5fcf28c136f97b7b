/*
 * Configures a workflow action with a share-information manager, a resource manager and an
 * optional message. All of them are held privately and set at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.MultiValue
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.resource.ResourceManager
import com.zaltavik.shared.social.ShareInformationManager

class ShareTextMessageWorkflowAction(id: String?,
                                     private val shareInformationManager: ShareInformationManager,
                                     private val resourceManager: ResourceManager,
                                     private val message: MultiValue<String>?): WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
