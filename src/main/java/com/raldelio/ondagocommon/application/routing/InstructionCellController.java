/*
 * Fills an instruction cell by passing the instruction string unchanged to its label's setText.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.ui.control.ListControl;

public class InstructionCellController implements ListControl.ListControlCellController<String, InstructionCell> {
    @Override
    public void update(InstructionCell cell, String value) {
        cell.instructionLabel().setText(value);
    }
}
