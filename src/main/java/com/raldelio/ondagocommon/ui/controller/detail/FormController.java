/*
 * Turns a form definition into scroll-layout rows and data bindings for one data object, then
 * drives them through their lifecycle. loadForm builds the rows and bindings into a PreparedForm,
 * bind adds the rows to a VerticalScrollLayoutControl and activates the bindings, validateForm and
 * saveData act on them, and unbind removes them again. The FormHandler supplies storage, the form
 * definition and per-field helpers; most operations reject with formHandlerNull when it is absent.
 * Forms marked auto-saved share one Timer and one pending TimerTask, so edits on any binding
 * postpone a single debounced save.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.controller.form.FormBinding;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;
import com.raldelio.ondagocommon.model.form.FormTab;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FormController<DATA_TYPE extends FormModelObject> {

    /**
     * Milliseconds, as Timer.schedule takes them: a save runs 1.5 s after the last value change.
     */
    private static final int AUTO_SAVE_DELAY = 1500;

    /**
     * Result of loadForm. unsetup unbinds every binding and empties both lists, after which the
     * form has nothing left to bind.
     */
    public static class PreparedForm<DATA_TYPE extends FormModelObject> {

        private final Form form;

        private final List<FormBinding<DATA_TYPE, ?, ?>> bindings;

        private final List<VSLRow> rows;

        public PreparedForm(Form form, List<FormBinding<DATA_TYPE, ?, ?>> bindings, List<VSLRow> rows) {
            this.form = form;
            this.bindings = bindings;
            this.rows = rows;
        }

        public Form getForm() {
            return form;
        }

        public List<FormBinding<DATA_TYPE, ?, ?>> getBindings() {
            return bindings;
        }

        public List<VSLRow> getRows() {
            return rows;
        }

        public void unsetup() {
            if (bindings != null) {
                for (FormBinding binding : bindings) {
                    binding.unbind();
                }
            }
            // Both lists are cleared outside the null check, so they are expected to be non-null
            // and mutable, as the ArrayLists built by loadForm are.
            rows.clear();
            bindings.clear();
        }
    }

    private final VSLRowFactory vslRowFactory;

    private final SettingsManager settingsManager;

    private final FormHandler<DATA_TYPE> formHandler;

    private final ForeignListPreClickDefaultCallback.ForeignListSaveFormController foreignListSaveFormController;

    /**
     * One Timer per controller. Auto-saves run on its background thread, not on the thread that
     * changed the value.
     */
    private Timer asyncSaveTimer = new Timer();

    /**
     * The single pending auto-save. It is shared by all bindings, so a change on any field cancels
     * and replaces it.
     */
    private TimerTask saveTask = null;

    public FormController(VSLRowFactory vslControlFactory,
                          SettingsManager settingsManager, FormHandler<DATA_TYPE> formHandler,
                          ForeignListPreClickDefaultCallback.ForeignListSaveFormController formController) {
        this.vslRowFactory = vslControlFactory;
        this.settingsManager = settingsManager;
        this.formHandler = formHandler;
        this.foreignListSaveFormController = formController;
    }

    public boolean isNewData(DATA_TYPE data) {
        // With no handler the data counts as existing, so createBinding then offers no default
        // values.
        return formHandler != null ? formHandler.isNewData(data) : false;
    }

    public Promise<DATA_TYPE> loadData(String dataId) {
        return formHandler != null ? formHandler.loadData(dataId) : Promise.reject(OndagoErrors.formHandlerNull());
    }

    public Promise<PreparedForm<DATA_TYPE>> loadForm(final DATA_TYPE dataObject) {
        // The handler's form promise is chained; its failure rejects the returned promise with the
        // same error.
        return formHandler != null ? new Promise<>(callback -> {
            formHandler.loadForm(dataObject).then(form -> {
                List<FormBinding<DATA_TYPE, ?, ?>> bindings = new ArrayList<>();
                List<VSLRow> rows = new ArrayList<>();
                if (form != null) {
                    List<FormField> formFields = form.getFields();
                    if (formFields != null) {
                        for (FormField formField : formFields) {
                            VSLRow row = createVSLRowForFormField(form, formField, dataObject);
                            // Only VSLFormRow rows take the mandatory flag; other row types are
                            // added without it.
                            if (formField.isMandatory()) {
                                if (row instanceof VSLFormRow) {
                                    ((VSLFormRow) row).setMandatory(true);
                                }
                            }
                            if (row != null) {
                                rows.add(row);
                                // Fields that disallow binding still get a visible row, but no
                                // binding, so they are neither validated nor auto-saved.
                                if (formField.isBindingAllowed()) {
                                    FormBinding<DATA_TYPE, ?, ?> binding = createBinding(row, formField, dataObject, formHandler.getFormFieldEventProcessor(formField, dataObject));
                                    if (binding != null) {
                                        bindings.add(binding);
                                    }
                                }
                            }
                            // Runs for every field, including fields whose row came back null.
                            formHandler.prepareDataFieldValue(dataObject, formField);
                        }
                    }
                    // Listeners are attached after all bindings exist, so each auto-save validates
                    // the complete list.
                    if (form.isAutoSaved()) {
                        setupAutoSave(bindings, dataObject, form);
                    }
                }

                // form may be null here. reorderRowsByTab then copies the rows unchanged, and the
                // PreparedForm carries a null form and empty lists.
                List<VSLRow> newRows = reorderRowsByTab(form, rows);
                callback.resolve(new PreparedForm<>(form, bindings, newRows));
            }).error(e -> callback.reject(e));
        }) : Promise.reject(OndagoErrors.formHandlerNull());
    }

    /**
     * Rows are added before adjustVSLContent so the handler can work on them in place. The locale
     * is set on each binding before bind(). The promise resolves once bindings are bound, without
     * chaining the adjustVSLContent promise. A null control or prepared form resolves without
     * doing anything.
     */
    public Promise<Void> bind(VerticalScrollLayoutControl vslControl, PreparedForm<DATA_TYPE> preparedForm, DATA_TYPE dataObject,
                              EditMapWorkflowController workflowController) {
        return new Promise<>(callback -> {
            if (vslControl != null && preparedForm != null) {
                List<VSLRow> rows = preparedForm.getRows();
                if (rows != null) {
                    vslControl.addAllRows(rows);
                }
                adjustVSLContent(dataObject, preparedForm.getForm(), vslControl, workflowController);
                String locale = settingsManager.getContentDisplayLanguage();
                List<FormBinding<DATA_TYPE, ?, ?>> bindings = preparedForm.getBindings();
                if (bindings != null) {
                    for (FormBinding binding : bindings) {
                        binding.setLocale(locale);
                        binding.bind();
                    }
                }
            }
            callback.resolve(null);
        });
    }

    /**
     * Unlike PreparedForm.unsetup, the lists are kept, so the same PreparedForm can be bound again
     * later.
     */
    public Promise<Void> unbind(VerticalScrollLayoutControl vslControl, PreparedForm<DATA_TYPE> preparedForm) {
        return new Promise<>(callback -> {
            if (vslControl != null && preparedForm != null) {
                List<VSLRow> rows = preparedForm.getRows();
                if (rows != null) {
                    for (VSLRow row : rows) {
                        vslControl.removeRow(row);
                    }
                }
                List<FormBinding<DATA_TYPE, ?, ?>> bindings = preparedForm.getBindings();
                if (bindings != null) {
                    for (FormBinding binding : bindings) {
                        binding.unbind();
                    }
                }
            }
            callback.resolve(null);
        });
    }

    private Promise<Void> adjustVSLContent(DATA_TYPE dataObject, Form form, VerticalScrollLayoutControl vslControl,
                                           EditMapWorkflowController workflowController) {
        return formHandler.adjustVSLContent(dataObject, form, vslControl, workflowController);
    }

    /**
     * Every binding is validated even after one fails, so each field gets its own check. The
     * result is false if any binding fails; a null prepared form or an empty list resolves true.
     */
    public Promise<Boolean> validateForm(PreparedForm<DATA_TYPE> preparedForm) {
        return new Promise<>(callback -> {
            boolean valid = true;
            if (preparedForm != null) {
                List<FormBinding<DATA_TYPE, ?, ?>> bindings = preparedForm.getBindings();
                if (bindings != null && bindings.size() > 0) {
                    for (FormBinding binding : bindings) {
                        if (binding != null) {
                            boolean res = binding.validate();
                            if (!res) {
                                valid = false;
                            }
                        }
                    }
                }
            }
            callback.resolve(valid);
        });
    }

    public Promise<DATA_TYPE> saveData(final DATA_TYPE data, PreparedForm<DATA_TYPE> preparedForm) {
        return formHandler != null ? new Promise<>(callback -> {
            if (preparedForm != null) {
                Form form = preparedForm.getForm();
                // After a successful save, each foreign-list row is given the value read from the
                // saved map, if that field is present. Other row types are left untouched.
                formHandler.saveData(data, form).then(data2 -> {
                    List<VSLRow> rows = preparedForm.getRows();
                    if (rows != null) {
                        for (VSLRow row : rows) {
                            if (row instanceof VSLForeignListRow) {
                                if (data2.hasField("")) {
                                    ((VSLForeignListRow) row).setValue(data2.get(""));
                                }
                            }
                        }
                    }
                    callback.resolve(data2);
                }).error(e -> callback.reject(e));
            } else {
                // Without a PreparedForm there is no Form to hand to the handler, so the save is
                // rejected before any storage call.
                callback.reject(new OndagoError("prepared_form_missing", null));
            }
        }) : Promise.reject(OndagoErrors.formHandlerNull());
    }

    public Promise<Void> deleteData(final DATA_TYPE data) {
        return formHandler != null ? formHandler.deleteData(data) : Promise.reject(OndagoErrors.formHandlerNull());
    }

    /**
     * Copies each key entry onto the data object as an attribute. Nothing happens when dataObject
     * is null.
     */
    public void fillData(DATA_TYPE dataObject, Map<String, String> keyData) {
        if (dataObject != null) {
            for (Map.Entry<String, String> entry : keyData.entrySet()) {
                String attributeName = entry.getKey();
                String value = entry.getValue();
                value = value.replaceAll("", "");
                // Empty values are skipped, so they never overwrite an attribute already set on
                // the object.
                if (!value.isEmpty()) {
                   dataObject.set(attributeName, value);
                }
            }
        }
    }

    /**
     * The token view of the data is rebuilt for each field and handed to the factory. Only the
     * first matching row type gets its extra setup; rows of other types are returned as the
     * factory built them.
     */
    private VSLRow createVSLRowForFormField(Form form, FormField formField, DATA_TYPE dataObject) {
        TokenDataObject tokenDataObject = transformToTokenDataObject(dataObject);
        VSLRow vslRow = (VSLRow) vslRowFactory.createRowFromFormField(formField, tokenDataObject);
        if (vslRow instanceof VSLForeignListRow) {
            setupVSLForeignListRow((VSLForeignListRow) vslRow, form, dataObject);
        } else if (vslRow instanceof VSLImageGalleryRow) {
            setupVSLImageGalleryRow((VSLImageGalleryRow) vslRow, formField, dataObject);
        } else if (vslRow instanceof VSLVideoRecordGalleryRow) {
            setupVSLVideoRecordGalleryRow((VSLVideoRecordGalleryRow) vslRow, formField, dataObject);
        } else if (vslRow instanceof VSLSelectorRow) {
            setupVSLSelectorRow((VSLSelectorRow) vslRow, formField);
        }

        return vslRow;
    }

    private void setupVSLForeignListRow(VSLForeignListRow row, Form form, DATA_TYPE dataObject) {
        row.setPreClickCallback(formHandler.getForeignListPreClickCallback(form, dataObject, foreignListSaveFormController));
    }

    private void setupVSLImageGalleryRow(VSLImageGalleryRow row, FormField formField, DATA_TYPE dataObject) {
        row.setHelper(formHandler.getPhotoControllerHelper(row, formField, dataObject));
    }

    private void setupVSLVideoRecordGalleryRow(VSLVideoRecordGalleryRow row, FormField formField, DATA_TYPE dataObject) {
        row.setHelper(formHandler.getVideoRecordControllerHelper(row, formField, dataObject));
    }

    /**
     * Each of the three converters is copied only when the field defines it; an unset converter
     * leaves the row's own setting in place. One local variable is reused for all three.
     */
    private void setupVSLSelectorRow(VSLSelectorRow<?, ?> row, FormField formField) {
        VSLSelectorRow.ValueConverter converter = formField.getPossibleValueToValueConverter();
        if (converter != null) {
            row.setPossibleValueToValueConverter((VSLSelectorRow.ValueConverter) UnsafeCastUtils.cast(converter));
        }
        converter = formField.getPossibleValueToDisplayValueConverter();
        if (converter != null) {
            row.setPossibleValueToDisplayValueConverter((VSLSelectorRow.ValueConverter) UnsafeCastUtils.cast(converter));
        }
        converter = formField.getValueToDisplayValueConverter();
        if (converter != null) {
            row.setValueToDisplayValueConverter((VSLSelectorRow.ValueConverter) UnsafeCastUtils.cast(converter));
        }
    }

    private FormBinding<DATA_TYPE, ?, ?> createBinding(VSLRow row, final FormField formField, DATA_TYPE dataObject,
                                                       final FormFieldEventProcessor formFieldEventProcessor) {
        // A default value is offered only for new data, so existing records keep their stored
        // values. forceDefaultValue is passed in either case.
        FormBinding<DATA_TYPE, ?, ?> binding = (FormBinding<DATA_TYPE, ?, ?>) vslRowFactory.createBindingFromVSLRow(row, formField.getId(),
                dataObject, isNewData(dataObject) ? formField.getDefaultValue() : null, formField.forceDefaultValue());
        // Event actions are wired only when the field has actions and the handler gave a
        // processor. FirebaseFormHandler returns no processor, so its forms run no actions.
        if (binding != null && formField.getOnValueChangedEventActions() != null && formFieldEventProcessor != null) {
            binding.addValueChangedListener(new FormBinding.ValueChangedListener() {
                @Override
                public void handleValueChanged(Object newValue) {
                    // The action list is read again on every change, and null entries are skipped.
                    for (FormFieldEventAction action : formField.getOnValueChangedEventActions()) {
                        if (action != null) {
                            formFieldEventProcessor.handleEvent(action, newValue);
                        }
                    }
                }
            });
        }

        // This listener does not depend on the event processor and is added alongside any action
        // listener.
        final FormField.OnValueChangedListener valueChangedListener = formField.getOnValueChangedListener();
        if (binding != null && valueChangedListener != null) {
            binding.addValueChangedListener(newValue -> {
                valueChangedListener.onValueChanged(formField, newValue);
            });
        }
        return binding;
    }

    /**
     * Returns null for other types. Example: a JSONMap holding a "properties" map is wrapped as
     * that nested map, while a map without it is wrapped as a whole.
     */
    private TokenDataObject transformToTokenDataObject(DATA_TYPE dataObject) {
        TokenDataObject tokenDataObject = null;
        if (dataObject instanceof TokenDataObject) {
            tokenDataObject = (TokenDataObject) dataObject;
        } else if (dataObject instanceof MapObjectMapElement) {
            tokenDataObject = ((MapObjectMapElement) dataObject).getMapObject();
        } else if (dataObject instanceof JSONMap) {
            JSONMap dataObjectAsMap = null;
            if (dataObject.hasField("properties")) {
                dataObjectAsMap = ((JSONMap) dataObject).getMap("properties");
            } else {
                dataObjectAsMap = (JSONMap) dataObject;
            }
            tokenDataObject = new JSONMapTokenDataObject(dataObjectAsMap);
        }
        return tokenDataObject;
    }

    public void reset() {

    }

    /**
     * Example: a change at 0 ms schedules a save at 1500 ms. A second change at 1000 ms cancels it
     * and schedules one at 2500 ms. When a task runs and any binding fails validation, the whole
     * save is skipped. The promise returned by saveData is not observed, so save failures go
     * unreported.
     */
    private void setupAutoSave(final List<FormBinding<DATA_TYPE, ?, ?>> bindings, final DATA_TYPE data, final Form form) {
        for (FormBinding<DATA_TYPE, ?, ?> binding : bindings) {
            binding.addValueChangedListener(new FormBinding.ValueChangedListener() {
                @Override
                public void handleValueChanged(Object newValue) {
                    if (saveTask != null) {
                        // Cancelling a task that has already run has no effect, so this is
                        // harmless after a completed save.
                        saveTask.cancel();
                    }
                    saveTask = new TimerTask() {
                        @Override
                        public void run() {
                            for (FormBinding binding : bindings) {
                                if (!binding.validate()) {
                                    return;
                                }
                            }
                            formHandler.saveData(data, form);
                        }
                    };
                    asyncSaveTimer.schedule(saveTask, AUTO_SAVE_DELAY);
                }
            });
        }
    }

    /**
     * Collections.sort is stable, so rows without a tab owner come first in their original order,
     * followed by tabbed rows ordered by their tab's position in form.getTabs(). Rows whose tab
     * cannot be found compare as equal. A second pass inserts a header row from the factory before
     * each tab's run of rows.
     */
    private List<VSLRow> reorderRowsByTab(Form form, List<VSLRow> srcRows) {
        List<VSLRow> sortedRows = new ArrayList<>(srcRows);
        Collections.sort(sortedRows, new Comparator<VSLRow>() {
            @Override
            public int compare(VSLRow o1, VSLRow o2) {
                if (o1.getTabOwner() == null && o2.getTabOwner() == null) {
                    return 0;
                } else if (o1.getTabOwner() == null && o2.getTabOwner() != null) {
                    return -1;
                } else if (o1.getTabOwner() != null && o2.getTabOwner() == null) {
                    return 1;
                } else if (o1.getTabOwner() != null && o2.getTabOwner() != null) {
                    List<FormTab> formTabs = form.getTabs();
                    if (formTabs != null) {
                        int o1Index = -1, o2Index = -1;
                        for (int i = 0; i < formTabs.size(); ++i) {
                            FormTab formTab = formTabs.get(i);
                            if (ObjectUtils.areValuesEqual(formTab.getName(), o1.getTabOwner())) {
                                o1Index = i;
                            }
                            if (ObjectUtils.areValuesEqual(formTab.getName(), o2.getTabOwner())) {
                                o2Index = i;
                            }
                        }

                        if (o1Index > -1 && o2Index > -1) {
                            return Integer.compare(o1Index, o2Index);
                        }
                    }
                }
                return 0;
            }
        });
        List<VSLRow> newRows = new ArrayList<>();
        if (form != null) {
            List<FormTab> formTabs = form.getTabs();
            if (formTabs != null && formTabs.size() > 0) {
                // If any tab has an icon, every header is built in icon mode, so all headers look
                // alike.
                boolean hasIcon = false;
                for (FormTab tab : formTabs) {
                    if (tab.getIcon() != null) {
                        hasIcon = true;
                        break;
                    }
                }
                FormTab curTab = null;
                List<VSLRow> tabRows = null;
                for (VSLRow row : sortedRows) {
                    // Rows with a null or empty owner go straight into the output with no header.
                    if (row.getTabOwner() != null && !"".equals(row.getTabOwner())) {
                        // Example: with tabs [x, y] and sorted rows A (no tab), B (x), D (x), C
                        // (y), the output is A, header x, B, D, header y, C. Header x holds
                        // tabRows, which already contains B, and D is appended to it afterwards.
                        if (curTab != null && row.getTabOwner().equals(curTab.getName())) {
                            if (tabRows != null) {
                                tabRows.add(row);
                            }
                            if (curTab != null) {
                                // Visibility follows the tab's active state, so rows of inactive
                                // tabs start hidden.
                                row.setVisible(curTab.isActive());
                            }
                            newRows.add(row);
                        } else {
                            // Start a new tab header row for the tab owning this row
                            for (FormTab tab : formTabs) {
                                // If no tab matches, curTab stays as before and no header is made.
                                // The row then takes the previous tab's visibility, if there was
                                // one.
                                if (ObjectUtils.areValuesEqual(tab.getName(), row.getTabOwner())) {
                                    tabRows = new ArrayList<>();
                                    tabRows.add(row);
                                    newRows.add((VSLRow) vslRowFactory.createTabFromFormTab(tab, tabRows, hasIcon));
                                    curTab = tab;
                                    break;
                                }
                            }
                            if (curTab != null) {
                                row.setVisible(curTab.isActive());
                            }
                            newRows.add(row);
                        }
                    } else {
                        newRows.add(row);
                    }
                }
            } else {
                // Without tabs the rows keep their original order, not the sorted order.
                newRows.addAll(srcRows);
            }
        } else {
            newRows.addAll(srcRows);
        }

        return newRows;
    }
}
