package com.raldelio.ondagocommon.model.landingpage;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A button of the landing page: its label and the link it opens.
 */
@Deprecated
public class LandingPageAction {
	private MultiValue<String> label;
	private MultiValue<String> actionLink;

	public MultiValue<String> getLabel() {
		return label;
	}

	public void setLabel(MultiValue<String> label) {
		this.label = label;
	}

	public MultiValue<String> getActionLink() {
		return actionLink;
	}

	public void setActionLink(MultiValue<String> actionLink) {
		this.actionLink = actionLink;
	}
}
