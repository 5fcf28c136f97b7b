/*
 * Holds a friend's id, email, display name and photo URL. It adds a three-state location-sharing
 * flag with two getters: one returns the raw value and one is null-safe.
 */
package com.raldelio.ondagocommon.model.user;

/**
 * A friend of the user, and whether the user shares its location with this friend (null when
 * unknown).
 */
public class UserFriend {
	private String uid;
	private String email;
	private String userDisplayName;
	private String photoUrl;
	/**
	 * Boxed so that it can stay null; the two getters below read it differently.
	 */
	private Boolean sharingLocationWith;

	public String getUID() {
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

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public Boolean getSharingLocationWith() {
		return sharingLocationWith;
	}

	public boolean isSharingLocationWith() {
		// Null counts as false: null and FALSE both give false, and only TRUE gives true.
		return sharingLocationWith != null && sharingLocationWith;
	}

	public void setSharingLocationWith(Boolean sharingLocationWith) {
		this.sharingLocationWith = sharingLocationWith;
	}
}
