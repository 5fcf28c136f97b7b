/*
 * Mirrors a notification row for SQL storage, holding type, frequency and when as enums, the
 * center point as two plain doubles and the localized texts as MultiValue fields. Each enum pairs
 * its constants with a stored string and parses text back through fromString. fromString trims the
 * input, ignores case, accepts either the stored string or the constant name, and returns null for
 * null or unmatched input. Most fields can only be set; getters exist only for id, which
 * SQLSupportedModel requires, and for the three MultiValue texts.
 */
package com.raldelio.ondagocommon.model.notification;

import com.raldelio.ondagocommon.database.sql.SQLSupportedModel;
import com.raldelio.ondagocommon.model.MultiValue;

import java.util.Date;

/**
 * A notification as stored in the "Notification" table, with its multilingual texts from the
 * "NotificationML" table (one row per locale). type, frequency and when are stored as their
 * string values ("popup", "onceADay", "mapOpened"...).
 */
public class NotificationForSQL implements SQLSupportedModel {

	public enum Type {
		POPUP("popup"),
		PUSH("push"),
		SILENT("silent");

		private final String value;

		Type(String value) {
			this.value = value;
		}

		public static Type fromString(String s) {
			if (s != null) {
				for (Type t : values()) {
					// Both comparisons use the trimmed input. For example, " POPUP " matches by
					// constant name, and "Push" matches the stored value "push".
					if (t.value.equalsIgnoreCase(s.trim()) || t.name().equalsIgnoreCase(s.trim())) {
						return t;
					}
				}
			}
			return null;
		}
	}

	public enum Frequency {
		ONCE("once"),
		ALWAYS("always"),
		ONCE_A_MINUTE("onceAMinute"),
		ONCE_AN_HOUR("onceAnHour"),
		ONCE_A_DAY("onceADay"),
		ONCE_A_WEEK("onceAWeek"),
		ONCE_A_MONTH("onceAMonth");

		private final String value;

		Frequency(String value) {
			this.value = value;
		}

		public static Frequency fromString(String s) {
			if (s != null) {
				for (Frequency f : values()) {
					// Uses the same rules as Type.fromString. "OnceADay" gives ONCE_A_DAY by its
					// stored value, and "once_a_day" gives it by its constant name.
					if (f.value.equalsIgnoreCase(s.trim()) || f.name().equalsIgnoreCase(s.trim())) {
						return f;
					}
				}
			}
			return null;
		}
	}

	public enum When {
		MAP_OPENED("mapOpened"),
		DATE("date"),
		DATE_TIME("dateTime"),
		IN_MAP_RANGE("inMapRange"),
		NEAR("near"),
		ENTER_GEOFENCE("enterGeofence"),
		LEAVING_GEOFENCE("leavingGeofence");

		private final String value;

		When(String value) {
			this.value = value;
		}

		public static When fromString(String s) {
			if (s != null) {
				for (When w : values()) {
					if (w.value.equalsIgnoreCase(s.trim()) || w.name().equalsIgnoreCase(s.trim())) {
						return w;
					}
				}
			}
			return null;
		}
	}

	private String id;
	private String mapBundleId;
	private String mapId;
	private String mapObjectId;
	/**
	 * May hold null, which the fromString methods return for unmatched text.
	 */
	private Type type;
	private Frequency frequency;
	private When when;
	private String linkTo;
	private Date startTime;
	private Date endTime;
	private int nearRadius;
	/**
	 * Primitive doubles default to 0.0, so an unset center point reads as latitude 0 and longitude
	 * 0 rather than as null.
	 */
	private double centerPointLatitude;
	private double centerPointLongitude;
	private boolean logVisitForUser;
	private MultiValue<String> mapBundleName;
	private MultiValue<String> title;
	private MultiValue<String> message;

	/**
	 * Required by SQLSupportedModel; id is the only scalar field here with a getter.
	 */
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMapBundleId(String mapBundleId) {
		this.mapBundleId = mapBundleId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setFrequency(Frequency frequency) {
		this.frequency = frequency;
	}

	public void setWhen(When when) {
		this.when = when;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setNearRadius(int nearRadius) {
		this.nearRadius = nearRadius;
	}

	public void setCenterPointLatitude(double centerPointLatitude) {
		this.centerPointLatitude = centerPointLatitude;
	}

	public void setCenterPointLongitude(double centerPointLongitude) {
		this.centerPointLongitude = centerPointLongitude;
	}

	public void setLogVisitForUser(boolean logVisitForUser) {
		this.logVisitForUser = logVisitForUser;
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
}
