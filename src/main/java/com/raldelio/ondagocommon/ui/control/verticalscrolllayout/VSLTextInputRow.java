/*
 * Form row that holds a String value, with label and placeholder texts and an optional character
 * limit.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

public class VSLTextInputRow extends VSLFormRow<String> {

    private String label;
    private String placeHolder;
    private int maxCharacters;

    public VSLTextInputRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label, String placeHolder) {
        super(resolver, tokenDataObject, resourceManager);
        this.label = label;
        this.placeHolder = placeHolder;
        // -1 is the starting limit. This class only stores the limit and never checks text length
        // itself.
        this.maxCharacters = -1;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    /**
     * Null clears the field. Any String is accepted whatever its length; for example, an Integer 5
     * is rejected.
     */
    @Override public boolean canAcceptValue(Object value) {
        return (value == null) || (value instanceof  String);
    }
}
