/*
 * List screen for JSONMap records, configured by a GenericListConfig passed in the launching
 * intent. createController reads the config, makes the toolbar visible and installs it as the
 * action bar, then picks one of two toolbar setups according to isLoadEvoualaApplicationList. It
 * finally builds a GenericListController from the config and the shared engine's services. Because
 * the toolbar is set up inside createController, that setup runs whenever the base class requests
 * a controller.
 */
package com.zaltavik.ondago.application.generic

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.raldelio.ondagocommon.json.JSONMap
import com.raldelio.ondagocommon.model.ui.GenericListConfig
import com.raldelio.ondagocommon.ui.controller.BasicListController
import com.raldelio.ondagocommon.ui.generic.GenericListController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.OndagoEngine
import com.zaltavik.ondago.engine.ui.controller.BasicListActivity

class GenericListActivity : BasicListActivity<JSONMap>() {
    companion object {
        const val PARAM_CONFIG = "config"
    }

    override fun createController(view: BasicListController.BasicListView<JSONMap>): BasicListController<JSONMap> {
        // Throws if the launching intent lacks this extra or holds another type.
        val config = intent.getSerializableExtra(PARAM_CONFIG) as GenericListConfig
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setVisibility(View.VISIBLE)
        // This must come before the supportActionBar!! calls below, since it is what attaches an
        // action bar for them to reach.
        setSupportActionBar(toolbar)
        // When the flag is true the search bar is shown, the title is "Applications" and the home
        // button uses the rows icon; when it is false the search bar is hidden, the title is
        // "Details" and a back icon plus the basic list menu are added.
        if (config.isLoadEvoualaApplicationList) {

            searchBar().show(false)
            toolbar.setTitle("Applications");
            supportActionBar!!.setDisplayHomeAsUpEnabled(true);
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_baseline_table_rows_24);

        } else {
            searchBar().hide(false)
            toolbar.setTitle("Details");
            toolbar.setNavigationIcon(R.drawable.ic_back_button_black)
            toolbar.inflateMenu(R.menu.menu_basic_list)
            // Tapping the back icon gives the same result as pressing the system back button.
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }

        val engine: OndagoEngine = OndagoApplication.sharedInstance().engine
        // The config goes to the controller as well, so the same flag that picked the toolbar
        // layout is available to the list logic.
        return GenericListController(
            view,
            engine.resourceManager(),
            engine.navigationManager(),
            engine.networkManager(),
            engine.assetManager(),
            engine.genericBitmapFactory(),
            engine.evoualaRestAPIService(),
            engine.formService(),
            engine.authenticationManager(),
            config,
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
            engine.tokenResolver(),
            engine.vslRowFactory(),
			engine.mapSpecLoaderFactory()
        )
    }
}
