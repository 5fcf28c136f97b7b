/*
 * Platform-side contract that MessagingManager forwards notification requests to: posting, hiding,
 * scheduling at an epoch time and cancelling, each keyed by a notification id so later calls can
 * target the same notification.
 */
package com.raldelio.ondagocommon.messaging;

public interface MessagingSystem {
    /**
     * MessagingManager passes its deep link as linkToMapOrResource, and that link may be null, for
     * example for normal messages.
     */
    void showNotification(String notificationId,
                          String tickerText,
                          String contentText,
                          String linkToMapOrResource,
                          boolean userTouchedNotificationWhenAppInBackground,
                          boolean playSoundAndVibrate,
                          boolean showBanner);
    void hideNotification(String notificationId);
    void scheduleNotification(String notificationId,
                              String tickerText,
                              String contentText,
                              String linkToMapOrResource,
                              long epochTimeForNotification,
                              boolean playSoundAndVibrate);
    void cancelScheduledNotification(String notificationId);
}
