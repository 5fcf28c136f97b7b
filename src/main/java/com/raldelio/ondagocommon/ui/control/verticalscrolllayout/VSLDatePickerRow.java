package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Creates UI data model for date picker row in vertical scrolling layout
 *
 */

public class VSLDatePickerRow extends VSLFormRow<Long> {
    /** Label to display */
    private String label;
    /** Format for date */
    private FormField.DataFormatType dataFormatType;

    /**
     * Date row whose value is a Long held by the base row; the label is stored as given.
     */
    public VSLDatePickerRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject, ResourceManager resourceManager, String label) {
        super(tokenResolver, contextTokenDataObject, resourceManager);
        this.label = label;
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
     * Sets data format type
     * @param dataFormatType New data format type
     */
    @Override
    public void setDataFormatType(FormField.DataFormatType dataFormatType) {
        // Keeps the format in this class's own field, so the base class field stays unset for date
        // rows.
        this.dataFormatType = dataFormatType;
    }

    /**
     * Gets data format type
     * @return Data format type
     */
    @Override
    public FormField.DataFormatType getDataFormatType() {
        return this.dataFormatType;
    }

}
