/*
 * Declares the contract for subscribing to and unsubscribing from a remote notification topic,
 * each returning a Promise, and for registering a listener that receives each new device token.
 */
package com.raldelio.ondagocommon.subscribing;

import com.raldelio.ondagocommon.model.NotificationTopic;
import com.raldelio.ondagocommon.promise.Promise;

public interface SubscriptionSystem {

    public Promise<Void> subscribeToRemoteNotificationTopic(final NotificationTopic topic);
    public Promise<Void> unsubscribeFromRemoteNotificationTopic(final NotificationTopic topic);

    public void setTokenRefreshListener(SubscriptionSystemTokenListener listener);

    public static interface SubscriptionSystemTokenListener {
        public void handleNewTokenReceived(String newToken);
    }

}
