/*
 * Manages the app's notifications: it shows and hides in-app widgets through a NotificationSystem,
 * schedules or cancels local push notifications, registers geofences for location-triggered ones,
 * shows popup notifications by trigger, and sends user-to-user pushes by writing Firebase tasks.
 * Notification records go to and come from the datasource, and geofence ids are the notification
 * ids. When GPSManager reports a geofence event, the manager loads the matching notifications by
 * that id and pushes or removes them. Repeat showings are throttled by a per-map-bundle Properties
 * file of last-shown timestamps. The user and authentication managers must be set through setup,
 * or the longer constructor, before a geofence notification that logs visits fires.
 */
package com.raldelio.ondagocommon.newnotification;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.resource.notification.NewNotificationManagerResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.NotificationDatasource;
import com.raldelio.ondagocommon.datasource.converter.V2.V2PushNotificationConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.gps.Geofence;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.model.notification.PushNotification;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.UIControl;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.user.UserManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.DateWithTimeComparator;
import com.raldelio.ondagocommon.utils.DateWithoutTimeComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The constructor registers each instance as a geofence listener, so GPSManager drives the three
 * handle methods at the end of the class.
 */
public class NewNotificationManager implements GPSManager.GPSManagerGeofenceListener {
    /**
     * Platform layer that shows widgets, schedules and cancels local pushes, pushes immediate
     * notifications and supplies the device token.
     */
    private final NotificationSystem notificationSystem;
    private final Environment environment;
    private final FileManager fileManager;
    private final GPSManager gpsManager;
    private final NotificationDatasource datasource;
    private final FirebaseManager firebaseManager;
    private final AlertManager alertManager;
    private final SettingsManager settingsManager;
    private final AnalyticsManager analyticsManager;
    private final AsyncManager asyncManager;
    private final V2PushNotificationConverter pushNotificationConverter;
    private final EventBus eventBus;

    /**
     * Widgets shown through showNotification, oldest first; an entry leaves the list only through
     * hideNotification.
     */
    private List<NotificationWidget> shownNotifications;
    /**
     * This and the authentication manager are not final and stay null until setup runs;
     * logVisitIfNecessary dereferences both inside its async task.
     */
    private UserManager userManager;
    private AuthenticationManager authenticationManager;
    /**
     * When non-null, replaces the clock only in the two delay-expiry checks; saved timestamps,
     * scheduling and date-range checks still read the real time.
     */
    private Date testCurrentDate;

    /**
     * Same as the shorter constructor, followed by setup with the two extra managers.
     */
    public NewNotificationManager(NotificationSystem notificationSystem,
                                  Environment environment,
                                  FileManager fileManager,
                                  GPSManager gpsManager,
                                  NotificationDatasource datasource,
                                  FirebaseManager firebaseManager,
                                  AlertManager alertManager,
                                  SettingsManager settingsManager,
                                  AnalyticsManager analyticsManager,
                                  AsyncManager asyncManager,
                                  UserManager userManager,
                                  AuthenticationManager authenticationManager,
                                  EventBus eventBus) {
        this(notificationSystem,
                environment,
                fileManager,
                gpsManager,
                datasource,
                firebaseManager,
                alertManager,
                settingsManager,
                analyticsManager,
                asyncManager, eventBus);

        this.setup(authenticationManager, userManager);
    }

    /**
     * Leaves the user and authentication managers null; callers using this form must call setup
     * before visit logging can run.
     */
    public NewNotificationManager(NotificationSystem notificationSystem,
                                  Environment environment,
                                  FileManager fileManager,
                                  GPSManager gpsManager,
                                  NotificationDatasource datasource,
                                  FirebaseManager firebaseManager,
                                  AlertManager alertManager,
                                  SettingsManager settingsManager,
                                  AnalyticsManager analyticsManager,
                                  AsyncManager asyncManager,
                                  EventBus eventBus) {
        this.notificationSystem = notificationSystem;
        this.environment = environment;
        this.fileManager = fileManager;
        this.gpsManager = gpsManager;
        this.datasource = datasource;
        this.firebaseManager = firebaseManager;
        this.alertManager = alertManager;
        this.settingsManager = settingsManager;
        this.analyticsManager = analyticsManager;
        this.asyncManager = asyncManager;
        this.eventBus = eventBus;

        // Created here rather than injected, so every instance uses this converter for outgoing
        // user pushes.
        this.pushNotificationConverter = new V2PushNotificationConverter();

        this.shownNotifications = new ArrayList<>();

        // From this point GPSManager can call back into this instance.
        gpsManager.addGeofenceListener(this);
    }

    public void setup(AuthenticationManager authenticationManager, UserManager userManager) {
        this.authenticationManager = authenticationManager;
        this.userManager = userManager;
    }

    public void setTestCurrentDate(Date testCurrentDate) {
        this.testCurrentDate = testCurrentDate;
    }

    /**
     * The show helpers return the widget so the caller can later pass it to hideNotification.
     */
    public NotificationWidget showLoadingNotification(String title) {
        NotificationWidget notification = notificationSystem.newLoadingNotification(title);
        showNotification(notification);

        return notification;
    }

    public NotificationWidget showErrorNotification(String title, String message) {
        NotificationWidget notification = notificationSystem.newErrorNotification(title, message);
        showNotification(notification);

        return notification;
    }

    public NotificationWidget showInfoNotification(String title, String message) {
        NotificationWidget notification = notificationSystem.newInfoNotification(title, message);
        showNotification(notification);

        return notification;
    }

    /**
     * Adds after showing. A widget shown twice is listed twice, and each hide removes only the
     * first matching entry.
     */
    public void showNotification(NotificationWidget notification) {
        this.notificationSystem.show(notification);

        this.shownNotifications.add(notification);
    }

    public void hideNotification(NotificationWidget notification) {
        this.notificationSystem.hide(notification);

        this.shownNotifications.remove(notification);
    }

    /**
     * Always hides the head of the list. Each hideNotification call removes the widget just
     * fetched, so the loop ends once every shown widget has been hidden.
     */
    public void hideAllNotifications() {
        while (!shownNotifications.isEmpty()) {
            hideNotification(shownNotifications.get(0));
        }
    }

    /**
     * Only "push" notifications are handled; popup and other types are skipped. Location triggers
     * are collected and registered in one batch, and time-based ones are scheduled only if the
     * system has nothing scheduled under that id yet.
     */
    public void scheduleLocalNotifications(List<Notification> notifications) {
        List<Notification> geofenceNotifications = new ArrayList<>();

        for (Notification notification : notifications) {
            if ("push".equals(notification.getType())) {
                if ("near".equals(notification.getWhen()) || "enterGeofence".equals(notification.getWhen()) || "leavingGeofence".equals(notification.getWhen())) {
                    geofenceNotifications.add(notification);
                } else {
                    // Checking by id keeps a repeated call from scheduling the same notification
                    // twice.
                    if (!this.notificationSystem.isPushNotificationScheduled(notification.getId())) {
                        schedulePushNotification(notification);
                    }
                }
            }
        }

        // Avoids a geofence registration call when no location-triggered notification was found.
        if (geofenceNotifications.size() > 0) {
            this.registerGeofenceNotifications(geofenceNotifications);
        }
    }

    /**
     * A null or empty result from the datasource leaves nothing scheduled.
     */
    public void scheduleLocalNotificationsForMap(String mapBundleId, String mapId) {
        List<Notification> notifications = this.datasource.loadNotificationsForMap(mapBundleId, mapId);

        if ((notifications != null) && (notifications.size() > 0)) {
            this.scheduleLocalNotifications(notifications);
        }
    }

    public List<Notification> loadNotificationsForMap(String mapBundleId, String mapId) {
        return this.datasource.loadNotificationsForMap(mapBundleId, mapId);
    }

    public void deleteNotificationsForMap(String mapBundleId, String mapId) {
        this.datasource.deleteNotificationsForMap(mapBundleId, mapId);
    }

    /**
     * After the datasource deletes the application's notifications, the geofence named by each
     * deleted notification's id is unregistered. The caller is then told of success.
     */
    public void deleteNotificationForApplication(int applicationId, final NotificationDatasource.NotificationDeletedCallback callback) {
        this.datasource.deleteNotificationForApplication(applicationId, new NotificationDatasource.NotificationDeletedCallback() {
            @Override
            public void handleSuccess(List<Notification> notifications) {
                if (notifications != null) {
                    for (Notification notification : notifications) {
                        NewNotificationManager.this.gpsManager.unregisterGeofence(notification.getId());
                    }
                }

                if (callback != null) {
                    // The caller receives null rather than the deleted list.
                    callback.handleSuccess(null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    public void updateNotificationsForMap(String mapBundleId, String mapId, List<Notification> notifications) {
        this.datasource.updateNotificationsForMap(mapBundleId, mapId, notifications);
    }

    /**
     * Every saved notification is offered for geofence registration whatever its type or trigger;
     * only those with an id, a center point and a positive radius are registered.
     */
    public void saveNotifications(List<Notification> notifications) {
        this.datasource.saveNotifications(notifications, null);

        this.registerGeofenceNotifications(notifications);
    }

    public void updateNotifications(List<Notification> notifications) {
        this.datasource.updateNotifications(notifications);
    }

    /**
     * Builds a title of the form "bundle name: title" in the current locale. For example, bundle
     * name "Tour" and title "Museum" give "Tour: Museum". Without a bundle name, only the title is
     * used, and a missing title or message becomes an empty string.
     */
    public void schedulePushNotification(Notification notification) {
        if ("push".equals(notification.getType())) {
            String locale = environment.currentLocale();

            StringBuilder notificationTitleBuilder = new StringBuilder();

            if (notification.getMapBundleName() != null) {
                String appName = notification.getMapBundleName().get(locale);

                notificationTitleBuilder.append(appName).append(": ");
            }

            String notificationTitle = (notification.getTitle() != null ?
                    notification.getTitle().get(locale) :
                    "");
            notificationTitleBuilder.append(notificationTitle);

            String notificationMessage = (notification.getMessage() != null ?
                    notification.getMessage().get(locale) :
                    "");

            // Only a start time strictly in the future is scheduled. With the clock at 10:00, a
            // start of 09:59 or a missing start schedules nothing, and no error is reported.
            Date now = new Date();

            if ((notification.getStartTime() != null) && (now.getTime() < notification.getStartTime().getTime())) {
                notificationSystem.schedulePushNotification(notification.getId(),
                        notification.getStartTime(),
                        notification.getLinkTo(),
                        notificationTitleBuilder.toString(),
                        notificationMessage);
            }
        }
    }

    /**
     * Each notification's id doubles as its geofence id. A notification missing its id or center,
     * or with a radius of zero or less, is skipped.
     */
    private void registerGeofenceNotifications(List<Notification> notifications) {
        List<Geofence> geofences = new ArrayList<>();
        for (Notification notification : notifications) {
            String geofenceId = notification.getId();
            Location geofenceLocation = notification.getCenterPoint();
            int geofenceRadius = notification.getNearRadius();

            if ((geofenceId != null) && (geofenceLocation != null) && (geofenceRadius > 0)) {
                geofences.add(new Geofence(geofenceId, geofenceLocation, geofenceRadius));

                // Writes back each accepted notification on its own, so the datasource gets one
                // update call per registered geofence.
                this.datasource.updateNotifications(ArrayUtils.newList(new Notification[]{notification}));
            }
        }

        // All geofences are handed to GPSManager in a single call, and none is made when the list
        // is empty.
        if (geofences.size() > 0) {
            this.gpsManager.registerGeofences(geofences);
        }
    }

    /**
     * Stops monitoring the geofence, then deletes from the datasource every notification stored
     * under that id. The deletes pass no callback, so their failures are not reported here.
     */
    private void unregisterGeofenceNotification(String geofenceId) {
        if (geofenceId != null) {
            gpsManager.unregisterGeofence(geofenceId);

            this.datasource.loadNotification(geofenceId, new NotificationDatasource.NotificationLoadedCallback() {
                @Override
                public void handleSuccess(List<Notification> notifications) {
                    // The ids are gathered into their own list before any delete is started.
                    List<String> notificationIds = new ArrayList<>();
                    for (Notification notification : notifications) {
                        notificationIds.add(notification.getId());
                    }

                    for (String notificationId : notificationIds) {
                        datasource.deleteNotification(notificationId, null);
                    }
                }
            });
        }
    }

    /**
     * Forwards only the outcome of the bundle-wide delete; no geofence is unregistered here. The
     * caller receives null instead of the deleted list.
     */
    public void deleteMapBundleNotifications(String mapBundleId, final NotificationDatasource.NotificationDeletedCallback callback) {
        this.datasource.deleteNotificationForMapBundle(mapBundleId, new NotificationDatasource.NotificationDeletedCallback() {
            @Override
            public void handleSuccess(List<Notification> notifications) {
                if (callback != null) {
                    callback.handleSuccess(null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Removes duplicates by id, keeping the first of each. For example, [A(id 1), B(id 1), C(id
     * 2)] leaves [A, C]. Location-triggered pushes are then unregistered and deleted, and the
     * others are cancelled through the notification system.
     */
    public void cancelPushNotifications(List<Notification> notifications) {
        Set<String> notificationIds = new HashSet<>();

        List<Notification> pushNotifications = new ArrayList<>();
        for (Notification notification : notifications) {
            if (!notificationIds.contains(notification.getId())) {
                pushNotifications.add(notification);

                notificationIds.add(notification.getId());
            }
        }

        for (Notification notification : pushNotifications) {
            if ("push".equals(notification.getType())) {
                if ("near".equals(notification.getWhen()) || "enterGeofence".equals(notification.getWhen()) || "leavingGeofence".equals(notification.getWhen())) {
                    unregisterGeofenceNotification(notification.getId());
                } else {
                    cancelPushNotification(notification);
                }
            }
        }
    }

    /**
     * Hands the notification system the id, start time, link, and localized title and message,
     * with empty strings for missing text. Non-push notifications are ignored.
     */
    public void cancelPushNotification(Notification notification) {
        if ("push".equals(notification.getType())) {
            String locale = environment.currentLocale();

            String notificationTitle = (notification.getTitle() != null ? notification.getTitle().get(locale) : "");
            String notificationMessage = (notification.getMessage() != null ? notification.getMessage().get(locale) : "");

            notificationSystem.cancelPushNotification(notification.getId(),
                    notification.getStartTime(),
                    notification.getLinkTo(),
                    notificationTitle,
                    notificationMessage);
        }
    }

    /**
     * "mapOpened" shows every matching popup. "date" and "dateTime" show only those whose window
     * contains the current time under their comparator. Any other trigger value shows nothing.
     */
    public void showPopupNotifications(String when, List<Notification> notifications) {
        List<Notification> popupNotifications = filterPopupNotificationsByWhen(when, notifications);

        if (popupNotifications.size() > 0) {
            if ("mapOpened".equals(when)) {
                for (Notification notification : popupNotifications) {
                    showPopupNotification(notification);
                }
            } else if ("date".equals(when)) {
                showPopupNotificationInRange(popupNotifications, new DateWithoutTimeComparator());
            } else if ("dateTime".equals(when)) {
                showPopupNotificationInRange(popupNotifications, new DateWithTimeComparator());
            } else if ("inMapRange".equals(when)) {

            } else if ("near".equals(when)) {

            } else if ("enterGeofence".equals(when)) {

            }
        }
    }

    public void showPopoverNotificationWithControl(UIControl<?> control, int maxWidth) {
        notificationSystem.showPopoverNotificationWithControl(control, maxWidth);
    }

    public void hideAllPopoverNotifications() {
        notificationSystem.hideAllPopoverNotifications();
    }

    /**
     * The token arrives asynchronously, and the callback forwards it to the two-argument overload.
     */
    public void registerDeviceTokenForUserId(final String userId) {
        this.notificationSystem.getDeviceIdentificationToken(new NotificationSystem.DeviceIdentificationTokenCallback() {
            @Override
            public void handleTokenReceived(String token) {
                registerDeviceTokenForUserId(userId, token);
            }
        });
    }

    /**
     * Overwrites /deviceIdentificationTokens/<userId> with {"token": deviceToken}. A null user id
     * or token writes nothing, and the write's success or failure is ignored.
     */
    public void registerDeviceTokenForUserId(String userId, String deviceToken) {
        if ((deviceToken != null) && (userId != null)) {
            FirebaseQuery query = FirebaseQueryBuilder.create()
                    .write("/deviceIdentificationTokens/" + userId,
                            new SimpleJSONMap("token", deviceToken))
                    .build();

            this.firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
                @Override
                public void handleQuerySucceeded() {

                }

                @Override
                public void handleQueryFailed(OndagoError error) {

                }
            });
        }
    }

    /**
     * Builds the delete from two chained deleteChild calls. As with registration, the outcome is
     * ignored.
     */
    public void unregisterDeviceTokenForUserId(String userId) {
        FirebaseQuery query = FirebaseQueryBuilder.create()
                .deleteChild("/deviceIdentificationTokens/")
                .deleteChild(userId)
                .build();

        this.firebaseManager.executeForDelete(query, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {

            }

            @Override
            public void handleQueryFailed(OndagoError error) {

            }
        });
    }

    public void pushNotification(String notificationId, String title, String message, String linkTo) {
        this.notificationSystem.pushNotification(notificationId, title, message, linkTo);
    }

    /**
     * Sends literal title and message text with no message id.
     */
    public void sendNotificationToUser(String senderUserId,
                                       String receiverUserId,
                                       String title,
                                       String message,
                                       String linkTo,
                                       Map<String, String> params) {
        sendNotificationToUser(senderUserId, receiverUserId, title, message, null, linkTo, params);
    }

    /**
     * Sends only a message id, leaving the title and message null for the receiving side to
     * resolve.
     */
    public void sendNotificationToUser(String senderUserId,
                                       String receiverUserId,
                                       String messageId,
                                       String linkTo,
                                       Map<String, String> params) {
        sendNotificationToUser(senderUserId, receiverUserId, null, null, messageId, linkTo, params);
    }

    /**
     * Both user ids are required, or nothing is sent. Each call writes a new task under
     * /pushNotifications/tasks/ keyed by a random UUID, so repeated sends are never merged into
     * one entry.
     */
    private void sendNotificationToUser(String senderUserId,
                                        String receiverUserId,
                                        String customTitle,
                                        String customMessage,
                                        String messageId,
                                        String linkTo,
                                        Map<String, String> params) {
        if ((senderUserId != null) && (receiverUserId != null)) {
            PushNotification data = new PushNotification();
            data.setSenderUserId(senderUserId);
            data.setReceiverUserId(receiverUserId);
            data.setMessageId(messageId);
            data.setTitle(customTitle);
            data.setMessage(customMessage);
            data.setDeepLink(linkTo);
            data.setParams(params);

            JSONMap notificationData = this.pushNotificationConverter.convert(data);
            String taskId = UUID.randomUUID().toString();

            FirebaseQuery query = FirebaseQueryBuilder.create()
                    .write("/pushNotifications/tasks/" + taskId, notificationData)
                    .build();

            this.firebaseManager.executeForWrite(query, new FirebaseManager.FirebaseManagerWriteCallback() {
                @Override
                public void handleQuerySucceeded() {

                }

                @Override
                public void handleQueryFailed(OndagoError error) {

                }
            });
        }
    }

    /**
     * The data map must not be null. With a "messageId", the text comes from the resource table in
     * the content display language from settings, not the environment locale. An unknown id leaves
     * both title and message null. Without a message id, the raw "title" and "message" values are
     * used.
     */
    public void handleRemoteNotificationReceived(Map<String, String> data, boolean showAsPushNotification) {
        String notificationTitle = null;
        String notificationMessage = null;
        String notificationId = data.get("messageId");
        String linkTo = data.get("deepLink");

        if (notificationId != null) {
            NotificationMessage notification = NewNotificationManagerResources.getNotificationMessage(notificationId);

            if (notification != null) {
                String contentLocale = this.settingsManager.getContentDisplayLanguage();

                notificationTitle = notification.getTitle(contentLocale, data);
                notificationMessage = notification.getMessage(contentLocale, data);
            }
        } else {
            notificationTitle = data.get("title");
            notificationMessage = data.get("message");
        }

        if (showAsPushNotification) {
            // A fresh id for each received message keeps one push from replacing another already
            // shown.
            notificationId = UUID.randomUUID().toString();

            this.notificationSystem.pushNotification(notificationId, notificationTitle, notificationMessage, linkTo);
        } else {
            // A toast shows the message, or the title when the message is null.
            String alertMessage = (notificationMessage != null ? notificationMessage : notificationTitle);
            this.alertManager.showToastAlert(alertMessage, AlertManager.Duration.LONG, AlertManager.Style.STANDARD);
        }
    }

    /**
     * Keeps "popup" notifications whose trigger equals the argument. The argument must be
     * non-null, because equals is called on it.
     */
    private List<Notification> filterPopupNotificationsByWhen(String when, List<Notification> notifications) {
        ArrayList<Notification> filteredNotifications = new ArrayList<>();

        for (Notification notification : notifications) {
            if ("popup".equals(notification.getType())) {
                if (when.equals(notification.getWhen())) {
                    filteredNotifications.add(notification);
                }
            }
        }

        return filteredNotifications;
    }

    /**
     * With both bounds, a notification shows when the comparator puts now at or after the start
     * and at or before the end, so both ends count as inside. With only a start, it shows from the
     * start onward. Without a start it never shows, even if it has an end. Now comes from the real
     * clock, not testCurrentDate.
     */
    private void showPopupNotificationInRange(List<Notification> notifications, Comparator<Date> dateComparator) {
        Date currentDate = new Date();

        for (Notification notification : notifications) {
            if ((notification.getStartTime() != null) && (notification.getEndTime() != null)) {
                if ((dateComparator.compare(currentDate, notification.getStartTime()) >= 0) && (dateComparator.compare(currentDate, notification.getEndTime()) <= 0)) {
                    showPopupNotification(notification);
                }
            } else if (notification.getStartTime() != null) {
                if (dateComparator.compare(currentDate, notification.getStartTime()) >= 0) {
                    showPopupNotification(notification);
                }
            }
        }
    }

    /**
     * Uses the environment locale; a missing title or message is passed as null.
     */
    private void showPopupNotification(Notification notification) {
        String contentLocale = environment.currentLocale();

        if (isNotificationDelayExpired(notification)) {
            String notificationTitle = (notification.getTitle() != null ? notification.getTitle().get(contentLocale) : null);
            String notificationMessage = (notification.getMessage() != null ? notification.getMessage().get(contentLocale) : null);

            this.showInfoNotification(notificationTitle, notificationMessage);

            // Recording the time only for throttled frequencies lets the next delay check count
            // from this showing.
            if (!"always".equals(notification.getFrequency())) {
                saveNotificationTimestamp(notification);
            }
        }
    }

    /**
     * Decides whether a notification may show again. "always" is always expired. "once" is expired
     * only while the bundle file has no entry for the id. Timed frequencies compare the clock with
     * the stored time plus the delay. A missing entry counts as expired.
     */
    public boolean isCustomNotificationDelayExpired(String mapBundleId, String notificationId, String frequency) {
        boolean isExpired = true;

        if (!"always".equals(frequency)) {
            Properties properties = fileManager.loadNotificationsInfoFile(mapBundleId);

            if ("once".equals(frequency)) {
                isExpired = !properties.containsKey(notificationId);
            } else {
                // Unknown frequencies get a delay of 0, so they expire as soon as the clock passes
                // the stored time. A month is counted as 30 days.
                long delay = (
                        "onceAMinute".equals(frequency) ? 1000L * 60 :
                                "onceAnHour".equals(frequency) ? 1000L * 60 * 60 :
                                        "onceADay".equals(frequency) ? 1000L * 60 * 60 * 24 :
                                                "onceAMonth".equals(frequency) ? 1000L * 60 * 60 * 24 * 30 :
                                                        "onceAWeek".equals(frequency) ? 1000L * 60 * 60 * 24 * 7 : 0
                );

                String timestampFromFile = properties.getProperty(notificationId);

                // Long.parseLong throws NumberFormatException if the stored value is not a number.
                Long timestamp = (timestampFromFile != null ? Long.parseLong(timestampFromFile) : null);

                if (timestamp != null) {
                    Date delayDate = new Date(timestamp + delay);
                    Date currentDate = (this.testCurrentDate != null ? this.testCurrentDate : new Date());
                    // The comparison is strict. With "onceADay" stored at 1,000,000 ms, the limit
                    // is 1,000,000 + 86,400,000 = 87,400,000 ms, and a clock reading exactly that
                    // is not yet expired.
                    isExpired = currentDate.after(delayDate);
                }
            }
        }

        return isExpired;
    }

    /**
     * Loads the whole bundle file, stores the current time in milliseconds as text under the id,
     * and writes the file back, so the isCustomNotificationDelayExpired check counts from this
     * moment.
     */
    public void saveCustomNotificationTimestamp(String mapBundleId, String notificationId) {
        Properties properties = fileManager.loadNotificationsInfoFile(mapBundleId);
        properties.put(notificationId, Long.valueOf(new Date().getTime()).toString());
        fileManager.saveNotificationsInfoFile(mapBundleId, properties);
    }

    /**
     * Applies the same rules as isCustomNotificationDelayExpired, taking the bundle id,
     * notification id and frequency from the notification.
     */
    private boolean isNotificationDelayExpired(Notification notification) {
        boolean isExpired = true;

        if (!"always".equals(notification.getFrequency())) {
            Properties properties = fileManager.loadNotificationsInfoFile(notification.getMapBundleId());

            if ("once".equals(notification.getFrequency())) {
                isExpired = !properties.containsKey(notification.getId());
            } else {
                long delay = (
                        "onceAMinute".equals(notification.getFrequency()) ? 1000L * 60 :
                                "onceAnHour".equals(notification.getFrequency()) ? 1000L * 60 * 60 :
                                        "onceADay".equals(notification.getFrequency()) ? 1000L * 60 * 60 * 24 :
                                                "onceAMonth".equals(notification.getFrequency()) ? 1000L * 60 * 60 * 24 * 30 :
                                                        "onceAWeek".equals(notification.getFrequency()) ? 1000L * 60 * 60 * 24 * 7 : 0
                );

                String timestampFromFile = properties.getProperty(notification.getId());

                Long timestamp = (timestampFromFile != null ? Long.parseLong(timestampFromFile) : null);

                if (timestamp != null) {
                    Date delayDate = new Date(timestamp + delay);
                    Date currentDate = (this.testCurrentDate != null ? this.testCurrentDate : new Date());
                    isExpired = currentDate.after(delayDate);
                }
            }
        }

        return isExpired;
    }

    /**
     * Same load, store and save cycle as saveCustomNotificationTimestamp, keyed by the
     * notification's bundle and id.
     */
    private void saveNotificationTimestamp(Notification notification) {
        Properties properties = fileManager.loadNotificationsInfoFile(notification.getMapBundleId());
        properties.put(notification.getId(), Long.valueOf(new Date().getTime()).toString());
        fileManager.saveNotificationsInfoFile(notification.getMapBundleId(), properties);
    }

    /**
     * Runs only when the notification asks for visit logging and has a bundle, map and map object
     * id. The save runs through asyncManager.executeOnce, and nothing is saved when no user is
     * signed in.
     */
    private void logVisitIfNecessary(Notification notification) {
        if (notification.isLogVisitForUser()) {
            final String mapBundleId = notification.getMapBundleId();
            final String mapId = notification.getMapId();
            final String mapObjectId = notification.getMapObjectId();

            if ((mapBundleId != null) && (mapId != null) && (mapObjectId != null)) {
                this.asyncManager.executeOnce(new AsyncManagerTask() {
                    @Override
                    protected void doExecute() {
                        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

                        if (authenticatedUser != null) {
                            userManager.saveUserVisitedMapObject(authenticatedUser, mapBundleId, mapId, mapObjectId, new UserManager.SaveUserVisitedMapObjectCallback() {
                                @Override
                                public void handleSuccess() {
                                    // The same USER_VISITED_MAP_OBJECT event is posted on success
                                    // and on failure, so listeners cannot tell the two apart.
                                    NotificationEvent event = new NotificationEvent(NotificationEvent.Type.USER_VISITED_MAP_OBJECT,
                                            mapBundleId,
                                            mapId,
                                            mapObjectId);
                                    eventBus.post(event);
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    NotificationEvent event = new NotificationEvent(NotificationEvent.Type.USER_VISITED_MAP_OBJECT,
                                            mapBundleId,
                                            mapId,
                                            mapObjectId);
                                    eventBus.post(event);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * After the frequency check, a missing start counts as 0 and a missing end as Long.MAX_VALUE,
     * so either side of the window can be open; both bounds are inclusive. The timestamp is saved
     * after every push, including "always" ones.
     */
    private void pushNotification(Notification notification) {
        if (isNotificationDelayExpired(notification)) {
            long now = System.currentTimeMillis();
            long startTime = (notification.getStartTime() != null ? notification.getStartTime().getTime() : 0);
            long endTime = (notification.getEndTime() != null ? notification.getEndTime().getTime() : Long.MAX_VALUE);

            if ((now >= startTime) && (now <= endTime)) {
                String notificationTitle = (notification.getTitle() != null ? notification.getTitle().get(environment.currentLocale()) : null);
                String notificationMessage = (notification.getMessage() != null ? notification.getMessage().get(environment.currentLocale()) : null);

                // Resolves to the public four-argument overload, which pushes immediately through
                // the notification system.
                pushNotification(notification.getId(), notificationTitle, notificationMessage, notification.getLinkTo());

                saveNotificationTimestamp(notification);
            }
        }
    }

    /**
     * Every notification stored under the geofence id is logged to analytics and checked for visit
     * logging, silent ones included. Non-silent "enterGeofence" and "near" notifications are
     * pushed. A "leavingGeofence" one has any earlier push with its id removed, so it does not
     * linger while the user is inside.
     */
    @Override
    public void handleEnteringGeofence(final String geofenceId) {
        datasource.loadNotification(geofenceId, new NotificationDatasource.NotificationLoadedCallback() {
            @Override
            public void handleSuccess(List<Notification> notifications) {
                for (Notification notification : notifications) {
                    analyticsManager.logGeofence("enterRegion",
                            notification.getId(),
                            notification.getType(),
                            notification.getMapBundleId(),
                            notification.getMapId(),
                            notification.getCenterPoint(),
                            (notification.getTitle() != null ? notification.getTitle().get(environment.currentLocale()) : null));

                    logVisitIfNecessary(notification);

                    if (!"silent".equals(notification.getType())) {
                        if ("enterGeofence".equals(notification.getWhen()) || "near".equals(notification.getWhen())) {
                            pushNotification(notification);
                        } else if ("leavingGeofence".equals(notification.getWhen())) {
                            notificationSystem.removePushedNotification(notification.getId());
                        }
                    }
                }
            }
        });
    }

    /**
     * Non-silent "leavingGeofence" notifications are pushed on exit. Every other notification,
     * including entry ones pushed earlier, has its pushed notification removed by id.
     */
    @Override
    public void handleExitingGeofence(final String geofenceId) {
        datasource.loadNotification(geofenceId, new NotificationDatasource.NotificationLoadedCallback() {
            @Override
            public void handleSuccess(List<Notification> notifications) {
                for (Notification notification : notifications) {
                    analyticsManager.logGeofence("exitRegion",
                            notification.getId(),
                            notification.getType(),
                            notification.getMapBundleId(),
                            notification.getMapId(),
                            notification.getCenterPoint(),
                            (notification.getTitle() != null ? notification.getTitle().get(environment.currentLocale()) : null));

                    if (!"silent".equals(notification.getType()) && "leavingGeofence".equals(notification.getWhen())) {
                        pushNotification(notification);
                    } else {
                        notificationSystem.removePushedNotification(notification.getId());
                    }
                }
            }
        });
    }

    /**
     * Counts registration at the current location as an entry, so a geofence the device is already
     * inside triggers its notifications at once.
     */
    @Override
    public void handleRegisterGeofenceAtCurrentLocation(String geofenceId) {
        this.handleEnteringGeofence(geofenceId);
    }
}
