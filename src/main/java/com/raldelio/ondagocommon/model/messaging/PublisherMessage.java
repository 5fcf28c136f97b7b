package com.raldelio.ondagocommon.model.messaging;

/**
 * A message from a publisher to the users of one of its map bundles or maps.
 */
public class PublisherMessage extends Message {
	private String publisherId;
	private String bundleId;
	private String applicationId;
	private String mapId;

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

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}
}
