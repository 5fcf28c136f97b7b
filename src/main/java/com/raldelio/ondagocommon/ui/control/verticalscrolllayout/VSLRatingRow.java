package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Row with a label, a rating (the value, from 0 to 1) and a hint.
 */
public class VSLRatingRow extends VSLFormRow<Double> {

    private String label;
    private String hint;

    public VSLRatingRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label) {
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
}
