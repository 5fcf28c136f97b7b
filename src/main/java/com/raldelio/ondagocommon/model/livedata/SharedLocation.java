/*
 * Holds one live position entry, created with the SHARED_LOCATION type of the base LiveData. It
 * records who is sharing (event, attendee, display name, photo), the reported position with its
 * accuracy, heading and altitude, and the progress between two splits. The setters change fields
 * one at a time, while updateFrom overwrites all of them at once from another SharedLocation after
 * running the base LiveData update. createCopy builds a new instance through copyTo and then
 * updateFrom. Both updateFrom and createCopy pass object-valued fields by reference, so two
 * instances can end up pointing at one Location, MultiValue or MapObject.
 */
package com.raldelio.ondagocommon.model.livedata;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A user's location shared live, with friends or with the followers of an event. Within an
 * event the location may be estimated from the attendee's splits and the event's default speed.
 * Unknown numeric values are -1.
 */
public class SharedLocation extends LiveData {
	private String eventId;
	private String attendeeId;
	private MultiValue<String> userDisplayName;
	private String userPhotoUrl;
	private Location location;
	private double locationAccuracy = -1.0;
	private double heading = -1.0;
	private double headingAccuracy = -1.0;
	private double altitude = -1.0;
	/**
	 * False by default, so a new entry reads as a measured position until the flag is set.
	 */
	private boolean estimatedLocation;
	/**
	 * The current split and the last split each pair a timestamp in seconds with a distance in
	 * meters. The two pairs are set and copied independently, so one pair may stay at -1 while the
	 * other is filled.
	 */
	private long currentSplitTimestampInSeconds = -1;
	private double currentSplitDistanceInMeters = -1.0;
	private long lastSplitTimestampInSeconds = -1;
	private double lastSplitDistanceInMeters = -1.0;
	private double speedInKmH = -1.0;
	/**
	 * Unlike the other numeric fields, this one starts at 0 rather than -1, so a fresh instance
	 * cannot tell an unset value from a real zero.
	 */
	private double estimatedSpeedRandom;
	private MapObject mapObject;

	public SharedLocation() {
		// Every instance gets the SHARED_LOCATION type, and no constructor here takes any other
		// type.
		super(Type.SHARED_LOCATION);
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getAttendeeId() {
		return attendeeId;
	}

	public void setAttendeeId(String attendeeId) {
		this.attendeeId = attendeeId;
	}

	public MultiValue<String> getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(MultiValue<String> userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public void setUserPhotoUrl(String userPhotoUrl) {
		this.userPhotoUrl = userPhotoUrl;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public double getLocationAccuracy() {
		return locationAccuracy;
	}

	public void setLocationAccuracy(double locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public double getHeadingAccuracy() {
		return headingAccuracy;
	}

	public void setHeadingAccuracy(double headingAccuracy) {
		this.headingAccuracy = headingAccuracy;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public boolean isEstimatedLocation() {
		return estimatedLocation;
	}

	public void setEstimatedLocation(boolean estimatedLocation) {
		this.estimatedLocation = estimatedLocation;
	}

	public long getCurrentSplitTimestampInSeconds() {
		return currentSplitTimestampInSeconds;
	}

	public void setCurrentSplitTimestampInSeconds(long currentSplitTimestampInSeconds) {
		this.currentSplitTimestampInSeconds = currentSplitTimestampInSeconds;
	}

	public double getCurrentSplitDistanceInMeters() {
		return currentSplitDistanceInMeters;
	}

	public void setCurrentSplitDistanceInMeters(double currentSplitDistanceInMeters) {
		this.currentSplitDistanceInMeters = currentSplitDistanceInMeters;
	}

	public long getLastSplitTimestampInSeconds() {
		return lastSplitTimestampInSeconds;
	}

	public void setLastSplitTimestampInSeconds(long lastSplitTimestampInSeconds) {
		this.lastSplitTimestampInSeconds = lastSplitTimestampInSeconds;
	}

	public double getLastSplitDistanceInMeters() {
		return lastSplitDistanceInMeters;
	}

	public void setLastSplitDistanceInMeters(double lastSplitDistanceInMeters) {
		this.lastSplitDistanceInMeters = lastSplitDistanceInMeters;
	}

	public double getSpeedInKmH() {
		return speedInKmH;
	}

	public void setSpeedInKmH(double speedInKmH) {
		this.speedInKmH = speedInKmH;
	}

	public double getEstimatedSpeedRandom() {
		return estimatedSpeedRandom;
	}

	public void setEstimatedSpeedRandom(double estimatedSpeedRandom) {
		this.estimatedSpeedRandom = estimatedSpeedRandom;
	}

	public MapObject getMapObject() {
		return mapObject;
	}

	public void setMapObject(MapObject mapObject) {
		this.mapObject = mapObject;
	}

	/**
	 * Also takes over the location data when the other entry is a shared location.
	 */
	@Override
	public void updateFrom(LiveData other) {
		// The base fields are updated for any kind of LiveData, before the type check below.
		super.updateFrom(other);
		// When other is a different LiveData subclass, only the base update above applies and
		// every field declared here keeps its value.
		if (other instanceof SharedLocation) {
			SharedLocation o = (SharedLocation) other;
			this.eventId = o.eventId;
			this.attendeeId = o.attendeeId;
			// These are reference assignments, so the display name, location and map object become
			// shared with other. Mutating one of them through either instance shows in both.
			this.userDisplayName = o.userDisplayName;
			this.userPhotoUrl = o.userPhotoUrl;
			this.location = o.location;
			this.locationAccuracy = o.locationAccuracy;
			this.heading = o.heading;
			this.headingAccuracy = o.headingAccuracy;
			this.altitude = o.altitude;
			this.estimatedLocation = o.estimatedLocation;
			this.currentSplitTimestampInSeconds = o.currentSplitTimestampInSeconds;
			this.currentSplitDistanceInMeters = o.currentSplitDistanceInMeters;
			this.lastSplitTimestampInSeconds = o.lastSplitTimestampInSeconds;
			this.lastSplitDistanceInMeters = o.lastSplitDistanceInMeters;
			this.speedInKmH = o.speedInKmH;
			this.estimatedSpeedRandom = o.estimatedSpeedRandom;
			this.mapObject = o.mapObject;
		}
	}

	/**
	 * A field-by-field copy; the location and map object are shared with this instance.
	 */
	public SharedLocation createCopy() {
		SharedLocation copy = new SharedLocation();
		// copyTo from the base type runs on the empty copy first. updateFrom then runs the base
		// update again with this instance as the source and copies every field declared here, so
		// the copy ends with this instance's values for all of them.
		copyTo(copy);
		copy.updateFrom(this);
		return copy;
	}
}
