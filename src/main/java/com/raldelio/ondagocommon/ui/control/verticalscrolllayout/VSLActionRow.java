package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

/**
 * Row with a label that navigates to its action URL when selected.
 */
public class VSLActionRow extends VSLRow {
    private String label;
    private String actionUrl;

    public VSLActionRow(String label, String actionUrl) {
        this.label = label;
        this.actionUrl = actionUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
