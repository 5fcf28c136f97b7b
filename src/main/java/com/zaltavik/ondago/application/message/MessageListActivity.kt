/*
 * Shows a list of Message items. The base list activity builds the screen, and this class only
 * switches off the hamburger menu and supplies a MessageListController wired to engine services.
 */
package com.zaltavik.ondago.application.message

import android.os.Bundle
import com.raldelio.ondagocommon.application.message.MessageListController
import com.raldelio.ondagocommon.model.messaging.Message
import com.raldelio.ondagocommon.ui.controller.BasicListController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.ui.controller.BasicListActivity

class MessageListActivity : BasicListActivity<Message>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the flag is already false when the base class's creation
        // code runs.
        isHamburgerMenuAllowed = false
        super.onCreate(savedInstanceState)
    }

    override fun createController(view: BasicListController.BasicListView<Message>): BasicListController<Message> {
        val mng = OndagoApplication.sharedInstance().engine

        // Every argument is positional and must follow the MessageListController constructor's
        // order. The final parameter is passed as null rather than taken from the engine.
        return MessageListController(
            view,
            mng.resourceManager(),
            mng.messageService(),
            mng.authenticationManager(),
            mng.navigationManager(),
            mng.assetManager(),
            mng.genericBitmapFactory(), 
            mng.networkManager(),
            mng.asyncManager(),
            mng.applicationConfiguration(),
            mng.analyticsManager(),
            mng.settingsManager(), 
            mng.accessCodeManager(),
            mng.fileLocator(),
            mng.actionsManager(),
            mng.iapManager(),
            mng.alertManager(),
            mng.gpsTracker(),
            mng.timerFactory(),
            mng.bookingService(),
            mng.fileManager(),
            mng.environment(),
            null
        )
    }
}
