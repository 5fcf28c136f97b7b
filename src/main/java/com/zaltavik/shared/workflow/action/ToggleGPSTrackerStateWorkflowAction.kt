/*
 * Configures a GPS tracker toggle as a ToggleWorkflowAction. It keeps the tracker and an optional
 * field id itself and passes the on and off values, the default-on flag and the enabled flag to
 * the parent constructor.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.shared.gps.tracker.GPSTracker

class ToggleGPSTrackerStateWorkflowAction(id: String,
                                          private val gpsTracker: GPSTracker,
                                          private val fieldId: String?,
                                          onValue: Any?,
                                          offValue: Any?,
                                          onByDefault: Boolean,
                                          enabled: Boolean) : ToggleWorkflowAction(id, onValue, offValue, onByDefault, enabled) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
