/*
 * Receives the user's response to a displayed alert: a button or cancel.
 */
package com.raldelio.ondagocommon.notification;

public interface NotificationCallback {
	public abstract void handleNotificationButtonTouched(int i, String buttonTitle);
	public abstract void handleNotificationCancel();
}
