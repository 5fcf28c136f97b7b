/*
 * Describes an emergency alert about one map object, located by publisher, bundle, map and map
 * object ids. It adds a localized summary to the title and text inherited from Message.
 */
package com.raldelio.ondagocommon.model.messaging;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * An emergency message about a map object, from a publisher; a public one is shown to everyone
 * with the map bundle.
 */
public class EmergencyMessage extends Message {
	private String publisherId;
	private String bundleId;
	private String mapId;
	private String mapObjectId;
	/**
	 * Kept apart from the inherited message text, and not reachable through the by-name get and
	 * set of Message.
	 */
	private MultiValue<String> summary;
	/**
	 * False by default, so a new message is not public until set.
	 */
	private boolean publicReport;

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getMapObjectId() {
		return mapObjectId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	public MultiValue<String> getSummary() {
		return summary;
	}

	public void setSummary(MultiValue<String> summary) {
		this.summary = summary;
	}

	public boolean isPublicReport() {
		return publicReport;
	}

	public void setPublicReport(boolean publicReport) {
		this.publicReport = publicReport;
	}
}
