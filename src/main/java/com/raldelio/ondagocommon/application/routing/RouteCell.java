/*
 * Cell view for one route in a list, exposing a name label and a summary label.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface RouteCell extends ListControl.ListControlCell {
    LabelControl nameLabel();
    LabelControl summaryLabel();
}
