/*
 * Declares a deprecated, callback-based contract for showing and editing one record as a detail
 * form. A caller first calls loadFormData, which fills a VerticalScrollLayoutControl and reports
 * FormRow triples plus the data object through FormLoadedCallback. The caller may then copy
 * scanned barcode key/value pairs into the data and finally save or delete it. Each of those
 * outcomes arrives through DataSavedCallback as success or an OndagoError, never as a return
 * value.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.controller.form.FormBinding;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

import java.util.List;
import java.util.Map;

@Deprecated
public interface DetailDataController<DATA_TYPE> {

    public boolean isNewData(DATA_TYPE data);
    /**
     * Results are delivered only through loadedCallback. The pre-click callback has the type that
     * foreign-list rows run before they open.
     */
    public void loadFormData(final VerticalScrollLayoutControl vslFormLists,
                             final VSLForeignListRow.PreClickCallback preCtlClb,
                             final FormLoadedCallback<DATA_TYPE> loadedCallback);
    public interface FormLoadedCallback<DATA_TYPE> {
        public void handleSuccess(List<FormRow> formRows, DATA_TYPE data);
        public void handleFailure(OndagoError error);
    }
    public void fillDataFromBarcodeData(final DATA_TYPE data, Map<String, String> barcodeData);
    public void saveFormData(final DATA_TYPE data, final DataSavedCallback callback);
    public void deleteFormData(final DATA_TYPE data, final DataSavedCallback callback);
    public interface DataSavedCallback {
        public void handleSuccess();
        public void handleFailure(OndagoError error);
    }
    /**
     * Validity is reported apart from failure: handleSuccess can carry valid == false, while
     * handleFailure is for errors.
     */
    public interface DataPreSaveCallback<DATA> {
        public void handleSuccess(DATA data, boolean valid);
        public void handleFailure(OndagoError error);
    }
    public interface DataLoadedCallback<DATA> {
        public void handleSuccess(DATA data);
        public void handleFailure(OndagoError oError);
    }
    /**
     * Ties a displayed row to the binding and form field it came from. All three fields are final
     * and set only in the constructor.
     */
    @Deprecated
    public static class FormRow {
        private final VSLRow row;
        private final FormBinding<?,?,?> binding;
        private final FormField formField;

        public FormRow(VSLRow row, FormBinding<?, ?, ?> binding, FormField formField) {
            this.row = row;
            this.binding = binding;
            this.formField = formField;
        }

        public VSLRow getRow() {
            return row;
        }

        public FormBinding<?,?,?> getBinding() {
            return binding;
        }

        public FormField getFormField() {
            return formField;
        }
    }
}
