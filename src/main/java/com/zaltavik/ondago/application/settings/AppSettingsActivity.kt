/*
 * Hosts the app settings screen. onCreate inflates the layout and registers its scroll layout with
 * a NativeControlImplManager under that view's id. It then builds an AppSettingsController from
 * the shared engine's managers, with this activity passed as its view. The controller reaches the
 * screen through the view methods below, which look controls up by the same ids used when
 * registering them, so registration happens before the controller is created.
 */
package com.zaltavik.ondago.application.settings

import android.os.Bundle
import com.raldelio.ondagocommon.application.settings.AppSettingsController
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class AppSettingsActivity : OndagoActivity(), AppSettingsController.AppSettingsView {
    private lateinit var controlManager: NativeControlImplManager
    private lateinit var controller: AppSettingsController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_settings)
        // The !! throws a NullPointerException if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        controlManager = NativeControlImplManager()
        controlManager.addVerticalScrollLayout(R.id.vertical_scroll_layout, findViewById(R.id.vertical_scroll_layout))

        val ondagoEngine = OndagoApplication.sharedInstance().getEngine()
        controller = AppSettingsController(
            this,
            ondagoEngine.resourceManager(),
            ondagoEngine.settingsManager(),
            ondagoEngine.tokenResolver(),
            ondagoEngine.alertManager(),
            ondagoEngine.iapManager(),
            ondagoEngine.applicationConfiguration(),
            ondagoEngine.navigationManager(),
            ondagoEngine.localGPSTracker(),
            ondagoEngine.fileManager(),
            ondagoEngine.shareInformationManager(),
            ondagoEngine.dataSyncManager()
        )
        controller.setup()
    }

    /**
     * Meets the view contract's setTitle(String) by forwarding to the activity's own title setter.
     */
    override fun setTitle(title: String) {
        super.setTitle(title)
    }

    override fun verticalScrollLayout(): VerticalScrollLayoutControl {
        // The !! throws if nothing was registered under this id; onCreate registers it before the
        // controller exists.
        val control = controlManager.verticalScrollLayoutControl(R.id.vertical_scroll_layout)!!
        return control
    }
}
