/*
 * Hosts the recording-settings screen. onCreate inflates the layout, finds the RecyclerView and
 * ProgressBar, registers both with a NativeControlImplManager under their view ids, and creates
 * one error alert tied to this activity. It then builds a RecordActivitySettingsController from
 * the shared engine's managers, with this activity as its view. The view methods below return the
 * registered controls by the same ids, so a lookup id must match the id used when registering.
 */
package com.zaltavik.ondago.application.settings

import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.raldelio.ondagocommon.application.settings.RecordActivitySettingsController
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import android.os.Bundle

class RecordActivitySettingsActivity : OndagoActivity(), RecordActivitySettingsController.RecordActivitySettingsView {
    private lateinit var verticalScrollLayout: RecyclerView
    private lateinit var controlManager: NativeControlImplManager
    private lateinit var controller: RecordActivitySettingsController
    private lateinit var errorAlertImpl: AlertWithOkButtonControl
    private lateinit var loadingIndicator: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_record_settings)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        verticalScrollLayout = findViewById(R.id.vertical_scroll_layout)
        loadingIndicator = findViewById(R.id.loading_indicator)

        controlManager = NativeControlImplManager()
        controlManager.addVerticalScrollLayout(R.id.vertical_scroll_layout, verticalScrollLayout)
        controlManager.addControl(R.id.loading_indicator, loadingIndicator)
        // The cast throws a ClassCastException if the manager returns another type. The alert is
        // created once here and reused by errorAlert().
        errorAlertImpl = controlManager.newAlertWithOkButtonControl(this) as AlertWithOkButtonControl

        val ondagoEngine = OndagoApplication.sharedInstance().getEngine()
        controller = RecordActivitySettingsController(
            this,
            ondagoEngine.settingsManager(),
            ondagoEngine.navigationManager(),
            ondagoEngine.resourceManager(),
            ondagoEngine.authenticationManager(),
            ondagoEngine.equipmentService(),
            ondagoEngine.tokenResolver(),
            ondagoEngine.applicationConfiguration()
        )
        controller.setup()
    }

    /**
     * Bridges the controller's title request to the activity's standard title setter.
     */
    override fun setMainTitle(title: String) {
        setTitle(title)
    }

    override fun vsl(): VerticalScrollLayoutControl {
        // Returns the RecyclerView wrapper registered in onCreate; the !! throws if that
        // registration is missing.
        val control = controlManager.verticalScrollLayoutControl(R.id.vertical_scroll_layout)!!
        return control
    }

    override fun loadingIndicator(): LoadingIndicatorControl {
        // If the lookup yields anything other than a LoadingIndicatorControl, including null, the
        // cast throws.
        val impl = controlManager.loadingIndicatorControl(R.id.loading_indicator)
        return impl as LoadingIndicatorControl
    }

    /**
     * Every call returns the single instance made in onCreate, so all error alerts share it.
     */
    override fun errorAlert(): AlertWithOkButtonControl {
        return errorAlertImpl
    }
}
