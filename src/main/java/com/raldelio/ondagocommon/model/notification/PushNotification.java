/*
 * Holds one push from user to user: sender and receiver ids, a message id, a single-language title
 * and text, a deep link and extra string parameters.
 */
package com.raldelio.ondagocommon.model.notification;

import java.util.Map;

/**
 * A push notification sent from one user to another, opening deepLink when tapped.
 */
public class PushNotification {
	private String senderUserId;
	private String receiverUserId;
	private String messageId;
	/**
	 * Title and message are plain strings rather than MultiValue, so each field carries only one
	 * text.
	 */
	private String title;
	private String message;
	private String deepLink;
	/**
	 * The same Map reference is stored and returned, so later changes to the caller's map show
	 * here. Null until set.
	 */
	private Map<String, String> params;

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public String getReceiverUserId() {
		return receiverUserId;
	}

	public void setReceiverUserId(String receiverUserId) {
		this.receiverUserId = receiverUserId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
