/*
 * Holds one review as plain fields with getters and setters: the author's id and display name, the
 * rating, the comment and an approval flag.
 */
package com.raldelio.ondagocommon.model;

/**
 * A user's rating (0 to 5) and comment, published once approved.
 */
public class Review {

	private String id;
	private String userId;
	private String userDisplayName;
	/**
	 * Callers must keep this within 0 to 5, because setRating stores any double as given.
	 */
	private double rating;
	private String comment;
	/**
	 * Defaults to false, so every newly built review starts unapproved.
	 */
	private boolean approved;

	public Review() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

}
