/*
 * Hosts the GPS tracker screen as the Android side of a GPSTrackerController. onCreate inflates
 * the layout, makes sure an up-enabled action bar exists, registers the scroll layout and loading
 * indicator with a NativeControlImplManager, then builds the controller from the shared engine's
 * services and calls setup. The controller reaches the native views only through vslContainer and
 * loadingIndicator, which look them up by the same resource ids used at registration.
 */
package com.zaltavik.ondago.application.gpstracker

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.raldelio.ondagocommon.application.gpstracker.GPSTrackerController
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class GPSTrackerActivity : OndagoActivity(), GPSTrackerController.GPSTrackerView {

    private var controlManager: NativeControlImplManager? = null
    private var controller: GPSTrackerController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gpstracker)

        // When the theme supplies no action bar, the layout's toolbar is made visible and
        // installed as the action bar so the up button can still be enabled.
        val actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        } else {
            val activity = this as AppCompatActivity
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            toolbar.visibility = View.VISIBLE
            // An IllegalStateException from setSupportActionBar is ignored, and the up-enabling
            // line after the block runs in both cases.
            try{
                activity.setSupportActionBar(toolbar)
            } catch (illegalStateException: IllegalStateException){
            }
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Both controls are registered before the controller exists, so any accessor call made
        // during setup finds them; the ids used here must match those in the accessors below.
        controlManager = NativeControlImplManager()
        controlManager!!.addVerticalScrollLayout(R.id.vertical_scroll_layout, findViewById(R.id.vertical_scroll_layout))
        controlManager!!.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator))

        val engine = OndagoApplication.sharedInstance().engine
        controller = GPSTrackerController(
            this,
            engine.gpsTracker(),
            engine.resourceManager(),
            engine.alertManager(),
            engine.gpsManager(),
            engine.tokenResolver(),
            engine.vslRowFactory(),
            engine.networkManager())
        controller!!.setup()
    }

    override fun vslContainer(): VerticalScrollLayoutControl {
        return controlManager!!.verticalScrollLayoutControl(R.id.vertical_scroll_layout)
    }

    override fun loadingIndicator(): LoadingIndicatorControl {
        return controlManager!!.loadingIndicatorControl(R.id.loading_indicator)
    }
    
    override fun setTitle(title: String) {
        super.setTitle(title)
    }
}
