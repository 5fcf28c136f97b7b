/*
 * Equipment list screen: it turns off the hamburger menu and lets the BasicListActivity base
 * obtain its controller from createController, which wires an EquipmentListController to services
 * taken from the shared application engine.
 */
package com.zaltavik.ondago.application.equipment

import android.os.Bundle
import com.raldelio.ondagocommon.application.equipment.EquipmentListController
import com.raldelio.ondagocommon.model.activity.Equipment
import com.raldelio.ondagocommon.ui.controller.BasicListController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.OndagoEngine
import com.zaltavik.ondago.engine.ui.controller.BasicListActivity

class EquipmentListActivity : BasicListActivity<Equipment>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base class already sees the flag while it builds the
        // screen during its own creation.
        isHamburgerMenuAllowed = false
        super.onCreate(savedInstanceState)
    }

    override fun createController(view: BasicListController.BasicListView<Equipment>): BasicListController<Equipment> {
        val engine: OndagoEngine = OndagoApplication.sharedInstance().engine
        // Arguments are positional and must follow EquipmentListController's constructor order;
        // the trailing null fills its last parameter.
        return EquipmentListController(
            view,
            engine.resourceManager(),
            engine.equipmentService(),
            engine.authenticationManager(),
            engine.navigationManager(),
			engine.assetManager(),
            engine.genericBitmapFactory(),
			engine.networkManager(),
            engine.asyncManager(),
			engine.applicationConfiguration(),
            engine.analyticsManager(),
			engine.settingsManager(),
			engine.accessCodeManager(),
			engine.fileLocator(),
			engine.actionsManager(),
			engine.iapManager(),
			engine.alertManager(),
			engine.gpsTracker(),
			engine.timerFactory(),
			engine.bookingService(),
			engine.fileManager(),
			engine.environment(),
			null
        )
    }
}
