/*
 * Static pass-throughs that build notification channels and channel-bound builders, and move a
 * LocationService into the foreground with a service type, each forwarding its arguments
 * unchanged.
 */
package com.zaltavik.ondago.engine.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import com.zaltavik.shared.mobile.engine.gps.LocationService;

// Thin wrappers around notification and foreground service APIs of newer Android versions.
public final class NotificationApiHelper {

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * The three-argument startForeground with a service type exists on the platform from API 29.
     */
    public static void startForeground(LocationService locationService, int notificationId, Notification notification, int serviceType) {
        locationService.startForeground(notificationId, notification, serviceType);
    }
}
