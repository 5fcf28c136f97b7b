/*
 * Form row whose value is a GenericFile, carrying a label and a value transformer.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

public class VSLRecordAudioRow extends VSLFormRow<GenericFile> {
    private String label;
    /**
     * Both type arguments are wildcards, so any transformer can be stored; unlike the image
     * gallery row's transformer, it is not tied to this row's value type.
     */
    private FormValueTransformer<?, ?> valueTransformer;

    public VSLRecordAudioRow(TokenResolver tokenResolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label) {
        super(tokenResolver, tokenDataObject, resourceManager);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FormValueTransformer<?, ?> getValueTransformer() {
        return valueTransformer;
    }

    public void setValueTransformer(FormValueTransformer<?, ?> valueTransformer) {
        this.valueTransformer = valueTransformer;
    }
}
