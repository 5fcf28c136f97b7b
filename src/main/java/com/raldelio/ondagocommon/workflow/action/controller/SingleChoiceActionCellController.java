/*
 * Fills a single-choice cell's label with the localized display text of its option, looked up
 * through the resource manager given at construction.
 */
package com.raldelio.ondagocommon.workflow.action.controller;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;

public class SingleChoiceActionCellController implements ListControl.ListControlCellController<SingleChoiceAction.Option, SingleChoiceActionCell>
{
    private final ResourceManager resourceManager;

    public SingleChoiceActionCellController(ResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    @Override
    public void update(SingleChoiceActionCell cell, SingleChoiceAction.Option data)
    {
        // A null option leaves the label showing an empty string rather than null text.
        if (data == null)
        {
            cell.displayValueLabel().setText("");
        }
        else
        {
            // The option's display value goes through the resource manager instead of being shown
            // directly.
            cell.displayValueLabel().setText(this.resourceManager.getString(data.getDisplayValue()));
        }
    }
}
