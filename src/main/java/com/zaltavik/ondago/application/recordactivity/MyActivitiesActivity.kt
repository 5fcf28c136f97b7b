/*
 * Shows a list of RecordedActivity items with an extra statistics section. It reuses
 * BasicListActivity but supplies its own layout. It adds a settings button, a stats vertical
 * scroll list, a stats loading indicator and two title labels to the base control manager. The
 * MyActivitiesController it creates receives this activity as its view, so it can reach both the
 * base list controls and these extra accessors, which look the controls up by the ids registered
 * in prepareControlManager.
 */
package com.zaltavik.ondago.application.recordactivity

import com.raldelio.ondagocommon.application.recordedactivity.MyActivitiesController
import com.raldelio.ondagocommon.model.activity.RecordedActivity
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl
import com.raldelio.ondagocommon.ui.controller.BasicListController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import com.zaltavik.ondago.engine.ui.controller.BasicListActivity

class MyActivitiesActivity : BasicListActivity<RecordedActivity>(), MyActivitiesController.MyActivitiesView {

    private var errorAlertImpl: AlertWithOkButtonControl? = null

    /**
     * Supplies this screen's layout instead of the base one. Every id registered below must exist
     * in activity_my_activities.
     */
    override fun setContentView() {
        super.setContentView(R.layout.activity_my_activities)
    }

    override fun prepareControlManager(): NativeControlImplManager {
        // The base registrations are kept, and five more are added. Dropping one would leave its
        // accessor below with no control to return.
        val ret = super.prepareControlManager()
        ret.addControl(R.id.settings_button, findViewById(R.id.settings_button))
        ret.addVerticalScrollLayout(R.id.stats_list, findViewById(R.id.stats_list))
        ret.addControl(R.id.stats_loading_indicator, findViewById(R.id.stats_loading_indicator))
        ret.addControl(R.id.activities_title_label, findViewById(R.id.activities_title_label))
        ret.addControl(R.id.stats_title_label, findViewById(R.id.stats_title_label))
        return ret
    }

    override fun createController(view: BasicListController.BasicListView<RecordedActivity>): BasicListController<RecordedActivity> {
        val mng = OndagoApplication.sharedInstance().engine
        // Passes this activity, which implements both BasicListView and MyActivitiesView, rather
        // than the view parameter. Arguments are positional and must match the constructor's
        // order.
        return MyActivitiesController(
            this, mng.navigationManager(), mng.resourceManager(), mng.authenticationManager(), mng.assetManager(), mng.genericBitmapFactory(), 
            mng.recordedActivityService(), mng.mapBundleDatasource(), mng.tokenResolver(), mng.networkManager(),
            mng.asyncManager(), mng.applicationConfiguration(), mng.analyticsManager(), mng.settingsManager(),
            mng.accessCodeManager(), mng.fileLocator(), mng.actionsManager(), mng.iapManager(), mng.alertManager(), mng.gpsTracker(),
            mng.timerFactory(),
            mng.bookingService(),
            mng.fileManager(),
            mng.environment(),
            mng.evoualaRestAPIService(),
            mng.mapSpecLoaderFactory(),
        )
    }
    

    /**
     * Reads from the manager built by prepareControlManager, using the id registered there.
     */
    override fun settingsButton(): ButtonControl =
        this.getControlManager().buttonControl(R.id.settings_button)

    override fun statsVSL(): VerticalScrollLayoutControl =
        this.getControlManager().verticalScrollLayoutControl(R.id.stats_list)

    override fun activitiesTitleLabel(): LabelControl =
        this.getControlManager().labelControl(R.id.activities_title_label)

    override fun statsLoadingIndicator(): LoadingIndicatorControl =
        this.getControlManager().loadingIndicatorControl(R.id.stats_loading_indicator)

    override fun statisticsTitleLabel(): LabelControl =
        this.getControlManager().labelControl(R.id.stats_title_label)
}
