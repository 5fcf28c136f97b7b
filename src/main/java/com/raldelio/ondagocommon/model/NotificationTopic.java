/*
 * A device's subscription to a push topic. It holds the ids that place the topic, an API server
 * url, an application id, a display language and the time of the last renewal in milliseconds.
 * Expiry is computed against the current clock on each call. equals and hashCode cover every
 * field, including the subscription date.
 */
package com.raldelio.ondagocommon.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A topic a device is subscribed to for push notifications: which map it belongs to and when the
 * subscription was last renewed. A subscription older than six months is expired.
 */
public class NotificationTopic {

	/**
	 * 15778800000 ms is 182.625 days, half of 365.25 days.
	 */
	private static final long TIME_BEFORE_EXPIRATION = 15778800000L; // 6 months in ms

	private String id;
	private String publisherId;
	private String mapBundleId;
	private String mapId;
	private String apiServerUrl;
	private String applicationId;
	private String displayLanguage;
	private long subscriptionDate;

	/**
	 * The subscription starts now.
	 */
	public NotificationTopic(String id) {
		this.id = id;
		// A new topic counts as freshly subscribed, so it is not expired.
		renewSubscription();
	}

	public String getId() {
		return id;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public String getMapBundleId() {
		return mapBundleId;
	}

	public void setMapBundleId(String mapBundleId) {
		this.mapBundleId = mapBundleId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getAPIServerUrl() {
		return apiServerUrl;
	}

	public void setAPIServerUrl(String apiServerUrl) {
		this.apiServerUrl = apiServerUrl;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getDisplayLanguage() {
		return displayLanguage;
	}

	public void setDisplayLanguage(String displayLanguage) {
		this.displayLanguage = displayLanguage;
	}

	/**
	 * In milliseconds since the epoch.
	 */
	public long getSubscriptionDate() {
		return subscriptionDate;
	}

	public void setSubscriptionDate(long subscriptionDate) {
		this.subscriptionDate = subscriptionDate;
	}

	public void renewSubscription() {
		subscriptionDate = System.currentTimeMillis();
	}

	public boolean isSubscriptionExpired() {
		// Strictly greater than the limit, so the topic is not yet expired at exactly the limit.
		// For example, a date of 0 expires once the clock passes 15778800000.
		return System.currentTimeMillis() - subscriptionDate > TIME_BEFORE_EXPIRATION;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (id != null) {
			sb.append(id);
		}
		// A new formatter is made on each call, with US locale and the default time zone.
		sb.append(" lastSubscriptionDate: ")
				.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(subscriptionDate)));
		// Reads the clock again, so the text shows the expiry state at the time toString was
		// called.
		if (isSubscriptionExpired()) {
			sb.append(" EXPIRED");
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((publisherId == null) ? 0 : publisherId.hashCode());
		result = prime * result + ((mapBundleId == null) ? 0 : mapBundleId.hashCode());
		result = prime * result + ((mapId == null) ? 0 : mapId.hashCode());
		result = prime * result + ((apiServerUrl == null) ? 0 : apiServerUrl.hashCode());
		result = prime * result + ((applicationId == null) ? 0 : applicationId.hashCode());
		result = prime * result + ((displayLanguage == null) ? 0 : displayLanguage.hashCode());
		// The long is folded into an int by XORing its high and low halves. Because the date is
		// part of the hash, calling renewSubscription changes the hash; do not renew a topic while
		// it is a key in a hashed collection.
		result = prime * result + (int) (subscriptionDate ^ (subscriptionDate >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact class, so topics of different subclasses with equal fields are never
		// equal.
		if (getClass() != obj.getClass()) return false;
		NotificationTopic other = (NotificationTopic) obj;
		return equal(id, other.id) && equal(publisherId, other.publisherId) && equal(mapBundleId, other.mapBundleId)
				&& equal(mapId, other.mapId) && equal(apiServerUrl, other.apiServerUrl)
				&& equal(applicationId, other.applicationId) && equal(displayLanguage, other.displayLanguage)
				&& subscriptionDate == other.subscriptionDate;
	}

	protected static boolean equal(Object a, Object b) {
		// Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
		return a == null ? b == null : a.equals(b);
	}

}
