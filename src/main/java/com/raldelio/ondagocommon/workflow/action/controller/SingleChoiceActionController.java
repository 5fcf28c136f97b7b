/*
 * Binds a single-choice screen to its view. setup writes the localized title and message into two
 * labels and wires the options list so every row uses the first cell layout and a cell controller
 * showing the option's localized text. It then loads the options. Selecting a row navigates back
 * and hands that row's data to the navigation manager as the result. The injected view, resource
 * manager and navigation manager are shared with the anonymous providers and listener created
 * inside setup.
 */
package com.raldelio.ondagocommon.workflow.action.controller;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;

import java.util.List;

public class SingleChoiceActionController
{
    private final SingleChoiceActionView view;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;

    public SingleChoiceActionController(SingleChoiceActionView view,
                                        ResourceManager resourceManager,
                                        NavigationManager navigationManager)
    {
        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
    }

    public interface SingleChoiceActionView
    {
        LabelControl titleLabel();
        LabelControl messageLabel();
        ListControl<SingleChoiceAction.Option> optionsList();
    }

    /**
     * Title and message may be null; options are passed to the list unchanged.
     */
    public void setup(MultiValue<String> title, MultiValue<String> message, List<SingleChoiceAction.Option> options)
    {
        if (title != null)
        {
            this.view.titleLabel().setText(this.resourceManager.getString(title));
        }
        else
        {
            // A null title sets null text, unlike the cell controller, which uses an empty string
            // for a missing option.
            this.view.titleLabel().setText(null);
        }

        if (message != null)
        {
            this.view.messageLabel().setText(this.resourceManager.getString(message));
        }
        else
        {
            this.view.messageLabel().setText(null);
        }

        // set list control controller provider
        this.view.optionsList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<SingleChoiceAction.Option>()
        {
            @Override
            public ListControl.ListControlCellController<SingleChoiceAction.Option, ?> chooseController(SingleChoiceAction.Option option)
            {
                // Each call builds a new cell controller, and all of them share this controller's
                // resource manager.
                return new SingleChoiceActionCellController(resourceManager);
            }
        });

        this.view.optionsList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<SingleChoiceAction.Option>()
        {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(SingleChoiceAction.Option data,
                                                                              List<ListControl.ListControlCellDefinition> cellDefinitions)
            {
                // Every option gets the first cell definition whatever its data; an empty
                // definitions list makes get(0) throw IndexOutOfBoundsException.
                return cellDefinitions.get(0);
            }
        });

        // selecting an option closes the screen and returns the chosen option
        this.view.optionsList().setOnRowSelectedListener(new ListControl.OnRowSelectedListener()
        {
            @Override
            public void handleRowSelected(int rowIndex, Object rowData)
            {
                // rowIndex is ignored; rowData goes back as the navigation result without a cast
                // or null check.
                navigationManager.navigateBack(rowData);
            }
        });

        // Data is set last, after the providers and the selection listener are already installed
        // on the list.
        this.view.optionsList().setData(options);
    }
}
