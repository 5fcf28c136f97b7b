/*
 * Implements NotificationSystem on Android with three kinds of notice. In-app dialogs (loading,
 * error, info) are wrapped in NotificationSystemNotificationImpl and shown on the current
 * activity. Local notifications are scheduled through AlarmManager as broadcasts to
 * LocalNotificationPublisher, which reads the id, title, message and link extras. The publisher
 * builds a tap intent into StartupActivity and posts the system notification under the hash of the
 * id, the same number removePushedNotification cancels. Popovers are wrapped in
 * NotificationContainerFrameLayout, added to the current activity's content view, slid up from the
 * bottom and slid down before removal.
 */
package com.zaltavik.ondago.engine.notification;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkingParser;
import com.raldelio.ondagocommon.newnotification.NotificationSystem;
import com.raldelio.ondagocommon.newnotification.NotificationWidget;
import com.raldelio.ondagocommon.ui.CloseableUIControl;
import com.raldelio.ondagocommon.ui.UIControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.StartupActivity;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.ui.alert.AlertManagerResources;

import java.util.Date;

public class NotificationSystemImpl implements NotificationSystem {

    /**
     * Intent extra keys written by newPendingIntent and read back by LocalNotificationPublisher;
     * the two must stay in step.
     */
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_MESSAGE = "notification_message";
    public static final String NOTIFICATION_LINK_TO = "notification_linkTo";

    /**
     * Receives the alarm set by scheduleNotification and turns its extras into a posted system
     * notification.
     */
    public static class LocalNotificationPublisher extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // notificationId must be non-null: its hashCode is used both as the tap intent's
            // request code and as the notification id.
            String notificationId = intent.getStringExtra(NOTIFICATION_ID);
            String title = intent.getStringExtra(NOTIFICATION_TITLE);
            String message = intent.getStringExtra(NOTIFICATION_MESSAGE);
            String linkTo = intent.getStringExtra(NOTIFICATION_LINK_TO);

            Intent startupIntent = new Intent(context, StartupActivity.class);
            startupIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // "deepLink" is set even when the link is null. The deep-link JSON and the messaging
            // record below are added only when a link is present.
            startupIntent.putExtra("deepLink", linkTo);
            if (linkTo != null) {
                DeepLinkInfo deepLinkInfo =
                        DeepLinkingParser.parse(linkTo,
                                OndagoApplication.sharedInstance().getEngine().applicationConfiguration().getSupportedDeepLinkPrefixes());
                // SimpleJSONMap takes alternating keys and values. publisherId is explicitly null,
                // and title and message are nested under a "default" key.
                SimpleJSONMap jsonData = new SimpleJSONMap(
                        new Object[]{
                                "id",
                                notificationId,
                                "type",
                                "publisher",
                                "publisherId",
                                null,
                                "bundleId",
                                deepLinkInfo.getMapBundleId(),
                                "applicationId",
                                deepLinkInfo.getApplicationId(),
                                "mapId",
                                deepLinkInfo.getMapId(),
                                "title",
                                new SimpleJSONMap(
                                        new Object[]{
                                                "default",
                                                title
                                        }
                                ),
                                "message", new SimpleJSONMap(
                                new Object[]{
                                        "default",
                                        message
                                }
                        ),
                        }
                );
                startupIntent.putExtra("jsonData", jsonData.toCompactString());
                // Records the message with the messaging manager. This happens only for
                // notifications that carry a link.
                OndagoApplication.sharedInstance().getEngine().messagingManager()
                        .receiveMessage(notificationId, title, message, null, false, null);
            }

            // The request code is the id's hash, so different ids get separate tap intents.
            // FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    notificationId.hashCode(),
                    startupIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String tempBigContentTitle = title;
            String tempSummaryText = message;
            // Splits a title at the first ": ". For example, title "Trip: Leave now" with an empty
            // message gives the expanded title "Trip" and summary " Leave now", because the
            // substring starts one past the colon and keeps the space. A non-blank message stays
            // the summary.
            if ( title!=null && title.contains(": ")) {

                if (title.contains(": ")) {
                    tempBigContentTitle =  title.substring(0,title.indexOf(": "));
                }
                if (message==null || message.trim().isEmpty())  {
                    if (title.contains(": ")) {
                       tempSummaryText = title.substring(title.indexOf(": ")+1);
                    }
                }
            }

            // The channel id must match the channel created in the constructor.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ondago_main_notification_channel")
                    .setSmallIcon(R.drawable.app_icon_white)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(tempBigContentTitle)
                            .setSummaryText(tempSummaryText)
                    )
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(-1)
                    .setContentIntent(contentIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);


            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            Log.d("NotificationSystemImpl", "Posting notification");
            // Posted under the id's hash, the same number removePushedNotification cancels.
            notificationManager.notify(notificationId.hashCode(), builder.build());
        }
    }

    private final static String TAG = "NotificationSystemImpl";
    /**
     * Kept for the object's lifetime. It is used for the channel, the alarm service, removing
     * notifications and building popover containers.
     */
    private final Context context;

    public NotificationSystemImpl(Context context) {
        this.context = context;

        // Notification channels exist only from Android O, so older versions skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.main_notification_channel_name);
            String description = context.getString(R.string.main_notification_channel_description);

            NotificationChannelCompat mChannel =
                    new NotificationChannelCompat.Builder("ondago_main_notification_channel",
                            NotificationManagerCompat.IMPORTANCE_HIGH)
                            .setName(name)
                            .setDescription(description)
                            .build();

            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }
    }

    @Override
    public NotificationWidget newLoadingNotification(String message) {
        // With no current activity the dialog stays null, and the widget still wraps it. show()
        // skips null dialogs, and hide() swallows the exception from dismissing one.
        ProgressDialog progressDialog = null;
        BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();

        if (activity != null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        return new NotificationSystemNotificationImpl(progressDialog);
     }

    @Override
    public NotificationWidget newErrorNotification(String title, String message) {
        BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
        Context context = activity;
        // Falls back to the application context when there is no activity. show() still does
        // nothing unless an activity is current at that point.
        if (activity == null)
            context = OndagoApplication.sharedInstance().getApplicationContext();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getOK_BUTTON()),
                (dialogInterface, i) -> dialogInterface.dismiss());
        return new NotificationSystemNotificationImpl(builder.create());
    }

    @Override
    public NotificationWidget newInfoNotification(String title, String message) {
        // The regex replaces each carriage return with a newline. For example, "a\r\nb" becomes
        // "a\n\nb", a blank line between the two parts.
        String tagetMessage = message.replaceAll("\\r", "\n");
        BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
        Context context = activity;
        if (activity == null)
            context = OndagoApplication.sharedInstance().getApplicationContext();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(tagetMessage);
        builder.setPositiveButton(
                EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getOK_BUTTON()),
                (dialogInterface, i) -> dialogInterface.dismiss());
        return new NotificationSystemNotificationImpl(builder.create());
    }

    @Override
    public void show(NotificationWidget targetNotification) {
        // Only widgets created by this class can be passed in; any other NotificationWidget causes
        // a ClassCastException.
        NotificationSystemNotificationImpl notificationSystemNotification = ((NotificationSystemNotificationImpl)targetNotification);
        if (notificationSystemNotification.getDialog()!=null) {
            BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
            if (activity != null) {
                // The dialog is shown on the main thread, and only if an activity is current at
                // call time.
                AsyncUtils.runOnMainThread(() -> ((NotificationSystemNotificationImpl) targetNotification).getDialog().show(), activity);
            }
        }
    }

    @Override
    public void hide(NotificationWidget targetNotification) {
        NotificationSystemNotificationImpl notificationSystemNotification = ((NotificationSystemNotificationImpl)targetNotification);
        Dialog dialog = notificationSystemNotification.getDialog();
            // Any exception from dismissing is swallowed, including the NullPointerException from
            // a null dialog.
            try {
                dialog.dismiss();
            } catch (Exception e){
                // Any failure to dismiss is ignored.
            }
    }

    private Notification newNotification(String title, String message) {
        // Built without a channel; the result is used only as the NOTIFICATION extra of the alarm
        // intent.
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.app_icon_white);
        Notification notification = builder.build();
        return notification;
    }

    /**
     * delay is treated as an absolute wall-clock time, since its getTime() is passed straight to
     * the RTC_WAKEUP alarm.
     */
    private void scheduleNotification(Notification notification,
                                      String notificationId,
                                      String title,
                                      String message,
                                      String linkTo,
                                      Date delay) {
        PendingIntent pendingIntent = newPendingIntent(notification, notificationId, title, message, linkTo);
        long futureInMillis = delay.getTime();
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // setAndAllowWhileIdle lets the alarm fire while the device is idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    private PendingIntent newPendingIntent(Notification notification,
                                           String notificationId,
                                           String title,
                                           String message,
                                           String linkTo
                                           ) {
        Intent notificationIntent= new Intent(context.getApplicationContext(), LocalNotificationPublisher.class);
        // The data URI makes intents for different link/id pairs differ. Intent matching compares
        // data but not extras, so cancelPushNotification can rebuild a matching PendingIntent from
        // the same linkTo and id. A null link gives the URI "null/<id>".
        notificationIntent.setData(Uri.parse(linkTo + "/" + notificationId));
        notificationIntent.putExtra(NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NOTIFICATION, notification);
        notificationIntent.putExtra(NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
        notificationIntent.putExtra(NOTIFICATION_LINK_TO, linkTo);


        // Every alarm uses request code 0, so telling alarms apart depends on the data URI. For a
        // matching intent, FLAG_UPDATE_CURRENT replaces the stored extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    @Override
    public boolean isPushNotificationScheduled(String notificationId) {
        // Always returns false; this class keeps no record of scheduled alarms.
        return false;
    }

    @Override
    public void schedulePushNotification(String notificationId, Date launchTime, String linkTo, String title, String message) {


        Notification notification = newNotification(title, message);

        Date roundedDate = new Date();

        // roundedDate ends up equal to launchTime, and offset is the time left until then. For
        // example, a launch 5000 ms ahead gives an offset of 5000 and an alarm at launchTime. An
        // offset of zero or less only logs that the notification expired.
        long offset = launchTime.getTime() - roundedDate.getTime();
        roundedDate.setTime(roundedDate.getTime() + offset);
        if (offset > 0) {
            scheduleNotification(notification, notificationId, title, message, linkTo, roundedDate);
            Log.d(TAG, "Scheduling push notification: " + title);
        } else {
            Log.d(TAG, "Push notification expired: " + title);
        }
    }

    @Override
    public void cancelPushNotification(String notificationId, Date launchTime, String linkTo, String title, String message) {
        Notification notification = newNotification(title, message);
        // Rebuilds the same intent as scheduling did. Only linkTo and notificationId affect
        // matching, so the title and message need not match the originals.
        PendingIntent pendingIntent = newPendingIntent(notification, notificationId, title, message, linkTo);
        ((AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        Log.i(TAG, "Cancel push notification: " + title);
    }

    @Override
    public void showPopoverNotificationWithControl(UIControl uiControl, int timeToLive) {
        // All view work runs on the main thread, with the service context passed to AsyncUtils.
        AsyncUtils.runOnMainThread(new Runnable() {
            public void run() {
                View popoverView = (View) uiControl.getView();

                if (popoverView != null) {
                    // The wrapper takes the full width and the height of its content, and has a
                    // white background.
                    NotificationContainerFrameLayout notificationContainer = new NotificationContainerFrameLayout(context);
                    notificationContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    notificationContainer.setBackgroundColor(Color.WHITE);
                    notificationContainer.addView(popoverView);

                    BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
                    if (activity != null) {
                        View mainView = activity.findViewById(android.R.id.content);
                        if (mainView instanceof ViewGroup) {
                            ViewGroup rootView = (ViewGroup) mainView;

                            int totalCount = rootView.getChildCount();
                            // On an empty content view, getChildAt(-1) returns null and the
                            // instanceof check is false.
                            View lastView = rootView.getChildAt(totalCount-1);

                            if (lastView instanceof NotificationContainerFrameLayout) {
                                // An existing popover on top is removed quickly (50 ms) before the
                                // new one is added.
                                closePopoverNotificationWithControl((NotificationContainerFrameLayout)lastView, true);
                            }
                            rootView.addView(notificationContainer);

                            // Start below the content view, then slide up once the height is known.
                            int endYPosition = mainView.getHeight();
                            int notificationViewHeight = notificationContainer.getHeight();
                            notificationContainer.setY(endYPosition);
                            ViewTreeObserver viewTreeObserver = notificationContainer.getViewTreeObserver();
                            if (viewTreeObserver.isAlive()) {
                                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // The listener removes itself first, so later layout
                                        // passes do not slide the popover again.
                                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                                        int viewHeight = notificationContainer.getHeight();
                                        // Slides up by its own height so its bottom meets the
                                        // content bottom. For example, content 1800 px and popover
                                        // 300 px go from y=1800 to y=1500.
                                        notificationContainer.animate().translationYBy(-viewHeight).setDuration(300);
                                    }
                                    });
                            }
                        }

                        // Closeable controls get a delegate that closes their own container with
                        // the slower 300 ms slide. This is set only when an activity was found.
                        if (uiControl instanceof CloseableUIControl) {
                            ((CloseableUIControl)uiControl).setCloseableUIControlDelegate(new CloseableUIControl.CloseableUIControlDelegate() {
                                @Override
                                public void handleClose() {
                                    closePopoverNotificationWithControl(notificationContainer, false);
                                }
                            });
                        }
                    }

                }
            }
        }, context);
    }

    @Override
    public void hideAllPopoverNotifications() {
        // Despite the name, this closes only a container that is the last child of the content
        // view.
        AsyncUtils.runOnMainThread(() -> {
            BaseActivity activity = OndagoApplication.sharedInstance().getCurrentActivity();
            if (activity != null) {
                View mainView = activity.findViewById(android.R.id.content);
                if (mainView instanceof ViewGroup) {
                    ViewGroup rootView = (ViewGroup) mainView;
                    int totalCount = rootView.getChildCount();
                    View lastView = rootView.getChildAt(totalCount-1);

                    if (lastView instanceof NotificationContainerFrameLayout) {
                        closePopoverNotificationWithControl((NotificationContainerFrameLayout)lastView, true);
                    }
                }
            }
        }, context);
    }

    @Override
    public void pushNotification(String notificationId, String title, String body, String linkTo) {
        // Goes through the alarm path with a launch time one second ahead, so the offset check in
        // schedulePushNotification passes.
        schedulePushNotification(notificationId,
                new Date(System.currentTimeMillis()+1000),
                linkTo,
                title, body);
    }

    @Override
    public void getDeviceIdentificationToken(DeviceIdentificationTokenCallback callback) {
        // The token is passed to the callback as returned, which may be null if Firebase has not
        // issued one yet.
        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        callback.handleTokenReceived(deviceToken);
    }

    @Override
    public void removePushedNotification(String notificationId) {
        // Uses the same hash of the id that LocalNotificationPublisher posted with.
        NotificationManagerCompat.from(context).cancel(notificationId.hashCode());
    }

    private void closePopoverNotificationWithControl(NotificationContainerFrameLayout notificationContainer, boolean isRemovingInstantly) {
        // Slides the container down by its height, 50 ms when removing instantly and 300 ms
        // otherwise. The container is detached at the end, but only if it still has a parent.
        int notificationViewHeight = notificationContainer.getHeight();

        notificationContainer.animate().translationYBy(notificationViewHeight).setDuration(isRemovingInstantly?50:300).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (notificationContainer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) notificationContainer.getParent()).removeView(notificationContainer);
                }
            }
        });
    }
}
