package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.gps.tracker.GPSTracker

/**
 * Obtain the state of the GPS tracker
 * @param gpsTracker Service used to access the GPS tracker's state
 * @param fieldId ID of the field containing data for which to retrieve the GPS tracker
 */
class GetGPSTrackerStateWorkflowAction(
    id: String?,
    private val gpsTracker: GPSTracker,
    private val fieldId: String?
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowAction.WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
