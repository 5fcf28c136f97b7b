/*
 * Holds one choice of a field: an id, a display value, an optional icon and a typed value. The
 * empty constructor leaves all four null; the three-argument one leaves only the icon null.
 */
package com.raldelio.ondagocommon.model.form;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.MultiValue;

import java.io.Serializable;

/**
 * One selectable choice of a form field. The icon is left out of equals and hashCode.
 */
public class FormFieldPossibleValue<VALUE_TYPE> implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private MultiValue<String> displayValue;
    private GenericBitmap icon;
    private VALUE_TYPE value;

    public FormFieldPossibleValue() {
    }

    public FormFieldPossibleValue(String id, MultiValue<String> displayValue, VALUE_TYPE value) {
        this.id = id;
        this.displayValue = displayValue;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MultiValue<String> getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(MultiValue<String> displayValue) {
        this.displayValue = displayValue;
    }

    public GenericBitmap getIcon() {
        return icon;
    }

    public void setIcon(GenericBitmap icon) {
        this.icon = icon;
    }

    public VALUE_TYPE getValue() {
        return value;
    }

    public void setValue(VALUE_TYPE value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Generic types are erased at runtime, so the class check plus wildcard cast lets choices
        // with different VALUE_TYPE compare by their field values alone.
        if (o == null || getClass() != o.getClass()) return false;

        FormFieldPossibleValue<?> that = (FormFieldPossibleValue<?>) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (displayValue != null ? !displayValue.equals(that.displayValue) : that.displayValue != null) return false;
        // value is compared with its own equals; a null value only equals another null value.
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        // Hashes id, displayValue and value, the same fields equals uses, so calling setIcon on a
        // choice held in a hash set does not move its hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (displayValue != null ? displayValue.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
