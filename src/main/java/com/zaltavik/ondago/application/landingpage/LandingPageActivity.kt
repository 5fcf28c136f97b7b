/*
 * Shows the landing page. onCreate hides the action bar, registers the logo image, message label
 * and buttons container with a NativeControlImplManager under their resource ids, then passes
 * itself as the view to a LandingPageController built from the engine's services and calls setup.
 * The accessors return those registered controls by the same ids, and newButtonControl builds
 * fresh styled buttons wrapped in ButtonControlImpl for the controller to use.
 */
package com.zaltavik.ondago.application.landingpage

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import com.raldelio.ondagocommon.application.landingpage.LandingPageController
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.ImageControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.LinearLayoutControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.ButtonControlImpl
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class LandingPageActivity : OndagoActivity(), LandingPageController.LandingPageView {

    var controlManager: NativeControlImplManager? = null
    var controller: LandingPageController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_page)
        // A missing action bar is left alone; only an existing one is hidden.
        val actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar.hide()
        }
        controlManager = NativeControlImplManager()
        controlManager!!.addControl(R.id.logo_image, findViewById(R.id.logo_image))
        controlManager!!.addControl(R.id.message_label, findViewById(R.id.message_label))
        controlManager!!.addLinearLayoutControl(R.id.buttons_container, findViewById(R.id.buttons_container))
        val engine = OndagoApplication.sharedInstance().engine
        controller = LandingPageController(
            this,
            engine.resourceManager(),
            engine.applicationConfiguration(),
            engine.navigationManager(),
            engine.appConfigService())
        controller!!.setup()
    }

    override fun logoImage(): ImageControl {
        return controlManager!!.imageControl(R.id.logo_image)
    }

    override fun messageLabel(): LabelControl {
        return controlManager!!.labelControl(R.id.message_label)
    }

    override fun buttonsContainer(): LinearLayoutControl {
        return controlManager!!.linearLayoutControl(R.id.buttons_container)
    }

    /**
     * Each call creates a new Button that is not yet attached to any parent; its LinearLayout
     * params fill the width and wrap the height.
     */
    override fun newButtonControl(): ButtonControl {
        val button = Button(this)
        button.setBackgroundColor(Color.parseColor("#224460"))
        button.setTextColor(Color.WHITE)
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Margins on LayoutParams are in raw pixels, so the 32 top and 64 side gaps are not scaled
        // for screen density.
        params.topMargin = 32
        params.leftMargin = 64
        params.rightMargin = 64
        button.setLayoutParams(params)
        return ButtonControlImpl(button)
    }
}
