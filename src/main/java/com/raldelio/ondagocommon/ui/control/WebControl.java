package com.raldelio.ondagocommon.ui.control;

/**
 * This interface is an implementation of the {@link NativeControl} interface
 * to control a native web browser control.
 *
 * This interface helps to:
 * <ul>
 * <li>Display rich content from a URL (either on-line or local file)</li>
 * <li>Display HTML content directly to the user (for example contents downloaded in background)</li>
 * </ul>
 */
public interface WebControl extends NativeControl {

	/**
	 * All possible targets for displaying content (when in non animated settings). For animated settings, content is always rendered within inside current screen.
	 */
	enum Target {
		Inside,
		InternalBrowser,
		ExternalBrowser
	}

	/**
	 * setUrl is the only setter with an animated flag. When it is true, the Target chosen through
	 * setTarget does not apply.
	 */
	void setUrl(String url, boolean animated);
	void setTarget(Target target);
	void setHTML(String html);
	void setPartialHTML(String html);
	void setPlainText(String text);

	void setBackgroundColor(String rgbColor);
}
