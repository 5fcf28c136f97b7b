package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.accesscode.AccessCodeManager

/**
 * Add access code
 * @param accessCodeManager Manager to add the access code
 * @param accessCode access code to add
 * @param startTime Time at which the access code becomes active
 * @param activeDurationInSeconds Duration in seconds during which the access code is active
 * @param privateCode True if the access code is private
 */
class AddAccessCodeWorkflowAction(
    id: String?,
    private val accessCodeManager: AccessCodeManager,
    private val accessCode: String?,
    private val startTime: Long,
    private val activeDurationInSeconds: Long,
    private val privateCode: Boolean
) : WorkflowAction(id) {

    override fun execute(
        context: Map<String, Any?>?,
        previousWorkflowActionResult: Any?,
        callback: WorkflowAction.WorkflowActionCallback?
    ) = TODO("Not yet implemented")

}
