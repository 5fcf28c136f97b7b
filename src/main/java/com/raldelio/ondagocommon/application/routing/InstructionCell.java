/*
 * Cell view for one route instruction, exposing the label that a controller writes into.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface InstructionCell extends ListControl.ListControlCell {
    LabelControl instructionLabel();
}
