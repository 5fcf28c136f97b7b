/*
 * Pairs a value with the actions to run for it, as plain data; matching a field value against it
 * happens elsewhere. equals and hashCode cover both fields and descend into the nested actions,
 * which may hold further conditions.
 */
package com.raldelio.ondagocommon.model.form;

import java.io.Serializable;
import java.util.List;

/**
 * One branch of an IF action: the actions to run when the field's value equals equalsValue.
 */
public class FormFieldEventActionCondition implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Compared with the equals of its runtime type, so for example Integer 1 and Long 1 are
     * different values.
     */
    private Object equalsValue;
    private List<FormFieldEventAction> thenActions;

    public Object getEqualsValue() {
        return equalsValue;
    }

    public void setEqualsValue(Object equalsValue) {
        this.equalsValue = equalsValue;
    }

    public List<FormFieldEventAction> getThenActions() {
        return thenActions;
    }

    public void setThenActions(List<FormFieldEventAction> thenActions) {
        this.thenActions = thenActions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormFieldEventActionCondition that = (FormFieldEventActionCondition) o;

        if (equalsValue != null ? !equalsValue.equals(that.equalsValue) : that.equalsValue != null) return false;
        // List equality compares the actions pairwise in order, so the same actions in another
        // order are not equal.
        return thenActions != null ? thenActions.equals(that.thenActions) : that.thenActions == null;
    }

    @Override
    public int hashCode() {
        int result = equalsValue != null ? equalsValue.hashCode() : 0;
        result = 31 * result + (thenActions != null ? thenActions.hashCode() : 0);
        return result;
    }
}
