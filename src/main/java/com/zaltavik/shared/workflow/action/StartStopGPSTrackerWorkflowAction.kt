/*
 * Configures a workflow action with a GPS tracker, a navigation manager, an alert manager, two
 * force flags and a registration mode from the nested RegisterDeviceMode enum. All of these are
 * private properties set at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.gps.tracker.GPSTracker
import com.zaltavik.shared.navigation.NavigationManager
import com.zaltavik.shared.ui.alert.AlertManager

class StartStopGPSTrackerWorkflowAction(id: String?,
                                        private val gpsTracker: GPSTracker,
                                        private val forceStart: Boolean,
                                        private val forceStop: Boolean,
                                        private val registerDeviceMode: RegisterDeviceMode,
                                        private val navigationManager: NavigationManager,
                                        private val alertManager: AlertManager)  : WorkflowAction(id) {

    /**
     * There are four modes. registerDeviceMode is non-null, so every instance has exactly one of
     * them.
     */
    enum class RegisterDeviceMode {
        AUTO_REGISTER, ASK_TO_REGISTER, NAVIGATE_TO_TRACKER_UI, ALLOW_START_IF_NOT_REGISTERED
    }

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
