/*
 * Configures a workflow action with a GPS tracker, a token resolver, a nullable field id and an
 * untyped value. Each is held as a private property set once at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.gps.tracker.GPSTracker
import com.zaltavik.shared.token.TokenResolverImpl

class SetGPSTrackerStateWorkflowAction (id: String?,
                                        private val gpsTracker: GPSTracker,
                                        private val tokenResolverImpl: TokenResolverImpl,
                                        private val fieldId: String?,
                                        private val valueAction: Any?) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
