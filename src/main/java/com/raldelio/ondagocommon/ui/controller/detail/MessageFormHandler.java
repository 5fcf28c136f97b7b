/*
 * Serves messages to the generic form workflow. It builds a fixed two-label form, and it loads,
 * saves and deletes Message objects through MessageService, turning each service callback into a
 * Promise that resolves on success and rejects with the OndagoError on failure. Loading and
 * deleting pass the user from AuthenticationManager to the service, while saving passes only the
 * message. The VSL, foreign-list, field-event, photo and video hooks have no behaviour: they
 * return null or do nothing.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.application.message.MessageDetailResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.messaging.Message;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MessageService;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.utils.ArrayUtils;

public class MessageFormHandler
        implements FormHandler<Message> {
    /**
     * MessageService linked to this Form
     */
    private final MessageService messageService;
    /**
     * AuthenticationManager
     */
    private final AuthenticationManager authenticationManager;

    /**
     * Create a new FormHandler
     *
     * @param messageService the message service
     * @param authenticationManager the authenticationManager
     */
    public MessageFormHandler(MessageService messageService,
                              AuthenticationManager authenticationManager) {
        // Both collaborators are stored as given, with no null check; every data method uses
        // messageService, and loadData and deleteData also call authenticationManager.
        this.messageService = messageService;
        this.authenticationManager = authenticationManager;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNewData(Message data) {
        // A null message counts as new, as does one without an id, so a missing message never
        // reaches getId.
        return data == null || data.getId() == null;
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Form> loadForm(final Message data) {
        // The form does not depend on data. Every call builds a fresh Form with a "title" label
        // and then a "message" label, and resolves at once without calling a service.
        Form form = new Form();
        FormField f = new FormField("title", FormField.Type.LABEL, MessageDetailResources.TITLE_LABEL.toMultiValue());
        FormField f2 = new FormField("message", FormField.Type.LABEL, MessageDetailResources.MESSAGE_LABEL.toMultiValue());
        form.setFields(ArrayUtils.newList(new FormField[]{f, f2}));
        return Promise.resolve(form);
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Message> loadData(final String id) {
        return new Promise<>(callback -> {
            // With a null id nothing is requested and the promise resolves with null, which
            // isNewData treats as new data.
            if(id != null) {
                // The user is read when loading starts, not at construction.
                AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
                messageService.loadMessage(authenticatedUser, id, new BaseOndagoAPIService.ReadCallback<Message>() {
                    @Override
                    public void handleSuccess(Message data) {
                        callback.resolve(data);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.reject(error);
                    }
                });
            }
            else {
                callback.resolve(null);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Message> saveData(final Message data, final Form form) {
        return new Promise<>(callback -> {
            // Unlike load and delete, no user is passed here; the service receives only the
            // message.
            messageService.saveMessageForUser(data, new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                    // WriteCallback carries no result, so the promise resolves with the same
                    // Message instance that was passed in, not with data returned by the service.
                    callback.resolve(data);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    /**
     * {@inheritDoc}
     */
    public Promise<Void> deleteData(final Message data) {
        return new Promise<>(callback -> {
            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            // data must be non-null because its id is read directly; a null id is handed to the
            // service unchanged.
            messageService.deleteMessage(authenticatedUser, data.getId(), new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                    callback.resolve(null);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    protected MultiValue<String> getButtonTitle(Message data) {
        // Picks the label of the toggle action: a message already read gets the unread label, and
        // an unread one gets the read label.
        if(data.isMessageRead()){
            return MessageDetailResources.UNREAD_BUTTON.toMultiValue();
        }
        else{
            return MessageDetailResources.READ_BUTTON.toMultiValue();
        }
    }

    @Override
    public Promise<Void> adjustVSLContent(Message data, Form form, VerticalScrollLayoutControl vslControl, EditMapWorkflowController controller) {
        // No VSL content is adjusted for messages, and the method returns null.
        return null;
    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form form, Message formData, ForeignListPreClickDefaultCallback.ForeignListSaveFormController formController) {
        // Messages use no foreign-list pre-click, field event processing, or photo and video
        // helpers; each of these hooks returns null.
        return null;
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(FormField field, Message currentAnnotation) {
        return null;
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow imageGalleryRow, final FormField field, Message currentAnnotation) {
        return null;
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow videoRecordGalleryRow, final FormField field, Message currentAnnotation) {
        return null;
    }

    /**
     * Message fields need no value preparation, so this is empty.
     */
    @Override
    public void prepareDataFieldValue(Message currentAnnotation, FormField field) {

    }
}
