package com.raldelio.ondagocommon.ui.control.event;

/** Callback triggered when the keyboard action button is pressed. */
@Deprecated
public interface OnKeyboardActionButtonPressedListener{
	/**
	 * Takes no arguments, so the listener must already know which control raised it.
	 */
	void handleActionButtonPressed();
}
