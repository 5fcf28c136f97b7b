/*
 * Form row holding a String value plus settings for multi-line text entry: a label, a number of
 * lines, a character limit and a read-only flag. The constructor also passes the data format type
 * to the inherited setter.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

public class VSLMultilineTextInputRow extends VSLFormRow<String> {
    private String label;
    private int nbLines;
    private int maxCharacters;
    private boolean readOnly;

    public VSLMultilineTextInputRow(final TokenResolver tokenResolver,
                                    final TokenDataObject tokenDataObject,
                                    final ResourceManager resourceManager,
                                    final String label,
                                    final int nbLines,
                                    final FormField.DataFormatType dataFormatType) {
        super(tokenResolver, tokenDataObject, resourceManager);
        // Applied through the base setter, since this class keeps no format field of its own.
        setDataFormatType(dataFormatType);
        this.label = label;
        this.nbLines = nbLines;
        // Starts at -1 rather than a real limit, and setMaxCharacters replaces it; readOnly is
        // left at its default of false.
        this.maxCharacters = -1;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getNbLines() {
        return nbLines;
    }

    public void setNbLines(int nbLines) {
        this.nbLines = nbLines;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
