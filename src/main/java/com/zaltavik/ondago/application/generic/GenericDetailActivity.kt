/*
 * Detail screen for loosely typed JSONMap records: createController reads a GenericDetailConfig
 * from the launching intent and gives it, together with the shared engine's services, to a
 * GenericDetailController.
 */
package com.zaltavik.ondago.application.generic

import com.raldelio.ondagocommon.json.JSONMap
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig
import com.raldelio.ondagocommon.ui.controller.BasicDetailController
import com.raldelio.ondagocommon.ui.generic.GenericDetailController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.OndagoEngine
import com.zaltavik.ondago.engine.ui.controller.BasicDetailActivity

class GenericDetailActivity : BasicDetailActivity<JSONMap>() {
    companion object {
        const val ACTIVITY_REQUEST_CODE = 1111
        /**
         * Intent extra key under which a caller must put the GenericDetailConfig before starting
         * this activity.
         */
        const val PARAM_CONFIG = "config"
    }

    override fun createController(view: BasicDetailController.BasicDetailView): BasicDetailController<JSONMap> {
        // The cast throws if the extra is missing or of another type, so the activity cannot run
        // without a config.
        val config = intent.getSerializableExtra(PARAM_CONFIG) as GenericDetailConfig
        val engine: OndagoEngine = OndagoApplication.sharedInstance().engine
        return GenericDetailController(
            view,
            engine.resourceManager(),
            engine.navigationManager(),
            engine.vslRowFactory(),
            engine.tokenResolver(),
            engine.alertManager(),
            engine.cameraManager(),
            engine.settingsManager(),
            config,
            engine.barcodeAnalyzer(),
            engine.formHandlerFactory(),
			engine.recordingSystem()
        )
    }
}
