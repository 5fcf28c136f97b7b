/*
 * Carries one notification's target (bundle, map or map object ids), its localized texts, its
 * trigger settings and its time window, without parsing type, when or frequency into enums. equals
 * and hashCode depend only on id. Two instances with different content but the same id therefore
 * count as one in sets and map keys, and instances with null ids equal each other.
 */
package com.raldelio.ondagocommon.model.notification;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;

import java.util.Date;

/**
 * A notification attached to a map bundle, map or map object. type ("popup", "push", "silent"),
 * when ("mapOpened", "near", "enterGeofence"...) and frequency ("once", "always", "onceADay"...)
 * are kept as the strings read from the data. Two notifications are equal when their ids are.
 */
public class Notification {
	private String id;
	/**
	 * An int, unlike the string ids beside it, and 0 until set.
	 */
	private int applicationId;
	private String mapBundleId;
	private String mapId;
	private String mapObjectId;
	private MultiValue<String> mapBundleName;
	private MultiValue<String> title;
	private MultiValue<String> message;
	private String type;
	private String frequency;
	private String when;
	private String linkTo;
	/**
	 * Both bounds are Date references that stay null until set, and nothing here checks that the
	 * start precedes the end.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * An int that is 0 until set. The centerPoint below is a Location reference that stays null
	 * until set.
	 */
	private int nearRadius;
	private Location centerPoint;
	private boolean logVisitForUser;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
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

	public String getMapObjectId() {
		return mapObjectId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	public MultiValue<String> getMapBundleName() {
		return mapBundleName;
	}

	public void setMapBundleName(MultiValue<String> mapBundleName) {
		this.mapBundleName = mapBundleName;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public MultiValue<String> getMessage() {
		return message;
	}

	public void setMessage(MultiValue<String> message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public String getLinkTo() {
		return linkTo;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getNearRadius() {
		return nearRadius;
	}

	public void setNearRadius(int nearRadius) {
		this.nearRadius = nearRadius;
	}

	public Location getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(Location centerPoint) {
		this.centerPoint = centerPoint;
	}

	public boolean isLogVisitForUser() {
		return logVisitForUser;
	}

	public void setLogVisitForUser(boolean logVisitForUser) {
		this.logVisitForUser = logVisitForUser;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Notification, even with the same id.
		if (o == null || getClass() != o.getClass()) return false;
		Notification that = (Notification) o;
		// Two null ids compare equal, and a null id never equals a non-null one.
		return id != null ? id.equals(that.id) : that.id == null;
	}

	@Override
	public int hashCode() {
		// Agrees with equals by returning 0 for a null id. Changing id while the object is held in
		// a hash-based set or map leaves it filed under its old hash.
		return id != null ? id.hashCode() : 0;
	}
}
