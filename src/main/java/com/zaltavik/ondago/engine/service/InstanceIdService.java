/*
 * Listens for Firebase Cloud Messaging token events. When the service is created it logs the
 * current token, and when a new token arrives it logs it and asks the engine's notification
 * manager to register the device for the signed-in user.
 */
package com.zaltavik.ondago.engine.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.zaltavik.ondago.OndagoApplication;

public class InstanceIdService extends FirebaseMessagingService
{
	private static final String TAG = "InstanceIdService";

	public InstanceIdService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Current token: " + FirebaseInstanceId.getInstance().getToken());
	}

	/**
	 * Called when a new token is generated for this application instance.
	 */
	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		Log.d(TAG, "Refreshed token: " + token);

		sendTokenToServer();
	}

	/**
	 * Registers the device token for the authenticated, non-anonymous user.
	 */
	private void sendTokenToServer()
	{
		AuthenticatedUser user = OndagoApplication.sharedInstance().getEngine().authenticationManager().getAuthenticatedUser();

		// Registration is skipped when no user is authenticated or the user is anonymous, and the
		// manager is given the user's UID.
		if (user != null && !user.isAnonymous()) {
			OndagoApplication.sharedInstance().getEngine().notificationManager().registerDeviceTokenForUserId(user.getUID());
		}
	}
}
