/*
 * Supplies the message-specific parts of a generic detail screen: the form handler from the
 * factory, the screen titles, and the callbacks the base class invokes. After a message is loaded,
 * an unread one is flagged as read locally and saved for the user, and a failed save puts the flag
 * back. The invalid-form and save-succeeded hooks just finish at once through the callback they
 * receive.
 */
package com.raldelio.ondagocommon.application.message;

import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.barcode.scanner.BarcodeAnalyzer;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.messaging.Message;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MessageService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.BasicDetailController;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;

/**
 * Detail screen of a message of the signed-in user: its title and text. Opening an unread message
 * marks it as read.
 */
public class MessageDetailController extends BasicDetailController<Message> {

    private final MessageService messageService;
    private final FormHandlerFactory formHandlerFactory;

    public MessageDetailController(BasicDetailView basicDetailView,
                                   ResourceManager resourceManager,
                                   NavigationManager navigationManager,
                                   MessageService messageService,
                                   CameraManager cameraManager,
                                   BarcodeAnalyzer barcodeAnalyzer,
                                   VSLRowFactory vslRowFactory,
                                   FormHandlerFactory formHandlerFactory,
                                   SettingsManager settingsManager,
                                   AlertManager alertManager,
                                   RecordingSystem recordingSystem) {
        super(basicDetailView, resourceManager, navigationManager, cameraManager, barcodeAnalyzer, vslRowFactory, settingsManager, alertManager, recordingSystem);
        this.messageService = messageService;
        this.formHandlerFactory = formHandlerFactory;
    }

    @Override
    protected FormHandler<Message> getFormHandler() {
        // A new handler is requested from the factory on each call.
        return formHandlerFactory.createMessageFormHandler();
    }

    @Override
    protected void callActionAfterLoadOrCreateData(Message message) {
        // A null message or an already-read one is left alone, so no save is sent for it.
        if (message != null && !message.isMessageRead()) {
            // The flag is set before the save so the sent message carries it; the failure path
            // restores the local value.
            message.setMessageRead(true);
            messageService.saveMessageForUser(message, new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    // the message stays unread on the server; it is marked again when next opened
                    message.setMessageRead(false);
                }
            });
        }
    }

    @Override
    protected void handleInvalidForm(DoneCallback doneCallback) {
        // Completes immediately without any alert or extra handling of the invalid form.
        doneCallback.handleDone();
    }

    @Override
    protected void handleSaveDataSucceeded(DoneCallback doneCallback) {
        // Completes immediately, with no navigation or extra message after a save.
        doneCallback.handleDone();
    }

    @Override
    protected TextResource getNewDataTitle() {
        return MessageDetailResources.NEW_MESSAGE_TITLE;
    }

    @Override
    protected MultiValue<String> getTitleFromData(Message data) {
        // data must not be null. A message without a title falls back to the new-message text as a
        // MultiValue.
        return data.getTitle() != null ? data.getTitle() : MessageDetailResources.NEW_MESSAGE_TITLE.toMultiValue();
    }
}
