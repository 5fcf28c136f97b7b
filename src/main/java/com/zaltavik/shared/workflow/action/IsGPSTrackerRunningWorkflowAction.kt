package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.gps.tracker.GPSTracker

/**
 * Get GPS tracker running state
 * @param gpsTracker Used to acquire the GPS tracker's running state
 */
class IsGPSTrackerRunningWorkflowAction(
    id: String?,
    private val gpsTracker: GPSTracker
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowAction.WorkflowActionCallback?) = TODO("Not yet implemented")
}
