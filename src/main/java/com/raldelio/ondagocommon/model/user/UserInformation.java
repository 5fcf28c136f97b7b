package com.raldelio.ondagocommon.model.user;

import java.util.HashMap;
import java.util.Map;

/**
 * Profile data of a user, with the videos already seen and the map objects visited. Visits are
 * stored by map bundle id, then map id, then map object id.
 */
public class UserInformation {
	private String uid;
	private String email;
	private String firstName;
	private String lastName;
	private String displayName;
	private String photoUrl;
	private long lastLoginTimestampInSeconds = -1L;
	private Map<String, Boolean> alreadySeenVideoMap;
	private Map<String, Map<String, Map<String, MapObjectVisit>>> visitedMapObjects;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public long getLastLoginTimestampInSeconds() {
		return lastLoginTimestampInSeconds;
	}

	public void setLastLoginTimestampInSeconds(long lastLoginTimestampInSeconds) {
		this.lastLoginTimestampInSeconds = lastLoginTimestampInSeconds;
	}

	public void setAlreadySeenVideoMap(String videoId, boolean alreadySeen) {
		if (alreadySeenVideoMap == null) {
			alreadySeenVideoMap = new HashMap<>();
		}
		alreadySeenVideoMap.put(videoId, alreadySeen);
	}

	public boolean isAlreadySeenVideo(String videoId) {
		if (alreadySeenVideoMap != null) {
			Boolean alreadySeen = alreadySeenVideoMap.get(videoId);
			return alreadySeen != null && alreadySeen;
		}
		return false;
	}

	public boolean hasMapAlreadySeenVideo() {
		return alreadySeenVideoMap != null && !alreadySeenVideoMap.isEmpty();
	}

	public Map<String, Boolean> getMapAlreadySeenVideo() {
		return alreadySeenVideoMap;
	}

	public void setMapObjectVisit(String mapBundleId, String mapId, String mapObjectId, MapObjectVisit visit) {
		if (visitedMapObjects == null) {
			visitedMapObjects = new HashMap<>();
		}
		Map<String, Map<String, MapObjectVisit>> bundleVisits = visitedMapObjects.get(mapBundleId);
		if (bundleVisits == null) {
			bundleVisits = new HashMap<>();
			visitedMapObjects.put(mapBundleId, bundleVisits);
		}
		Map<String, MapObjectVisit> mapVisits = bundleVisits.get(mapId);
		if (mapVisits == null) {
			mapVisits = new HashMap<>();
			bundleVisits.put(mapId, mapVisits);
		}
		mapVisits.put(mapObjectId, visit);
	}

	/**
	 * Never returns null: a map object not visited yet gets a new visit record (no visit, last
	 * visit at 0), kept in this object so that updating it and saving this object stores it.
	 */
	public MapObjectVisit getMapObjectVisit(String mapBundleId, String mapId, String mapObjectId) {
		Map<String, MapObjectVisit> mapVisits = getVisitedMapObjects(mapBundleId, mapId);
		MapObjectVisit visit = mapVisits != null ? mapVisits.get(mapObjectId) : null;
		if (visit == null) {
			visit = new MapObjectVisit();
			setMapObjectVisit(mapBundleId, mapId, mapObjectId, visit);
		}
		return visit;
	}

	public boolean hasMapObjectVisits() {
		return visitedMapObjects != null && !visitedMapObjects.isEmpty();
	}

	public Map<String, Map<String, Map<String, MapObjectVisit>>> getVisitedMapObjects() {
		return visitedMapObjects;
	}

	/**
	 * The visits of one map, by map object id, or null when none was recorded.
	 */
	public Map<String, MapObjectVisit> getVisitedMapObjects(String mapBundleId, String mapId) {
		if (visitedMapObjects != null) {
			Map<String, Map<String, MapObjectVisit>> bundleVisits = visitedMapObjects.get(mapBundleId);
			if (bundleVisits != null) {
				return bundleVisits.get(mapId);
			}
		}
		return null;
	}
}
