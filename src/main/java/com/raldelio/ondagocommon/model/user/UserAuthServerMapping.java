/*
 * Pairs one user name with a server URL, both held as plain strings.
 */
package com.raldelio.ondagocommon.model.user;

/**
 * The server a user name authenticates against.
 */
public class UserAuthServerMapping {
	private String username;
	/**
	 * Null until set, and kept as a raw string with no URL parsing.
	 */
	private String evoualaServerUrl;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEvoualaServerUrl() {
		return evoualaServerUrl;
	}

	public void setEvoualaServerUrl(String evoualaServerUrl) {
		this.evoualaServerUrl = evoualaServerUrl;
	}
}
