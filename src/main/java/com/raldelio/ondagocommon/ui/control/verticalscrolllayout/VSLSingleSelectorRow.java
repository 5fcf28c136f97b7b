/*
 * Narrows the selector row to a single choice and adds toolbar-style options: whether to show add,
 * select and cancel buttons, and the listener for the add button. The constructor forces single
 * selection and sets the label. initiateAddButton and removeAddButton change the flag and the
 * listener together, so they stay in step. A separate flag records whether any non-null candidate
 * has been added, and only the add and remove-all methods here update it.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

public class VSLSingleSelectorRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE> extends VSLSelectorRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE> {

    private boolean showAddButton = false;
    private boolean showSelectButton = true;
    private boolean showCancelButton = true;
    /**
     * Set by the first non-null add and cleared only by removeAllPossibleValues. Changes made
     * through the list returned by getPossibleValues do not update it.
     */
    private boolean listContainsAtLeastAValue = false;
    private AddButtonListener addButtonListener;

    public VSLSingleSelectorRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label) {
        super(resolver, tokenDataObject, resourceManager);
        // Overrides the base default so the row starts as single-choice; the inherited
        // setMultiselected can still change it later.
        multiselected = false;
        this.label = label;
    }

    /*--------------------------------------------------------------------
        ADD BUTTON
    --------------------------------------------------------------------*/

    public void initiateAddButton(AddButtonListener addButtonListener) {
        this.showAddButton = true;
        this.addButtonListener = addButtonListener;
    }

    public void removeAddButton() {
        this.showAddButton = false;
        this.addButtonListener = null;
    }

    public boolean doesInterfaceHasAddButton() {
        return showAddButton;
    }

    public AddButtonListener getAddButtonListener() {
        return addButtonListener;
    }

    /*--------------------------------------------------------------------
        BUTTONS VISIBILITY
    --------------------------------------------------------------------*/

    public void setShowSelectButton(boolean showSelectButton) {
        this.showSelectButton = showSelectButton;
    }

    public boolean getShowSelectButton() {
        return showSelectButton;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    public boolean getShowCancelButton() {
        return showCancelButton;
    }

    /*--------------------------------------------------------------------
        HELPER METHODS
    --------------------------------------------------------------------*/

    public boolean doesListContainsAtLeastAValue() {
        return listContainsAtLeastAValue;
    }

    /**
     * Null candidates are dropped silently. For example, adding null to a fresh row leaves the
     * list null and the flag false.
     */
    @Override public void addPossibleValue(POSSIBLE_VALUE_TYPE possibleValue) {
        if (possibleValue != null) {
            super.addPossibleValue(possibleValue);
            this.listContainsAtLeastAValue = true;
        }
    }

    /**
     * Drops the list rather than emptying it, so getPossibleValues returns null afterwards and the
     * next add starts a new list. A list obtained earlier keeps its entries.
     */
    public void removeAllPossibleValues() {
        this.possibleValues = null;
        this.listContainsAtLeastAValue = false;
    }

    /*--------------------------------------------------------------------
        INNER CLASSES
    --------------------------------------------------------------------*/

    public interface AddButtonListener {
        void handleDone();
    }




}
