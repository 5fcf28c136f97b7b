package com.raldelio.ondagocommon.ui.control;

/**
 * Modal alert with a Yes and a No button.
 *
 */
@Deprecated
public interface AlertWithYesNoButtonControl {
	void reset();
	void show(String title, String message);
	void setOnCloseListener(OnCloseListener listener);
	void addOnCloseListener(OnCloseListener listener);
    /**
     * Receives which of the two buttons closed the alert.
     */
    interface OnCloseListener {
        void onYes();
        void onNo();
    }
}
