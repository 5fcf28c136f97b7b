/*
 * Shows single-button alerts by having the builder create a view around a wrapping callback,
 * recording the view under that wrapper, and then handing it to the controller to display. When
 * the user presses the button or cancels, the wrapper drops its record and forwards the event to
 * the caller's callback, if one was given.
 */
package com.raldelio.ondagocommon.notification;

import java.util.HashMap;

public class NotificationManager {
	private final NotificationBuilder builder;
	private final NotificationController controller;
	private HashMap<NotificationCallback, NotificationView> displayedNotificationsByCallback;
	
	public NotificationManager(NotificationBuilder builder, NotificationController controller) {
		this.builder 					= builder;
		this.controller					= controller;
		this.displayedNotificationsByCallback 	= new HashMap<NotificationCallback, NotificationView>();
	}
	
	public void showSingleButtonAlert(String title, String message, String buttonTitle, final NotificationCallback callback) {
		// Forgets the displayed notification before passing the event on to the caller's callback
		NotificationCallback wrapperCallback = new NotificationCallback() {
			@Override
			public void handleNotificationCancel() {
				// Here this is the wrapper itself, the same key stored after building, so only
				// this alert's entry is removed.
				displayedNotificationsByCallback.remove(this);
				if(callback != null)
					callback.handleNotificationCancel();
			}
			@Override
			public void handleNotificationButtonTouched(int i, String text) {
				displayedNotificationsByCallback.remove(this);
				if(callback != null)
					callback.handleNotificationButtonTouched(i, text);
			}
		};
		
		NotificationView notification = builder.buildSingleButtonAlert(title, message, buttonTitle, wrapperCallback);
		displayedNotificationsByCallback.put(wrapperCallback, notification);
		
		controller.show(notification);
	}

	public void showOKAlert(String title, String message, NotificationCallback callback) {
		showSingleButtonAlert(title, message, "OK", callback);
	}
}
