/*
 * Platform hook that creates a single-button alert view tied to a callback.
 */
package com.raldelio.ondagocommon.notification;

public abstract class NotificationBuilder {
	public abstract NotificationView buildSingleButtonAlert(String string, String message, String buttonString, NotificationCallback callback);
}
