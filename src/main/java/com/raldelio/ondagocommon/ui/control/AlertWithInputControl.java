package com.raldelio.ondagocommon.ui.control;

/**
 * Modal alert with an input field and an OK and a Cancel button.
 *
 */
@Deprecated
public interface AlertWithInputControl {
	void show(String title, String message, String initialText, String placeholderText, String okButton, String cancelButton);
	void setOnCloseListener(OnCloseListener listener);
	void addOnCloseListener(OnCloseListener listener);
	/**
	 * onClose receives the entered text, while onCancel carries no text.
	 */
	public interface OnCloseListener {
		void onClose(String text);
		void onCancel();
	}
}
