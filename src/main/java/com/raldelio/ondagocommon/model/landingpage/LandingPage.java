/*
 * Holds a MultiValue message and a list of action buttons; setters keep the given objects
 * themselves, without copying or checking them, and both stay null until set.
 */
package com.raldelio.ondagocommon.model.landingpage;

import com.raldelio.ondagocommon.model.MultiValue;

import java.util.List;

/**
 * The message and action buttons shown on the application's landing page.
 */
@Deprecated
public class LandingPage {
	private MultiValue<String> message;
	private List<LandingPageAction> actions;

	public MultiValue<String> getMessage() {
		return message;
	}

	public void setMessage(MultiValue<String> message) {
		this.message = message;
	}

	public List<LandingPageAction> getActions() {
		return actions;
	}

	public void setActions(List<LandingPageAction> actions) {
		this.actions = actions;
	}
}
