/*
 * Receives Firebase Cloud Messaging messages and hands each one to the engine's messaging manager.
 * Every data-payload value is logged first. Then the message id, the optional notification title
 * and body, and the "jsonData" data entry go to receiveMessage in a single call.
 */
package com.zaltavik.ondago.engine.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MessageConverter;
import com.raldelio.ondagocommon.messaging.MessagingManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.OndagoEngine;

public class MessagingService extends FirebaseMessagingService
{
	public MessagingService() {
		super();
	}

	private V2MessageConverter converter = new V2MessageConverter();


	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
	}

	/**
	 * Called when a Message is received. Invokes the
	 * MessagingManager.receiveMessage function.
	 *
	 * @param remoteMessage
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
		// Logs each data value without its key, for debugging only.
		for (String key : remoteMessage.getData().keySet()) {
			String data = remoteMessage.getData().get(key);
			Log.d("MessagingService", data);
		}

		// This is null when the payload has no "jsonData" entry, and it is passed on as-is.
		String data = remoteMessage.getData().get("jsonData");
		MessagingManager messagingManager = engine.messagingManager();
		String messageId = remoteMessage.getMessageId();
		RemoteMessage.Notification notification = remoteMessage.getNotification();
		// Title and body stay null for data-only messages, which carry no notification part.
		String title = null;
		String body = null;
		if (notification != null) {
			title = notification.getTitle();
			body = notification.getBody();
		}
		//noinspection ConstantConditions
		messagingManager.receiveMessage(messageId, title,
										body, data, true, null);
		Log.d("MessagingService", "Message received.");
	}
}
