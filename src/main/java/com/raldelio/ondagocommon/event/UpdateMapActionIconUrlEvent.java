/*
 * Event that pairs an action id with a new icon URL. Both values are fixed at construction.
 */
package com.raldelio.ondagocommon.event;

public class UpdateMapActionIconUrlEvent implements EventBusEvent {

	private final String actionId;
	private final String url;
	
	public UpdateMapActionIconUrlEvent(String actionId, String url) {
		this.actionId = actionId;
		this.url = url;
	}

	public String getActionId() {
		return actionId;
	}

	public String getUrl() {
		return url;
	}

}
