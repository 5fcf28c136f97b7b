/*
 * Platform hook that puts notification views on screen and removes them.
 */
package com.raldelio.ondagocommon.notification;

public abstract class NotificationController {
	public abstract void show(NotificationView notification);

	public abstract void hide(NotificationView existingActivityView);
}
