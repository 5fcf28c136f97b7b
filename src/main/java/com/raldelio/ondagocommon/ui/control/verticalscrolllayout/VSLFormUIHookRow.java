package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.form.Form;

/**
 * Creates UI data model for form ui hook row in vertical scrolling layout
 *
 */

public class VSLFormUIHookRow extends VSLRow {
    /** Form UI Hook to display */
    private final Form.UIHook uiHook;

    /**
     * Creates UI hook row
     * @param uiHook Form UI hook
     */
    public VSLFormUIHookRow(Form.UIHook uiHook) {
        this.uiHook = uiHook;
    }

    /**
     * Gets ui hook
     * @return Ui hook
     */
    public Form.UIHook getUiHook() {
        return uiHook;
    }

}
