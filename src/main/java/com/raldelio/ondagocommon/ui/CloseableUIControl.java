package com.raldelio.ondagocommon.ui;

/**
 * Interface meant for those UI controls which can be closed.
 */
public interface CloseableUIControl {

    /**
     * Interface to be implemented by the delegate of a CloseableUIControl.
     */
    static interface CloseableUIControlDelegate {

        /**
         * Called when the CloseableUIControl this delegate is associated with has closed itself.
         */
        void handleClose();
    }

    /**
     * Set the delegate of this closeable UI control.
     */
    void setCloseableUIControlDelegate(CloseableUIControlDelegate delegate);
}
