/*
 * Reads the IP address from the NetworkManager once, at construction. Every method returns that
 * captured value whatever its arguments, so the field shows and stores the address as it was when
 * the transformer was created.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.network.NetworkManager;

public class IpAddressValueTransformer implements FormValueTransformer<String, String> {
	private final String ipAddress;
	
	public IpAddressValueTransformer(NetworkManager networkManager) {
		super();
		this.ipAddress = networkManager.getIPAddress();
	}

	@Override
	public String toUIValue(String input, String name) {
		return this.ipAddress;
	}

	@Override
	public String toModelValue(String input, String ipText, String name) {
		return this.ipAddress;
	}

	@Override
	public String toStringValue(String input, String name) {
		return this.ipAddress;
	}
}
