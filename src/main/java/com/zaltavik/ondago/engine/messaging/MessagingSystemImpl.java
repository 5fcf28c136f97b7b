/*
 * Delivers app messages in one of three ways: immediate in-app navigation, a snackbar over the
 * current screen, or a system notification that reopens the app through DeepLinkingActivity. On
 * API 26 and above the constructor registers the high-importance channel that every notification
 * is built against, so it must run before anything is posted. showNotification picks the path from
 * its flags. The message id's hash serves as both the notification id and the PendingIntent
 * request code, so reposting the same id replaces the earlier notification and its link.
 */
package com.zaltavik.ondago.engine.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.raldelio.ondagocommon.messaging.MessagingSystem;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.DeepLinkingActivity;

public class MessagingSystemImpl implements MessagingSystem {
    private static final String TAG = "MessagingSystemImpl";

    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "ondago_main_notification_channel";

    /**
     * Reads strings through the OndagoApplication singleton, so the application instance must
     * already exist when this is constructed.
     */
    public MessagingSystemImpl()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels only exist on API 26+
            Context context = OndagoApplication.sharedInstance().getApplicationContext();
            String name = context.getString(R.string.main_notification_channel_name);
            String description = context.getString(R.string.main_notification_channel_description);

            // On API 26 and above the channel's importance decides how a notification alerts; the
            // builder's setPriority below only matters on older versions.
            NotificationChannelCompat channel = new NotificationChannelCompat.Builder(MAIN_NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH)
                    .setName(name)
                    .setDescription(description)
                    .build();

            // Register the channel with the system
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void showNotification(String id, String title, String text, String linkTo, boolean followLink, boolean notification, boolean snackbar)
    {
        Context context = OndagoApplication.sharedInstance().getApplicationContext();

        // Following the link wins over everything else: the app navigates right away, and neither
        // a snackbar nor a notification is shown.
        if (followLink) {
            Log.d(TAG, "follow link");
            OndagoApplication.sharedInstance().getEngine().navigationManager().navigateTo(linkTo, false);
        } else {
            // A snackbar needs the app in the foreground and a current activity. If either is
            // missing the snackbar is silently skipped, but a notification is still posted below.
            if (snackbar && !OndagoApplication.sharedInstance().isAppCurrentlyInBackground() && OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                Log.d(TAG, "show snack bar");
                final String linkTo2 = linkTo;
                Snackbar snackBar = Snackbar.make(OndagoApplication.sharedInstance().getCurrentActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
                // The Open action is only added when there is a link to navigate to.
                if (linkTo2 != null) {
                    snackBar.setAction(R.string.open,view -> {
                        OndagoApplication.sharedInstance().getEngine().navigationManager().navigateTo(linkTo2, false);
                    });
                }
                snackBar.show();
            }
        }

        // Both flags lead here, so asking for a snackbar also posts a system notification. For
        // example, notification false and snackbar true with the app in the foreground gives both.
        if (!followLink && (notification || snackbar)) {
            // Create an explicit intent for an Activity in your app
            Intent intent = new Intent(context, DeepLinkingActivity.class);
            // NO_HISTORY keeps the deep-link activity out of the back stack after the user leaves
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("notification_linkTo", linkTo);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // id must be non-null because its hashCode is taken. FLAG_UPDATE_CURRENT swaps in
                // the new link extra when a PendingIntent with the same request code already
                // exists.
                pendingIntent = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MAIN_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .setSummaryText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    // Set the intent that will fire when the user taps the notification
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            Log.d(TAG, "Posting notification");
            // Different ids with equal hash codes, such as Aa and BB, also replace each other's
            // notification.
            notificationManager.notify(id.hashCode(), builder.build());
        }
    }

    @Override
    public void hideNotification(String id) {
    }

    /**
     * Every call fails with UnsupportedOperationException.
     */
    @Override
    public void scheduleNotification(String id, String title, String text, String linkTo, long interval, boolean showImmediatly) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelScheduledNotification(String id) {
    }
}
