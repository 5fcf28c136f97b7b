package com.raldelio.ondagocommon.ui;

/**
 * Base class to extend by an application UI control.
 * <p>
 * The view it refers to should implement the UIControlView interface.
 */
public abstract class UIControl<VIEW extends UIControlView> {

    /**
     * Kept in step with the view's own control link by setView; assign it only through setView.
     */
    private VIEW view;

    /**
     * Constructor.
     */
    public UIControl(VIEW view) {
        // Goes through setView so the view's back-link to this control is set during construction.
        setView(view);
    }

    /**
     * Get the view assigned to this control.
     */
    public VIEW getView() {
        return view;
    }

    /**
     * Set the view assigned to this control.
     */
    public void setView(VIEW view) {
        // The old view is detached first, so a view no longer assigned here never points back at
        // this control. Passing null detaches the current view and leaves none.
        VIEW oldView = this.view;
        if (oldView != null) {
            oldView.setControl(null);
        }
        this.view = view;
        if (view != null) {
            view.setControl(this);
        }
    }
}
