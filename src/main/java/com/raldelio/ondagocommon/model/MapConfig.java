/*
 * Holds three independent server flags about map status display and opening messages, read and
 * written as a plain bean.
 */
package com.raldelio.ondagocommon.model;

/**
 * Map settings read from the server.
 */
public class MapConfig {

	/**
	 * Each flag is false until its setter is called, so an instance that was never filled reads
	 * false everywhere.
	 */
	private boolean statusAvailableOnMap;
	private boolean statusVisibleByDefault;
	private boolean usingLegacyOpeningMessages;

	public MapConfig() {}

	public boolean isStatusAvailableOnMap() {
		return statusAvailableOnMap;
	}

	public void setStatusAvailableOnMap(boolean statusAvailableOnMap) {
		this.statusAvailableOnMap = statusAvailableOnMap;
	}

	public boolean isStatusVisibleByDefault() {
		return statusVisibleByDefault;
	}

	public void setStatusVisibleByDefault(boolean statusVisibleByDefault) {
		this.statusVisibleByDefault = statusVisibleByDefault;
	}

	public boolean isUsingLegacyOpeningMessages() {
		return usingLegacyOpeningMessages;
	}

	public void setUsingLegacyOpeningMessages(boolean usingLegacyOpeningMessages) {
		this.usingLegacyOpeningMessages = usingLegacyOpeningMessages;
	}

}
