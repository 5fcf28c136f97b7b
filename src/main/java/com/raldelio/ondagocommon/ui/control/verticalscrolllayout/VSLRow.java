/*
 * Base row holding settings common to every row: an id, divider and visibility flags, validators
 * and a tab owner. Both flags default to true, while id, validators and tabOwner stay null until
 * set.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.controller.form.FormValueValidator;

import java.util.List;

public class VSLRow {
    private String id;
    private boolean rowDividerVisible = true;
    private List<FormValueValidator<?, ?>> validators;
    private String tabOwner;
    private boolean visible = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRowDividerVisible() {
        return rowDividerVisible;
    }

    public void setRowDividerVisible(boolean rowDividerVisible) {
        this.rowDividerVisible = rowDividerVisible;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * getValidators.
     */
    public void setValidators(List<FormValueValidator<?, ?>> validators) {
        this.validators = validators;
    }

    public List<FormValueValidator<?, ?>> getValidators() {
        return validators;
    }

    public String getTabOwner() {
        return tabOwner;
    }

    public void setTabOwner(String tabOwner) {
        this.tabOwner = tabOwner;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
