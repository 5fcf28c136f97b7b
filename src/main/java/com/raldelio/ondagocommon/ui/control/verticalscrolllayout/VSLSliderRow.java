package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Row with a label, a slider selecting an integer value between a minimum and a maximum (by steps
 * of stepSize when it is above 0), and a hint describing the selected value.
 */
public class VSLSliderRow extends VSLFormRow<Integer> {

    private String label;
    private String hint;
    private int minimumValue;
    private int maximumValue;
    private int stepSize;

    public VSLSliderRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label) {
        super(resolver, tokenDataObject, resourceManager);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Notifies the state listener, so a shown row updates its hint.
     */
    public void setHint(String hint) {
        this.hint = hint;
        if (this.stateChangedListener != null) {
            this.stateChangedListener.onStateChanged(getValue(), isValid(), this);
        }
    }

    public int getMinimumValue() {
        return minimumValue;
    }

    public void setMinimumValue(int minimumValue) {
        this.minimumValue = minimumValue;
    }

    public int getMaximumValue() {
        return maximumValue;
    }

    public void setMaximumValue(int maximumValue) {
        this.maximumValue = maximumValue;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }
}
