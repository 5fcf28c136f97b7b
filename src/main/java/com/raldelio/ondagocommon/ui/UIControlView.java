package com.raldelio.ondagocommon.ui;

/**
 * Interface to implement by an application UI control view.
 */
public interface UIControlView {
    /**
     * The control this view belongs to, or null once UIControl.setView has moved to another view.
     */
    UIControl<? extends UIControlView> getControl();

    /**
     * Called by UIControl.setView with the owning control, and with null when the view is
     * detached.
     */
    void setControl(UIControl<? extends UIControlView> control);
}
