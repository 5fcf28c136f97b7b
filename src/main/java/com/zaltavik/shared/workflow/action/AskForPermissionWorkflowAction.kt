/*
 * Workflow step that asks for a platform permission, which can only be GPS, through the engine's
 * GPS manager. It reports the granted permission to the workflow callback once the request
 * settles.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.system.Engine

/**
 * Ask for the permission to use a feature
 */
class AskForPermissionWorkflowAction(id: String?, val type: PermissionType) : WorkflowAction(id) {

    /**
     * Represents a permission type
     */
    enum class PermissionType {
        GPS
    }

    override fun execute(
        context: Map<String, Any?>?,
        previousWorkflowActionResult: Any?,
        callback: WorkflowAction.WorkflowActionCallback?
    ) {
        when(type) {
            PermissionType.GPS -> {
                Engine.instance().gpsManager.askForGPSAccessPermission(object : GPSManager.AskForGpsEnabledCallback {
                    override fun handleDone(
                        available: Boolean,
                        grantedPermission: GPSManager.GPSAccessPermission?
                    ) {
                        // Only the granted permission is forwarded and the availability flag is
                        // ignored, so a null permission becomes the step's result.
                        callback?.handleCompleted(grantedPermission)
                    }

                    override fun handleNavigateToAppSettings() {}
                })
            }
        }
    }
}
