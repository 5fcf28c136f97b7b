/*
 * Configures a workflow action with an inter-app manager and a nullable phone number and message,
 * all held as private properties fixed at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.interapp.InterAppManager

class SendSMSWorkflowAction(id: String?,
                            private val interAppManager: InterAppManager,
                            private val phoneNumber: String?,
                            private val message: String?) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
