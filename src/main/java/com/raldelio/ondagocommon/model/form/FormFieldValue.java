/*
 * Holds one stored field value and exposes it through the FormModelObject accessors get, set and
 * hasField, which know only the name "value". Each write, through setValue or set("value", ...),
 * reaches notifyChanges with the old and new value so bound observers can update. The id
 * properties are plain and do not notify.
 */
package com.raldelio.ondagocommon.model.form;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The stored value of one field of one form. The value is a single JSON value or a list. A form
 * row binds to its "value" property; observers are notified when the value changes.
 */
public class FormFieldValue extends ObservableObjectImpl implements FormModelObject {

    private String id;
    private String formId;
    private String formFieldId;
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormFieldId() {
        return formFieldId;
    }

    public void setFormFieldId(String formFieldId) {
        this.formFieldId = formFieldId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // The previous value is kept before overwriting so observers receive both; no equality
        // check is made here before notifying.
        Object _old = this.value;
        this.value = value;
        notifyChanges("value", _old, value);
    }

    @Override
    public <T> T get(String fieldName) {
        if ("value".equals(fieldName)) {
            // Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
            // result, not here.
            return (T) this.value;
        }
        // Any other name, null included, gives null.
        return null;
    }

    @Override
    public <T> void set(String fieldName, T value) {
        if ("value".equals(fieldName)) {
            // Goes through setValue so observers hear of the change; other names are ignored
            // without error.
            this.setValue(value);
        }
    }

    @Override
    public boolean hasField(String fieldName) {
        return "value".equals(fieldName);
    }

    @Override
    public List<SimpleDateFormat> getDateFormats() {
        // This object has no date formats and returns null rather than an empty list.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormFieldValue that = (FormFieldValue) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (formId != null ? !formId.equals(that.formId) : that.formId != null) return false;
        if (formFieldId != null ? !formFieldId.equals(that.formFieldId) : that.formFieldId != null) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (formId != null ? formId.hashCode() : 0);
        result = 31 * result + (formFieldId != null ? formFieldId.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
