package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.event.EnableDisableFeatureEvent
import com.zaltavik.shared.event.EventBus

//Action used to temporarily enable or disable a feature, the value of the flag is not saved
class EnableDisableFeatureWorkflowAction(id: String, private val featureId: String, private val enabled: Boolean, private val eventBus: EventBus) : WorkflowAction(id) {

    /**
     * This only posts on the event bus. The callback is never invoked, so no result is passed on.
     */
    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        eventBus.post(EnableDisableFeatureEvent(featureId, enabled))
    }

}
