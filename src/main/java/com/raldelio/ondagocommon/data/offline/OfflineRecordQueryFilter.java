/*
 * Holds one field, operator and value condition in final fields set by the constructor, with no
 * setters. Equality and hash code cover all three parts, so two filters built from the same
 * arguments match as map keys or set members.
 */
package com.raldelio.ondagocommon.data.offline;

import java.util.Objects;

/**
 * A condition on the records queried from the {@link OfflineDataStorage}: the value of a field
 * compared with a given value.
 */
public class OfflineRecordQueryFilter {

    public enum Operator {
        EQUAL,
        GREATER_THAN,
        LESS_THAN,
        GREATER_OR_EQUAL_THAN,
        LESS_OR_EQUAL_THAN,
        LIKE
    }

    private final String fieldId;
    private final Operator operator;
    private final Object value;

    public OfflineRecordQueryFilter(String fieldId, Operator operator, Object value) {
        this.fieldId = fieldId;
        this.operator = operator;
        this.value = value;
    }

    public String getFieldId() {
        return fieldId;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OfflineRecordQueryFilter that = (OfflineRecordQueryFilter) o;
        // The operator is compared with == because enum constants are single instances. The value
        // uses Objects.equals, so a null value matches only another null value.
        return Objects.equals(fieldId, that.fieldId) && operator == that.operator && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldId, operator, value);
    }
}
