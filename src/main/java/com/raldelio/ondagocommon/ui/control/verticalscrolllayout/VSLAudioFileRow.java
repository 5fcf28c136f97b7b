package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Row with a label and a player for the audio file whose path or URL is the value of the row.
 */
public class VSLAudioFileRow extends VSLFormRow<String> {

    private String label;

    public VSLAudioFileRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label) {
        super(resolver, tokenDataObject, resourceManager);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
