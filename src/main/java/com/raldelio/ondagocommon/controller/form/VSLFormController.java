/*
 * Keeps a vertical scroll layout in step with a form. It creates one row per form field, binds
 * each form row to a FormFieldValue through a FormBinding, and keeps the rows, the bindings and
 * the value list as shared state. Rows and bindings can come from a Form and its saved values, or
 * they can be passed in ready-made. setupForMapObject loads the form and then the map object's
 * values through FormService before calling setup, and saveFormForMapObject sends the edited value
 * list back. unsetup unbinds every binding, empties the layout and forgets the form and values.
 */
package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.controller.form.model.FormFieldValueListFormModel;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormUIHookRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.DetailDataController;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Deprecated
@SuppressWarnings("unchecked")
public class VSLFormController {
    private final FormService formService;
    private final VSLRowFactory vslRowFactory;
    private final VerticalScrollLayoutControl vsl;
    private final Form.UIHook uiHook;
    private Form form;
    private List<FormFieldValue> values;
    private List<VSLRow> rows;
    private List<FormBinding<FormFieldValue, ?, ?>> bindings;

    public VSLFormController(FormService formService, VSLRowFactory vslRowFactory, VerticalScrollLayoutControl vsl, Form.UIHook uiHook) {
        this.formService = formService;
        this.vslRowFactory = vslRowFactory;
        this.vsl = vsl;
        this.uiHook = uiHook;
        rows = new ArrayList<>();
        bindings = new ArrayList<>();
    }

    /**
     * Existing values are reused in place and missing ones are appended. A non-null list passed in
     * is therefore the same list that the bindings edit and that saveFormForMapObject later sends.
     */
    public void setup(Form form, List<FormFieldValue> values, FormFieldEventProcessor formFieldEventProcessor, TokenDataObject contextTokenDataObject) {
        // Teardown here depends only on a previous Form. The row-list overload leaves form null,
        // so the rows it added are not cleared by this check.
        if (this.form != null) {
            unsetup();
        }
        this.form = form;
        this.values = values;
        if (this.values == null) {
            this.values = new ArrayList<>();
        }
        if (form != null && form.getFields() != null) {
            // new rows are inserted before the UI hook row, if there is one
            VSLRow hookRow = null;
            // The hook row is looked up once, before any field rows are added. Each field row is
            // then inserted just ahead of the same anchor, which keeps the form's field order:
            // fields A and B give A, B, hook.
            if (uiHook != null) {
                hookRow = findUIHookRow(uiHook);
            }
            for (FormField field : form.getFields()) {
                FormFieldValue value = findOrCreateValueForField(field);
                addVSLRow(field, value, hookRow, formFieldEventProcessor, contextTokenDataObject);
            }
        }
        if (formFieldEventProcessor != null) {
            // This is done after the loop so that the model wraps the list that already includes
            // the values created for fields that had none.
            formFieldEventProcessor.setFormObjectModel(new FormFieldValueListFormModel(this.values));
        }
    }

    /**
     * Always clears first. It then adds each non-null row to the layout and binds each non-null
     * binding, calling refreshValue straight after bind. Row and binding are handled
     * independently, so a FormRow may carry only one of them.
     */
    public void setup(List<DetailDataController.FormRow> formRows) {
        this.unsetup();

        if (formRows != null) {
            for (DetailDataController.FormRow formRow : formRows) {
                VSLRow row = formRow.getRow();
                if (row != null) {
                    rows.add(formRow.getRow());
                    this.vsl.addRow(row);
                }

                FormBinding<FormFieldValue, ?, ?> binding = UnsafeCastUtils.cast(formRow.getBinding());
                if (binding != null) {
                    bindings.add(binding);
                    binding.bind();
                    binding.refreshValue();
                }
            }
        }
    }

    /**
     * Calls refreshValue on every current binding, in the order the bindings were added.
     */
    public void refreshValues() {
        for (FormBinding<FormFieldValue, ?, ?> binding : bindings) {
            binding.refreshValue();
        }
    }

    @Deprecated
    public void setupForMapObject(final String publisherId, final String mapObjectId, Form.UIHook uiHook, final String locale
            , final FormFieldEventProcessor formFieldEventProcessor, final TokenDataObject contextTokenDataObject) {
        if (publisherId != null) {
            // The two loads are chained because the values request needs the id of the loaded
            // form. A null form or a null mapObjectId ends the chain without calling setup, and a
            // failure from either load leaves the controller as it was.
            formService.loadForm(publisherId, Form.Type.MAP_OBJECT, uiHook, locale, new BaseOndagoAPIService.ReadCallback<Form>() {
                @Override
                public void handleSuccess(final Form formData) {
                    if (formData != null && mapObjectId != null) {
                        formService.loadMapObjectFormFieldValues(
                                    publisherId
                                    , mapObjectId
                                    , formData.getId()
                                    , new BaseOndagoAPIService.ReadCallback<List<FormFieldValue>>() {
                                        @Override
                                        public void handleSuccess(List<FormFieldValue> result) {
                                            VSLFormController.this.setup(formData, result, formFieldEventProcessor, contextTokenDataObject);
                                        }
                                        @Override
                                        public void handleFailure(OndagoError error) {
                                        }
                                    }
                            );
                    }

                }
                @Override
                public void handleFailure(OndagoError error) {
                }
            });

        }
    }

    /**
     * After this, form and values are null, so getValues returns null and saveFormForMapObject
     * only reports success until the next setup.
     */
    public void unsetup() {
        vsl.removeAllRows();
        rows.clear();

        for (FormBinding<FormFieldValue, ?, ?> binding : bindings) {
            binding.unbind();
        }

        bindings.clear();
        form = null;
        values = null;
    }

    /**
     * Saves only when a form and values are set up and both ids are given. Otherwise it reports
     * success straight to a non-null callback, so callers get a single completion path whether or
     * not anything was saved.
     */
    public void saveFormForMapObject(String publisherId, String mapObjectId, BaseOndagoAPIService.WriteCallback writeCallback) {
        if (form != null && values != null && publisherId != null && mapObjectId != null) {

            formService.saveMapObjectFormFieldValues(
                        publisherId
                        , mapObjectId
                        , values
                        , writeCallback
                    );

        } else if (writeCallback != null){
            writeCallback.handleSuccess();
        }
    }

    public List<VSLRow> getRows() {
        return rows;
    }

    public List<FormBinding<FormFieldValue, ?, ?>> getBindings() {
        return bindings;
    }

    public List<FormFieldValue> getValues() {
        return values;
    }

    /**
     * Returns the first value whose formFieldId matches. A field with no id never matches and
     * always gets a fresh value. A new value gets a random UUID id, the current form's id and the
     * field's id, and is appended to the shared list.
     */
    private FormFieldValue findOrCreateValueForField(FormField field) {
        if (field != null && field.getId() != null) {
            for (FormFieldValue value : values) {
                if (field.getId().equals(value.getFormFieldId())) {
                    return value;
                }
            }
        }

        FormFieldValue value = new FormFieldValue();
        value.setId(UUID.randomUUID().toString());
        value.setFormId(form.getId());
        value.setFormFieldId(field.getId());
        values.add(value);

        return value;
    }

    private void addVSLRow(
            final FormField field
            , FormFieldValue value
            , VSLRow hookRow
            , final FormFieldEventProcessor formFieldEventProcessor
            , TokenDataObject contextTokenDataObject
    ) {
        // When the factory returns null, the field is skipped entirely and no row, binding or
        // listener is added for it.
        final VSLRow vslRow = (VSLRow) vslRowFactory.createRowFromFormField(field, contextTokenDataObject);
        if (vslRow != null) {
            FormBinding<FormFieldValue, ?, ?> binding = null;

            // Only VSLFormRow rows get a binding, bound through the property name "value" together
            // with the field's default value and its force flag. Other rows are added to the
            // layout without a binding.
            if (vslRow instanceof VSLFormRow) {
                binding = vslRowFactory.createBindingFromVSLRow(
                        vslRow
                        , "value"
                        , value
                        , field.getDefaultValue()
                        , field.forceDefaultValue()
                );
            }

            if (binding != null) {
                bindings.add(binding);
                binding.bind();

                // The listener forwards the changed value to the event processor once for each
                // non-null action, in the field's list order. The field's action list is read
                // again on every change.
                if (field.getOnValueChangedEventActions() != null && formFieldEventProcessor != null) {
                    binding.addValueChangedListener(new FormBinding.ValueChangedListener() {
                        @Override
                        public void handleValueChanged(Object param) {
                            for (final FormFieldEventAction onValueChangedEventAction : field.getOnValueChangedEventActions()) {
                                if (onValueChangedEventAction != null) {
                                    formFieldEventProcessor.handleEvent(onValueChangedEventAction, param);
                                }
                            }
                        }
                    });
                }
            }

            // The row is recorded whether or not it received a binding.
            rows.add(vslRow);

            if (hookRow != null) {
                vsl.insertRowBefore(vslRow, hookRow);
            } else {
                vsl.addRow(vslRow);
            }
        }
    }

    /**
     * Returns the first VSLFormUIHookRow in the layout whose hook equals the one requested, or
     * null when none does.
     */
    private VSLRow findUIHookRow(Form.UIHook uiHook) {
        VSLRow result = null;

        final List<VSLRow> rows = vsl.getRows();
        for (VSLRow row : rows) {
            if (row instanceof VSLFormUIHookRow) {
                VSLFormUIHookRow hookRow = (VSLFormUIHookRow)row;
                if (uiHook.equals(hookRow.getUiHook())) {
                    result = row;
                    break;
                }
            }
        }

        return result;
    }
}
