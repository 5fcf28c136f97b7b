package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

/**
 * Row showing a message in place of the rows of an empty section, e.g. "No status defined".
 */
public class VSLEmptySectionRow extends VSLRow {
    private String message;

    public VSLEmptySectionRow(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
