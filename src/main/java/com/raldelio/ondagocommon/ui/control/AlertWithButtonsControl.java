package com.raldelio.ondagocommon.ui.control;

/**
 * Modal alert with a positive, a cancel and an optional neutral button.
 *
 */
@Deprecated
public interface AlertWithButtonsControl {
	void reset();
	void show(String title, String message, String ok_title, String cancel_title);
	/**
	 * The thirdButtonTitle overload adds the optional neutral button, reported through
	 * onCloseWithNeutralActionButton.
	 */
	void show(String title, String message, String ok_title, String cancel_title, String thirdButtonTitle);
	void setOnCloseListener(OnCloseListener listener);
	void addOnCloseListener(OnCloseListener listener);
	public interface OnCloseListener {
		void onCloseWithPositiveActionButton();
		void onCloseWithCancelButton();
		void onCloseWithNeutralActionButton();
	}
}
