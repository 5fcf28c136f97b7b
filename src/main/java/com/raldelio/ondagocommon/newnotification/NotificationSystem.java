/*
 * Declares the platform services the shared code uses for notifications: showing and hiding
 * widgets and popovers; sending, scheduling and cancelling push notifications; and fetching the
 * device token. The factory methods create widgets that callers then pass to show and hide.
 */
package com.raldelio.ondagocommon.newnotification;

import com.raldelio.ondagocommon.ui.UIControl;

import java.util.Date;

public interface NotificationSystem {
	void hide(NotificationWidget widget);
	void show(NotificationWidget widget);
	void showPopoverNotificationWithControl(UIControl<?> control, int seconds);
	void pushNotification(String bundleId, String message, String mapTileId, String mapId);
	void schedulePushNotification(String id, Date triggerDate, String title, String text,
								  String subTitle);
	boolean isPushNotificationScheduled(String uuid);
	void cancelPushNotification(String id, Date triggerDate, String title, String text,
								String subTitle);
	void removePushedNotification(String uuid);
	void hideAllPopoverNotifications();
	void getDeviceIdentificationToken(DeviceIdentificationTokenCallback callback);
	
	/**
	 * The device token comes back through this callback rather than as a return value.
	 */
	interface DeviceIdentificationTokenCallback {
		void handleTokenReceived(String token);
	}
	
	NotificationWidget newLoadingNotification(String string);
	
	NotificationWidget newInfoNotification(String title, String message);
	
	NotificationWidget newErrorNotification(String title, String message);
	
}
