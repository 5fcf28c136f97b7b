package com.raldelio.ondagocommon.model;

import java.util.List;

/**
 * The push notification tokens of the devices of a user.
 */
public class DeviceToken {

	private String userId;
	private List<String> deviceTokens;

	public DeviceToken() {}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<String> getDeviceTokens() {
		return deviceTokens;
	}

	public void setDeviceTokens(List<String> deviceTokens) {
		this.deviceTokens = deviceTokens;
	}

}
