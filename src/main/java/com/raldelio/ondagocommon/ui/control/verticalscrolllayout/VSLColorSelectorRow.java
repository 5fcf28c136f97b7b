package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Creates UI data model for color selector in vertical scrolling layout
 *
 */

public class VSLColorSelectorRow extends VSLFormRow<Color> {
    /** Label to display */
    private String label;
    /** Color picker no selection label */
    private String noSelectionLabel;
    /** Color picker title */
    private String colorPickerTitle;

    /**
     * Creates color selector row
     * @param tokenResolver Token resolver for row label
     * @param contextTokenDataObject Context token data object
     * @param label Row's label
     * @param noSelectionLabel No selection label
     * @param colorPickerTitle Color picker title
     */
    public VSLColorSelectorRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject, ResourceManager resourceManager, String label, String noSelectionLabel, String colorPickerTitle) {
        // The resource manager is only handed to the base row, which uses it to resolve error
        // messages.
        super(tokenResolver, contextTokenDataObject, resourceManager);
        this.label = label;
        this.noSelectionLabel = noSelectionLabel;
        this.colorPickerTitle = colorPickerTitle;
    }

    /**
     * Gets row label
     * @return Row label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets row label
     * @param label New row label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Retrieves color picker no selection label
     * @return Color picker no selection label
     */
    public String getNoSelectionLabel() {
        return noSelectionLabel;
    }

    /**
     * Sets color picker no selection label
     * @param noSelectionLabel Color picker no selection label
     */
    public void setNoSelectionLabel(String noSelectionLabel) {
        this.noSelectionLabel = noSelectionLabel;
    }

    /**
     * Gets color picker title text
     * @return Color picker title text
     */
    public String getColorPickerTitle() {
        return colorPickerTitle;
    }

    /**
     * Sets color picker title text
     * @param colorPickerTitle New color picker title text
     */
    public void setColorPickerTitle(String colorPickerTitle) {
        this.colorPickerTitle = colorPickerTitle;
    }

}
