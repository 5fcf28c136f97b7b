/*
 * Describes a list row as a set of controls that BasicListCellController fills in: images, labels,
 * three buttons and a yes/no alert for confirming deletion.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface BasicListCell extends ListControl.ListControlCell {

    ImageControl iconImage();
    ImageControl iconBadge();
    LabelControl titleLabel();
    LabelControl summaryLabel();
    ButtonControl actionButton();
    ButtonControl navigateToDetailButton();
    ButtonControl openLabel();
    void swingBack();
    AlertWithYesNoButtonControl confirmDeleteAlert();
}
