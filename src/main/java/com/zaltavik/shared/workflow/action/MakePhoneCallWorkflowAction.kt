package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.interapp.InterAppManager

/**
 * Make a call to the specified phone number
 * @param interAppManager InterAppManager used to call a phone number
 * @param phoneNumber Phone number to call
 */
class MakePhoneCallWorkflowAction(
    id: String?,
    private val interAppManager: InterAppManager,
    private val phoneNumber: String?
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowAction.WorkflowActionCallback?) = TODO("Not yet implemented")
}
