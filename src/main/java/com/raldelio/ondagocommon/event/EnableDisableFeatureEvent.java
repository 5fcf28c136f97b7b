package com.raldelio.ondagocommon.event;

/**
 * Asks the screens to enable (show) or disable (hide) the feature of the given id, e.g. a map button.
 */
public class EnableDisableFeatureEvent implements EventBusEvent {

	private final String featureId;
	private final boolean enabled;

	public EnableDisableFeatureEvent(String featureId, boolean enabled) {
		this.featureId = featureId;
		this.enabled = enabled;
	}

	public String getFeatureId() {
		return featureId;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
