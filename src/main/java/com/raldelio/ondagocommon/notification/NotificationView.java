/*
 * Platform view for one alert that can show or hide itself.
 */
package com.raldelio.ondagocommon.notification;

public abstract class NotificationView {
	public abstract void show();
	public abstract void hide();
}
