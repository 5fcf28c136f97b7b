/*
 * Implements FormHandler for Equipment records. It builds the equipment form from the server's
 * list of equipment types, and it loads, saves and deletes a record through EquipmentService. Each
 * callback-based service call is wrapped in a Promise that resolves with the result or rejects
 * with the service's OndagoError. Calls that need identity fetch the authenticated user from
 * AuthenticationManager at call time instead of storing it. The layout, foreign-list, field-event,
 * photo and video hooks are not customised here: each returns null or an already-resolved promise.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.equipment.EquipmentDetailResources;
import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.activity.Equipment;
import com.raldelio.ondagocommon.model.activity.EquipmentType;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.EquipmentService;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class EquipmentFormHandler implements FormHandler<Equipment> {

    private final AuthenticationManager authenticationManager;
    private final EquipmentService equipmentService;

    public EquipmentFormHandler(final AuthenticationManager authenticationManager,
                                final EquipmentService equipmentService) {
        this.authenticationManager = authenticationManager;
        this.equipmentService = equipmentService;

    }

    @Override
    public boolean isNewData(Equipment data) {
        // A record counts as new when it is absent or has no id yet. The blank Equipment that
        // loadData(null) creates is new, because nothing in this class sets its id.
        return (data == null) || (data.getId() == null);
    }

    @Override
    public Promise<Form> loadForm(Equipment data) {
        // The promise settles only after the equipment-type request answers. The form is rebuilt
        // from that list on every call and does not depend on the Equipment argument.
        return new Promise<>(callback -> {
            final BaseOndagoAPIService.ReadCallback<List<EquipmentType>> readCallback =
                    new BaseOndagoAPIService.ReadCallback<List<EquipmentType>>() {
                @Override
                public void handleSuccess(List<EquipmentType> data) {

                    // Name and note use the multilingual string format, while mileage is a
                    // LABEL-type field; none of the three has possible values.
                    final FormField ffName = new FormField(
                            "name",
                            FormField.Type.TEXT_INPUT,
                            EquipmentDetailResources.NAME_PLACE_HOLDER.toMultiValue(),
                            FormField.DataFormatType.MULTILINGUAL_STRING);

                    final FormField ffMileageMeters = new FormField(
                            "mileageMeters",
                            FormField.Type.LABEL,
                            EquipmentDetailResources.MILEAGE_LABEL.toMultiValue());

                    final FormField ffEquipmentType = new FormField(
                            "equipmentTypeId",
                            FormField.Type.SINGLE_SELECT,
                            EquipmentDetailResources.EQUIPMENT_TYPE_LABEL.toMultiValue());
                    // When the service returns a null list, no possible values are set on the type
                    // selector, and the form still resolves.
                    if(data != null){
                        List<FormFieldPossibleValue<?>> possibleValues = new ArrayList<>();
                        for(EquipmentType etFromAPI: data){
                            // Each equipment type becomes one option whose id and stored value are
                            // both the type's id, shown by its name. For example, a type with id X
                            // and name N yields id X, value X, display text N.
                            FormFieldPossibleValue ffpv = new FormFieldPossibleValue();
                            ffpv.setId(etFromAPI.getId());
                            ffpv.setValue(etFromAPI.getId());
                            ffpv.setDisplayValue(etFromAPI.getName());
                            possibleValues.add(ffpv);
                        }
                        ffEquipmentType.setPossibleValues(possibleValues);
                    }
                    final FormField ffNote = new FormField(
                            "note",
                            FormField.Type.MULTILINE_TEXT_INPUT,
                            EquipmentDetailResources.NOTE_LABEL.toMultiValue(),
                            FormField.DataFormatType.MULTILINGUAL_STRING);
                    // Sets the note box to ten lines of height.
                    ffNote.setNbLines(10);

                    // Only the name is mandatory, so type, note and mileage may be left empty.
                    ffName.setMandatory(true);

                    // Fields are collected in a fixed order: name, mileage, type, note.
                    final List<FormField> formFields = ArrayUtils.newList(
                            ffName,
                            ffMileageMeters,
                            ffEquipmentType,
                            ffNote);

                    final Form form = new Form();
                    form.setFields(formFields);

                    callback.resolve(form);
                }

                @Override
                public void handleFailure(OndagoError oError) {
                    // A failure to load the types rejects the whole form promise; no partial form
                    // is produced.
                    callback.reject(oError);
                }
            };

            equipmentService.loadAllEquipmentTypes(readCallback);
        });
    }

    @Override
    public Promise<Equipment> loadData(final String idData) {
        return new Promise<>(callback -> {
            // A null id is the create path: the promise resolves at once with a blank Equipment
            // and makes no service call.
            if(idData != null){
                final BaseOndagoAPIService.ReadCallback<Equipment> readCallbackLoadEquipment =
                        new BaseOndagoAPIService.ReadCallback<Equipment>() {
                    @Override
                    public void handleSuccess(Equipment data) {
                        callback.resolve(data);
                    }

                    @Override
                    public void handleFailure(OndagoError oError) {
                        callback.reject(oError);
                    }
                };
                // The user is read at the moment of the call, so a sign-in change between calls
                // affects the next load.
                final AuthenticatedUser authUser = this.authenticationManager.getAuthenticatedUser();
                this.equipmentService.loadEquipment(authUser, idData, readCallbackLoadEquipment);
            } else {
                callback.resolve(new Equipment());
            }
        });
    }

    @Override
    public void prepareDataFieldValue(Equipment data, FormField ff) {
        // Nothing
    }

    @Override
    public Promise<Equipment> saveData(final Equipment data, final Form form) {
        // The form argument is not consulted; only the Equipment object is sent to the service.
        return new Promise<>(callback -> {
            AuthenticatedUser authUser =
                    authenticationManager.getAuthenticatedUser();

            BaseOndagoAPIService.WriteCallback writeCallbackSaveEquipment = new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                    // Resolves with the same instance that was passed in, not with an object
                    // returned by the service.
                    callback.resolve(data);
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.reject(ondagoError);
                }
            };

            equipmentService.saveEquipment(authUser, data, writeCallbackSaveEquipment);
        });
    }

    @Override
    public Promise<Void> deleteData(final Equipment data) {
        return new Promise<>(callback -> {
            // A null record resolves successfully without a service call, so deleting nothing
            // counts as success.
            if(data != null){
                AuthenticatedUser authUser =
                        authenticationManager.getAuthenticatedUser();

                BaseOndagoAPIService.WriteCallback writeCallbackDeleteEquipment = new BaseOndagoAPIService.WriteCallback() {

                    @Override
                    public void handleSuccess() {
                        callback.resolve(null);
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {
                        callback.reject(ondagoError);
                    }
                };

                // Only the id is sent to the service. A record whose id is still null reaches
                // deleteEquipment with a null id.
                equipmentService.deleteEquipment(authUser, data.getId(), writeCallbackDeleteEquipment);
            } else {
                callback.resolve(null);
            }
        });
    }

    @Override
    public Promise<Void> adjustVSLContent(final Equipment data,
                                          final Form form,
                                          final VerticalScrollLayoutControl vslCtl,
                                          final EditMapWorkflowController editMapWorkflowController) {
        // An already-resolved promise, so callers continue at once with no extra rows added.
        return Promise.resolve(null);
    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(final Form form,
                                                                             final Equipment data,
                                                                             final ForeignListPreClickDefaultCallback.ForeignListSaveFormController saveFormController) {
        // Returning null means no save check is offered before foreign lists for equipment.
        return null;
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(final FormField ff,
                                                              final Equipment data) {
        // Returning null means no field-event processor is supplied for any equipment field.
        return null;
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(final VSLImageGalleryRow row,
                                                              final FormField formField,
                                                              final Equipment data) {
        // The photo and video helpers below return null for every field.
        return null;
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(final VSLVideoRecordGalleryRow row,
                                                                          final FormField formField,
                                                                          final Equipment data) {
        return null;
    }
}
