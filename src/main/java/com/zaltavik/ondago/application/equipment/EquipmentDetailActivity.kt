/*
 * Equipment detail screen: the BasicDetailActivity base supplies its view to createController,
 * which builds an EquipmentDetailController from services taken from the shared application
 * engine.
 */
package com.zaltavik.ondago.application.equipment

import com.raldelio.ondagocommon.application.equipment.EquipmentDetailController
import com.raldelio.ondagocommon.model.activity.Equipment
import com.raldelio.ondagocommon.ui.controller.BasicDetailController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.OndagoEngine
import com.zaltavik.ondago.engine.ui.controller.BasicDetailActivity

class EquipmentDetailActivity : BasicDetailActivity<Equipment>() {
    override fun createController(view: BasicDetailController.BasicDetailView): BasicDetailController<Equipment> {
        val engine: OndagoEngine = OndagoApplication.sharedInstance().engine
        // Arguments are positional, so their order must follow EquipmentDetailController's
        // constructor; the engine is read from the application singleton each time a controller is
        // created.
        return EquipmentDetailController(
            view,
            engine.resourceManager(),
            engine.navigationManager(),
            engine.cameraManager(),
            engine.barcodeAnalyzer(),
            engine.vslRowFactory(),
            engine.formHandlerFactory(),
            engine.settingsManager(),
			engine.alertManager(),
            engine.recordingSystem()
        )
    }
}
