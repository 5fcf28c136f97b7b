/*
 * List cell for a single-choice option, exposing the label its controller fills with text.
 */
package com.raldelio.ondagocommon.workflow.action.controller;

import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface SingleChoiceActionCell extends ListControl.ListControlCell
{
    LabelControl displayValueLabel();
}
