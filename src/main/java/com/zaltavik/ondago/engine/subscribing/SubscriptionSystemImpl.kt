/*
 * Wraps Firebase Cloud Messaging for topic subscription and for handing the device token to a
 * single listener. The token is fetched asynchronously in init and stored in currentToken.
 * Whichever comes later, the fetch completing or setTokenRefreshListener, still delivers the
 * token, because both paths call the listener. Subscribe and unsubscribe each wrap a Firebase task
 * in a Promise that resolves with null or rejects with an OndagoErrors value carrying the
 * exception text and topic.
 */
package com.zaltavik.ondago.engine.subscribing

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.raldelio.ondagocommon.error.OndagoErrors
import com.raldelio.ondagocommon.model.NotificationTopic
import com.raldelio.ondagocommon.promise.Promise
import com.raldelio.ondagocommon.subscribing.SubscriptionSystem

open class SubscriptionSystemImpl : SubscriptionSystem {
    private val TAG = "SubscriptionSystemImpl"
    /**
     * This stays null until the instance-id fetch succeeds. A failed fetch leaves it null and does
     * not notify the listener.
     */
    private var currentToken : String? = null
    /**
     * Only one listener is held, and a later setTokenRefreshListener call replaces the earlier
     * one.
     */
    private var tokenListener : SubscriptionSystem.SubscriptionSystemTokenListener? = null

    init {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Failed to get firebase instance id", task.exception)
                return@addOnCompleteListener
            }
            currentToken = task.result.token
            val msg = currentToken
            Log.d(TAG, "FCM Token: $msg")

            tokenListener?.handleNewTokenReceived(currentToken)
        }
    }

    override fun subscribeToRemoteNotificationTopic(topic: NotificationTopic): Promise<Void> = Promise<Void> { promiseCallback ->
        FirebaseMessaging.getInstance().subscribeToTopic(topic.id).addOnCompleteListener({ task ->
            if (!task.isSuccessful) {
                Log.d(TAG, "Error subscribing to topic: ${topic.id} - ${task.exception?.message}")

                // task.exception may be null, in which case the error gets a null description.
                promiseCallback.reject(OndagoErrors.subscriptionSystemSubscriptionError(task.exception?.toString(), topic))
            } else {
                Log.d(TAG, "Subscribed to topic: ${topic.id}")

                promiseCallback.resolve(null)
            }
        })
    }

    override fun unsubscribeFromRemoteNotificationTopic(topic: NotificationTopic): Promise<Void> = Promise<Void> { promiseCallback ->
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.id).addOnCompleteListener({ task ->
            if (!task.isSuccessful) {
                Log.d(TAG, "Error Unsubscribing from topic: ${topic.id} - ${task.exception?.message}")

                promiseCallback.reject(OndagoErrors.subscriptionSystemUnsubscriptionError(task.exception?.toString(), topic))
            } else {
                Log.d(TAG, "Unsubscribed from topic: ${topic.id}")

                promiseCallback.resolve(null)
            }
        })
    }

    override fun setTokenRefreshListener(listener: SubscriptionSystem.SubscriptionSystemTokenListener) {
        tokenListener = listener

        // Inform listener of the current token, which may still be null
        tokenListener?.handleNewTokenReceived(currentToken)
    }


}
