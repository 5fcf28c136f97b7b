/*
 * Holds one friend request: its id, the sender's id and display name, and the invitee's id.
 */
package com.raldelio.ondagocommon.model.user;

/**
 * A friend request sent by one user to an invitee.
 */
public class FriendRequest {
	private String id;
	private String senderId;
	/**
	 * Stored with the request as a plain string, so it can differ from the sender's current name.
	 */
	private String senderDisplayName;
	private String inviteeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName) {
		this.senderDisplayName = senderDisplayName;
	}

	public String getInviteeId() {
		return inviteeId;
	}

	public void setInviteeId(String inviteeId) {
		this.inviteeId = inviteeId;
	}
}
