/*
 * Builds the Message detail screen's controller, handing it the view and services taken from the
 * application-wide engine returned by OndagoApplication.sharedInstance().
 */
package com.zaltavik.ondago.application.message

import com.raldelio.ondagocommon.application.message.MessageDetailController
import com.raldelio.ondagocommon.model.messaging.Message
import com.raldelio.ondagocommon.ui.controller.BasicDetailController
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.ui.controller.BasicDetailActivity

class MessageDetailActivity : BasicDetailActivity<Message>() {

    override fun createController(view: BasicDetailController.BasicDetailView): BasicDetailController<Message> {

        val mng = OndagoApplication.sharedInstance().engine
        // Arguments are positional, so their order must match the MessageDetailController
        // constructor.
        return MessageDetailController(view, mng.resourceManager(), mng.navigationManager(), mng.messageService(), mng.cameraManager(), mng.barcodeAnalyzer(), mng.vslRowFactory(), mng.formHandlerFactory(), mng.settingsManager(), mng.alertManager(), mng.recordingSystem())
    }
}
