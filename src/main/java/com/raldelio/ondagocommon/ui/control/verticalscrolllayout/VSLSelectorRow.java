/*
 * Holds the settings of a form row whose value is picked from a list of candidate values. These
 * settings are the label, whether an empty choice is allowed, whether several choices are allowed,
 * the candidates, and three converters. The converters turn a candidate into display text, the
 * row's value into display text, and a candidate into the row's value. This class never calls the
 * converters itself, so code that renders or reads the row applies them. The candidate list is
 * created only when the first value is added.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

import java.util.ArrayList;
import java.util.List;

public abstract class VSLSelectorRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE> extends VSLFormRow<VALUE_TYPE> {

    /**
     * Defaults allow an empty choice and a single selection; subclasses may write multiselected
     * directly because it is protected.
     */
    private boolean nullable = true;
    protected boolean multiselected = false;
    protected String label;
    /**
     * Stays null until addPossibleValue first runs, so getPossibleValues returns null for a row
     * with no candidates. Once created, the getter hands out this same list, so callers' edits
     * change the row's candidates.
     */
    protected List<POSSIBLE_VALUE_TYPE> possibleValues;
    protected ValueConverter<POSSIBLE_VALUE_TYPE, String> possibleValueToDisplayValueConverter;
    protected ValueConverter<VALUE_TYPE, String> valueToDisplayValueConverter;
    protected ValueConverter<POSSIBLE_VALUE_TYPE, VALUE_TYPE> possibleValueToValueConverter;

    public VSLSelectorRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager) {
        super(resolver, tokenDataObject, resourceManager);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setMultiselected(boolean multiselected) {
        this.multiselected = multiselected;
    }

    public boolean isMultiselected() {
        return multiselected;
    }

    public List<POSSIBLE_VALUE_TYPE> getPossibleValues() {
        return possibleValues;
    }

    /**
     * Duplicates and null are stored as given; no check is made here.
     */
    public void addPossibleValue(POSSIBLE_VALUE_TYPE possibleValue) {
        if (possibleValues == null) {
            possibleValues = new ArrayList<>();
        }
        possibleValues.add(possibleValue);
    }

    public ValueConverter<VALUE_TYPE, String> getValueToDisplayValueConverter() {
        return valueToDisplayValueConverter;
    }

    public void setValueToDisplayValueConverter(ValueConverter<VALUE_TYPE, String> valueToDisplayValueConverter) {
        this.valueToDisplayValueConverter = valueToDisplayValueConverter;
    }

    public ValueConverter<POSSIBLE_VALUE_TYPE, VALUE_TYPE> getPossibleValueToValueConverter() {
        return possibleValueToValueConverter;
    }

    public void setPossibleValueToValueConverter(ValueConverter<POSSIBLE_VALUE_TYPE, VALUE_TYPE> possibleValueToValueConverter) {
        this.possibleValueToValueConverter = possibleValueToValueConverter;
    }

    public ValueConverter<POSSIBLE_VALUE_TYPE, String> getPossibleValueToDisplayValueConverter() {
        return possibleValueToDisplayValueConverter;
    }

    public void setPossibleValueToDisplayValueConverter(ValueConverter<POSSIBLE_VALUE_TYPE, String> possibleValueToDisplayValueConverter) {
        this.possibleValueToDisplayValueConverter = possibleValueToDisplayValueConverter;
    }

    /**
     * Has a single method, so the same shape serves all three conversions: for example, a
     * candidate to display text, or a candidate to the row's value.
     */
    public interface ValueConverter<ORIGINAL_TYPE, CONVERTED_TYPE> {
        CONVERTED_TYPE toValue(ORIGINAL_TYPE originalValue);
    }
}
