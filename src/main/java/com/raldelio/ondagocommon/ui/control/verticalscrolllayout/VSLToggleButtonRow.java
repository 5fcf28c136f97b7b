/*
 * Stores a Boolean form row's fixed label, plus a label and a color for each of the two values;
 * the first three constructor arguments pass straight to VSLFormRow, and the other five are kept
 * as given.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Row with a label and a button toggling the value between true and false, showing the label and
 * the color of the current value.
 */
public class VSLToggleButtonRow extends VSLFormRow<Boolean> {

    private String label;
    private String trueLabel;
    private String falseLabel;
    private Color trueColor;
    private Color falseColor;

    public VSLToggleButtonRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label,
                              String trueLabel, String falseLabel, Color trueColor, Color falseColor) {
        // All five display fields are set only here and have no setters; this class neither reads
        // the value nor picks between the true and false pair, and it does not check either one
        // for null.
        super(resolver, tokenDataObject, resourceManager);
        this.label = label;
        this.trueLabel = trueLabel;
        this.falseLabel = falseLabel;
        this.trueColor = trueColor;
        this.falseColor = falseColor;
    }

    public String getLabel() {
        return label;
    }

    public String getTrueLabel() {
        return trueLabel;
    }

    public String getFalseLabel() {
        return falseLabel;
    }

    public Color getTrueColor() {
        return trueColor;
    }

    public Color getFalseColor() {
        return falseColor;
    }
}
