/*
 * Declares the operations through which form-backed records of one type are loaded, saved, deleted
 * and laid out, each returning a Promise. It also declares synchronous hooks that prepare field
 * values and supply per-field event processors, foreign-list click callbacks, and photo and video
 * helpers. Implementations decide where the data is stored and how the form is obtained.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;

/**
 * DATA_TYPE ties every method to one FormModelObject subtype, so the value a handler's loadData
 * resolves to can be passed straight back to its saveData, deleteData and field hooks.
 */
public interface FormHandler<DATA_TYPE extends FormModelObject> {
    Promise<Form> loadForm(DATA_TYPE data);
    Promise<DATA_TYPE> loadData(String dataType);
    /**
     * Takes the Form as well as the data and resolves to a DATA_TYPE rather than Void, so an
     * implementation may hand back a different instance from the one passed in.
     */
    Promise<DATA_TYPE> saveData(DATA_TYPE data, Form form);
    Promise<Void> deleteData(DATA_TYPE data);
    Promise<Void> adjustVSLContent(DATA_TYPE data, Form form, VerticalScrollLayoutControl verticalScrollLayoutControl, EditMapWorkflowController editMapWorkflowController);
    /**
     * This is the only query here that answers synchronously, without a Promise.
     */
    boolean isNewData(DATA_TYPE data);

    void prepareDataFieldValue(DATA_TYPE data, FormField formField);
    FormFieldEventProcessor getFormFieldEventProcessor(FormField formField, DATA_TYPE data);
    VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form form, DATA_TYPE data,
                                                                             ForeignListPreClickDefaultCallback.ForeignListSaveFormController saveFormController);
    BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow galleryRow, FormField formField,
                                                              DATA_TYPE data);
    BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow vslVideoRecordGalleryRow,
                                                                          FormField field, DATA_TYPE data);
}
