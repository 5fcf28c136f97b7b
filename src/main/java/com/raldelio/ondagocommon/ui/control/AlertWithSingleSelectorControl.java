/*
 * Deprecated alert contract offering a list of labelled values with a pick button; listeners typed
 * by the same VALUE_TYPE receive either the chosen value or a cancel.
 */
package com.raldelio.ondagocommon.ui.control;

import java.util.List;

@Deprecated
public interface AlertWithSingleSelectorControl<VALUE_TYPE> {
    void reset();
    void show(String title, List<PossibleValue<VALUE_TYPE>> possibleValues, ButtonControl pickButton);
    void setOnCloseListener(OnCloseListener<VALUE_TYPE> listener);
    void addOnCloseListener(OnCloseListener<VALUE_TYPE> listener);
    interface OnCloseListener<VALUE_TYPE> {
        void onCancel();
        void onValueSelected(VALUE_TYPE value);
    }

    /**
     * Pairs the text shown for an option with the value handed back; both are fixed at
     * construction.
     */
    class PossibleValue<VALUE_TYPE>
    {
        private String stringRepresentation;
        private VALUE_TYPE value;

        public PossibleValue(String stringRepresentation, VALUE_TYPE value) {
            this.stringRepresentation = stringRepresentation;
            this.value = value;
        }

        public String getStringRepresentation() {
            return stringRepresentation;
        }

        public VALUE_TYPE getValue() {
            return value;
        }
    }
}
