/*
 * Deprecated contract: shows a title with an optional message and calls OnCloseListener's
 * handleClose to report closing.
 */
package com.raldelio.ondagocommon.ui.control;

/**
 * Modal alert with an OK button.
 *
 */
@Deprecated
public interface AlertWithOkButtonControl {
	void reset();
	void show(String title, String message);
	void show(String title);
	void setOnCloseListener(OnCloseListener listener);
	void addOnCloseListener(OnCloseListener listener);
    interface OnCloseListener {
        void handleClose();
    }
}
