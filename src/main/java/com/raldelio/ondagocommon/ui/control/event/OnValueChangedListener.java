package com.raldelio.ondagocommon.ui.control.event;

/** Callback triggered with the new value when a value changes. */
@Deprecated
public interface OnValueChangedListener {
	/**
	 * The new value is passed as text, and callers convert it if needed.
	 */
	void handleValueChanged( String newValue );
}
