/*
 * Pairs a fixed label with a form row whose value type is Boolean; the resolver, token data object
 * and resource manager pass unchanged to the VSLFormRow constructor.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Row with a label and an on/off switch.
 */
public class VSLSwitchRow extends VSLFormRow<Boolean> {

    private String label;

    public VSLSwitchRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label) {
        super(resolver, tokenDataObject, resourceManager);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
