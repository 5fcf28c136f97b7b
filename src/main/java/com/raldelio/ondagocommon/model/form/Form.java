/*
 * Describes a form as plain data: its type, where it is placed, a qualifier map, its fields,
 * optional tabs, an auto-save flag and two template values. addRelatedListener is the only logic,
 * wiring a calculated field to its source fields by appending actions to those fields. equals and
 * hashCode cover every field, so two forms are equal only when their field and tab lists are equal
 * element by element.
 */
package com.raldelio.ondagocommon.model.form;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A form: its fields, optional tabs grouping them, and where it is hooked in the UI. Enum values
 * are read case-insensitively, so the lowercased names the converters write read back.
 */
public class Form implements Serializable {

    public static enum Type {
        GENERIC,
        MAP_OBJECT,
        REVIEW;

        public static Type fromString(String s) {
            return EnumUtils.getEnumFromString(Type.class, s);
        }
    }

    public static enum UIHook {
        HEADER,
        MAIN,
        FOOTER;

        public static UIHook fromString(String s) {
            return EnumUtils.getEnumFromString(UIHook.class, s);
        }
    }

    /**
     * Fixed version id for Java serialization; changing it makes forms serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private Type type;
    private UIHook uiHook;
    private JSONMap qualifiers;
    private List<FormField> fields;
    private List<FormTab> tabs;
    private boolean autoSaved;
    private MultiValue<String> evoualaTitleTemplate;
    private MultiValue<String> evoualaDescriptionTemplate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public UIHook getUIHook() {
        return uiHook;
    }

    public void setUIHook(UIHook uiHook) {
        this.uiHook = uiHook;
    }

    public JSONMap getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(JSONMap qualifiers) {
        this.qualifiers = qualifiers;
    }

    public List<FormField> getFields() {
        return fields;
    }

    public void setFields(List<FormField> fields) {
        this.fields = fields;
    }

    public List<FormTab> getTabs() {
        return tabs;
    }

    public void setTabs(List<FormTab> tabs) {
        this.tabs = tabs;
    }

    public boolean isAutoSaved() {
        return autoSaved;
    }

    public void setAutoSaved(boolean autoSaved) {
        this.autoSaved = autoSaved;
    }

    public MultiValue<String> getEvoualaTitleTemplate() {
        return evoualaTitleTemplate;
    }

    public void setEvoualaTitleTemplate(MultiValue<String> evoualaTitleTemplate) {
        this.evoualaTitleTemplate = evoualaTitleTemplate;
    }

    public MultiValue<String> getEvoualaDescriptionTemplate() {
        return evoualaDescriptionTemplate;
    }

    public void setEvoualaDescriptionTemplate(MultiValue<String> evoualaDescriptionTemplate) {
        this.evoualaDescriptionTemplate = evoualaDescriptionTemplate;
    }

    /**
     * Makes the auto-calculated field follow the fields its formula refers to: each field of this
     * form whose id is in relatedFieldIds gets a CHANGE_VALUE action that writes the formula's
     * result, in the calculated field's data format, into the calculated field.
     */
    public void addRelatedListener(FormField calculatedField, List<String> relatedFieldIds) {
        // Nothing happens when the form has no field list or no ids are given, and an empty id
        // list adds nothing either.
        if (fields != null && relatedFieldIds != null) {
            for (FormField field : fields) {
                // The reference check skips the calculated field even if its own id is in the
                // list; e.g. with fields a, b and total and ids [a, b], a and b each get one
                // action that targets total.
                if (field != calculatedField && relatedFieldIds.contains(field.getId())) {
                    FormFieldEventAction action = new FormFieldEventAction();
                    action.setAction(FormFieldEventAction.Action.CHANGE_VALUE);
                    action.setFieldId(calculatedField.getId());
                    // The action carries the formula as getFormula returns it, not a computed
                    // result.
                    action.setValue(calculatedField.getFormula());
                    action.setDataType(calculatedField.getDataFormatType());
                    List<FormFieldEventAction> actions = field.getOnValueChangedEventActions();
                    // The list is created and attached on first use so the new action is kept on a
                    // field that had no actions yet.
                    if (actions == null) {
                        actions = new ArrayList<>();
                        field.setOnValueChangedEventActions(actions);
                    }
                    // Appends rather than replaces, so calling this twice for the same fields
                    // leaves two identical actions on each source field.
                    actions.add(action);
                }
            }
        }
    }

    /**
     * getClass rather than instanceof, so an instance of a subclass never equals a plain Form.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Form form = (Form) o;

        if (autoSaved != form.autoSaved) return false;
        if (id != null ? !id.equals(form.id) : form.id != null) return false;
        if (type != form.type) return false;
        if (uiHook != form.uiHook) return false;
        if (qualifiers != null ? !qualifiers.equals(form.qualifiers) : form.qualifiers != null) return false;
        if (fields != null ? !fields.equals(form.fields) : form.fields != null) return false;
        if (tabs != null ? !tabs.equals(form.tabs) : form.tabs != null) return false;
        if (evoualaTitleTemplate != null ? !evoualaTitleTemplate.equals(form.evoualaTitleTemplate) : form.evoualaTitleTemplate != null) return false;
        return evoualaDescriptionTemplate != null ? evoualaDescriptionTemplate.equals(form.evoualaDescriptionTemplate) : form.evoualaDescriptionTemplate == null;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields equals compares, multiplying the running total by 31 at
        // each step, so equal forms hash equally; autoSaved adds 1 or 0 at its step.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (uiHook != null ? uiHook.hashCode() : 0);
        result = 31 * result + (qualifiers != null ? qualifiers.hashCode() : 0);
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (tabs != null ? tabs.hashCode() : 0);
        result = 31 * result + (autoSaved ? 1 : 0);
        result = 31 * result + (evoualaTitleTemplate != null ? evoualaTitleTemplate.hashCode() : 0);
        result = 31 * result + (evoualaDescriptionTemplate != null ? evoualaDescriptionTemplate.hashCode() : 0);
        return result;
    }
}
