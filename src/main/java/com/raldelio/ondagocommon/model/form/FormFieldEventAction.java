/*
 * Describes one step of a form field's change handling as plain data: the kind of action, the
 * field it targets, a single value or a map of values, a qualifier, IF branches and the data
 * format of the value. Conditions hold FormFieldEventActionCondition objects whose thenActions are
 * again lists of these actions, so an action can form a tree; equals and hashCode walk that tree
 * through the lists' own equality.
 */
package com.raldelio.ondagocommon.model.form;

import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An action run when a form field's value changes: set another field (CHANGE_VALUE), branch on
 * the value (IF, through its conditions), write a log entry or save a form field value.
 */
public class FormFieldEventAction implements Serializable {

    public static enum Action {
        CHANGE_VALUE,
        IF,
        LOG_ENTRY,
        SAVE_FORM_FIELD_VALUE;

        public static Action fromString(String s) {
            return EnumUtils.getEnumFromString(Action.class, s);
        }
    }

    /**
     * Fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;
    private Action action;
    /**
     * Id of the field the action acts on; Form.addRelatedListener sets it to the calculated
     * field's id, not to the field that owns the action.
     */
    private String fieldId;
    /**
     * Untyped; addRelatedListener puts a formula here, and equality relies on the runtime type's
     * own equals.
     */
    private Object value;
    private Map<String, Object> valuesMap;
    private String qualifier;
    private List<FormFieldEventActionCondition> conditions;
    /**
     * Data format of the value; addRelatedListener copies it from the calculated field.
     */
    private FormField.DataFormatType dataType;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Object> getValuesMap() {
        return valuesMap;
    }

    public void setValuesMap(Map<String, Object> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public List<FormFieldEventActionCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<FormFieldEventActionCondition> conditions) {
        this.conditions = conditions;
    }

    public FormField.DataFormatType getDataType() {
        return dataType;
    }

    public void setDataType(FormField.DataFormatType dataType) {
        this.dataType = dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormFieldEventAction that = (FormFieldEventAction) o;

        // All seven fields take part; enums are compared by identity since each constant is a
        // single instance.
        if (action != that.action) return false;
        if (dataType != that.dataType) return false;
        if (fieldId != null ? !fieldId.equals(that.fieldId) : that.fieldId != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        if (valuesMap != null ? !valuesMap.equals(that.valuesMap) : that.valuesMap != null) return false;
        if (qualifier != null ? !qualifier.equals(that.qualifier) : that.qualifier != null) return false;
        return conditions != null ? conditions.equals(that.conditions) : that.conditions == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal actions hash equally.
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (fieldId != null ? fieldId.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (valuesMap != null ? valuesMap.hashCode() : 0);
        result = 31 * result + (qualifier != null ? qualifier.hashCode() : 0);
        result = 31 * result + (conditions != null ? conditions.hashCode() : 0);
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        return result;
    }
}
