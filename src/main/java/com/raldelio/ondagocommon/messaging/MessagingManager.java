/*
 * Takes incoming push messages, drops any whose active time window or target area does not match,
 * then sends each one to a handler for its type, which decides whether the user should see it and
 * which deep link it carries. Raw input is either a JSON payload converted into a typed Message,
 * or a plain title and body wrapped as a normal message. The type handlers report through a
 * private ProcessedMessageCallback. That callback shows an alert or posts a system notification,
 * saves the message for the user, and then reports to the caller's ReceiveMessageCallback.
 * Requests to show, hide, schedule or cancel a notification go straight to the platform
 * MessagingSystem.
 */
package com.raldelio.ondagocommon.messaging;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MessageConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.NotificationTopic;
import com.raldelio.ondagocommon.model.NotificationTopicMapObject;
import com.raldelio.ondagocommon.model.NotificationTopicRoute;
import com.raldelio.ondagocommon.model.messaging.EmergencyMessage;
import com.raldelio.ondagocommon.model.messaging.Message;
import com.raldelio.ondagocommon.model.messaging.NormalMessage;
import com.raldelio.ondagocommon.model.messaging.PublisherMessage;
import com.raldelio.ondagocommon.model.messaging.ReportMessage;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.DeepLinkingParser;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.Permission;
import com.raldelio.ondagocommon.security.SecurityContext;
import com.raldelio.ondagocommon.security.SecurityManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapBundleService;
import com.raldelio.ondagocommon.service.MessageService;
import com.raldelio.ondagocommon.subscribing.SubscriptionManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.Map;

public class MessagingManager {

    /**
     * Reports the outcome of receiveMessage. True means the message was accepted and shown, even
     * if saving it afterwards failed. False means it was rejected by parsing, conversion, time,
     * location, type, install or permission checks.
     */
    public interface ReceiveMessageCallback {
        void handleComplete(boolean messageProcessed);
    }

    /**
     * Result channel from the type handlers back to receiveMessage. handleMustNotifyUser carries
     * the resolved title, text and optional deep link; handleMessageNotProcessed means the user
     * must not see the message. For private reports and publisher messages the call arrives
     * asynchronously, after a permission check or a topic lookup.
     */
    private interface ProcessedMessageCallback {
        void handleMustNotifyUser(boolean mustNotifyUser, String title, String message, String linkToMapOrResource);
        void handleMessageNotProcessed();
    }

    private final MessagingSystem system;
    private final SecurityManager securityManager;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final MapBundleService mapBundleService;
    private final GPSManager gpsManager;
    private final JSONParser jsonParser;
    private final MessageService messageService;
    private final AlertManager alertManager;
    private final NavigationManager navigationManager;
    private final SubscriptionManager subscriptionManager;

    /**
     * Turns parsed JSON payloads into typed Message subclasses. A null result from convert is
     * treated as a message that cannot be processed.
     */
    private final V2MessageConverter messageConverter;

    public MessagingManager(MessagingSystem system, SecurityManager securityManager,
                            ResourceManager resourceManager, ApplicationConfiguration appConfig,
                            MapBundleService mapBundleService, GPSManager gpsManager, JSONParser jsonParser,
                            MessageService messageService, AlertManager alertManager,
                            NavigationManager navigationManager, SubscriptionManager subscriptionManager) {
        this.system = system;
        this.securityManager = securityManager;
        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.mapBundleService = mapBundleService;
        this.gpsManager = gpsManager;
        this.jsonParser = jsonParser;
        this.messageService = messageService;
        this.alertManager = alertManager;
        this.navigationManager = navigationManager;
        this.subscriptionManager = subscriptionManager;

        this.messageConverter = new V2MessageConverter();
    }

    public void showNotification(String notificationId, String title, String message, String linkToMapOrResource,
                                 boolean playSoundAndVibrate, boolean showBanner) {
        // Notifications requested directly by the app are always flagged as not coming from a
        // background tap: the fifth argument is fixed to false.
        system.showNotification(notificationId, title, message, linkToMapOrResource, false, playSoundAndVibrate, showBanner);
    }

    public void hideNotification(String notificationId) {
        system.hideNotification(notificationId);
    }

    public void scheduleNotification(String notificationId, String title, String message, String linkToMapOrResource,
                                      long epochTimeForNotification, boolean playSoundAndVibrate) {
        system.scheduleNotification(notificationId, title, message, linkToMapOrResource, epochTimeForNotification, playSoundAndVibrate);
    }

    public void cancelScheduledNotification(String notificationId) {
        system.cancelScheduledNotification(notificationId);
    }

    /**
     * Entry point for raw push data. When dataAsJSON is non-null it takes priority and title and
     * message are ignored entirely, even if the JSON later fails to parse. Without JSON, a
     * NormalMessage is built from title and body, and at least one of them must be non-null. Every
     * rejected branch reports handleComplete(false) when a callback is given.
     */
    public void receiveMessage(String messageId, String title, String message, String dataAsJSON,
                               boolean userTouchedNotificationWhenAppInBackground, ReceiveMessageCallback callback) {
        //first, try to parse the JSON to look for the usual props; if it is present, give priority to them
        //otherwise, just use the title and message as default messaging values, and ignore values specific to other message types
        if (dataAsJSON != null) {
            // A null result means the JSON was not an object or could not be parsed, and the
            // message is then rejected.
            JSONMap mdata = jsonParser.parseObject(dataAsJSON);

            if (mdata != null) {
                Message msg = messageConverter.convert(mdata);

                if (msg != null) {
                    receiveMessage(msg, userTouchedNotificationWhenAppInBackground, callback);
                } else {
                    if (callback != null) {
                        callback.handleComplete(false);
                    }
                }
            } else {
                if (callback != null) {
                    callback.handleComplete(false);
                }
            }
        } else {
            if (title != null || message != null) {
                Message msg = new NormalMessage(new MultiValue<String>(title), new MultiValue<String>(message));
                // Only this path copies the platform messageId onto the message; messages
                // converted from JSON keep whatever id the converter gave them.
                msg.setId(messageId); //make sure we use the appropriate message id
                receiveMessage(msg, userTouchedNotificationWhenAppInBackground, callback);
            } else {
                if (callback != null) {
                    callback.handleComplete(false);
                }
            }
        }
    }

    /**
     * Handles a typed message: rejects null, then checks the active time window, then location,
     * and only then dispatches by concrete type. The type tests run in a fixed order, so a
     * subclass must be tested before any type it extends to reach its own handler. Unknown Message
     * types report false.
     */
    public void receiveMessage(Message message, final boolean userTouchedNotificationWhenAppInBackground, final ReceiveMessageCallback callback) {
        if (message == null) {
            if (callback != null) {
                callback.handleComplete(false);
            }
            return;
        }

        //now process message based on its type and content
        ProcessedMessageCallback processMessageCallback = new ProcessedMessageCallback() {
            @Override
            public void handleMustNotifyUser(boolean mustNotifyUser, String title, String messageText, String linkToMapOrResource) {
                // Records that the two-button alert will report completion itself when the user
                // taps a button, so the save callback below must not report a second time.
                boolean alertWillCallback = false;

                // If the app was not opened by tapping this notification, the message is posted
                // again as a system notification with sound and banner. The background flag passed
                // there is always false in that branch. In every case where mustNotifyUser is
                // true, the message is saved for the user afterwards.
                if (mustNotifyUser) {
                    //we always save the message for the user

                    if (userTouchedNotificationWhenAppInBackground) {
                        //user touched the notification while the app was in background, so show the message again and navigate accordingly
                        if (linkToMapOrResource != null) {
                            //link present: ask the user whether they want to see the map or just dismiss the message
                            DeepLinkInfo info = DeepLinkingParser.parse(linkToMapOrResource, appConfig.getSupportedDeepLinkPrefixes());

                            // The Open Map dialog is offered only when the link parses as a
                            // supported deep link that names a map or an application. A link
                            // naming only a bundle or a map object falls back to a plain OK alert,
                            // and completion is then reported by the save callback.
                            if (info.isValid() && (info.getMapId() != null || info.getApplicationId() != null)) {
                                // The positive button navigates to the deep link. The cancel
                                // button, labelled Close, leaves the startup screen instead. Both
                                // report handleComplete(true). No neutral label is given, so the
                                // neutral handler has nothing to do.
                                alertManager.showAlertWithButtons(title, messageText, resourceManager.getString(MessagingResources.OPEN_MAP_BUTTON),
                                        null, resourceManager.getString(MessagingResources.CLOSE_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                                            @Override
                                            public void onCloseWithCancelButton() {
                                                navigationManager.navigateAwayFromStartup();
                                                if (callback != null) {
                                                    callback.handleComplete(true);
                                                }
                                            }

                                            @Override
                                            public void onCloseWithNeutralActionButton() {
                                                //unused
                                            }

                                            @Override
                                            public void onCloseWithPositiveActionButton() {
                                                navigationManager.navigateTo(linkToMapOrResource, false);
                                                if (callback != null) {
                                                    callback.handleComplete(true);
                                                }
                                            }
                                        });

                                alertWillCallback = true;
                            } else {
                                //not a valid deep link or no map specified, just show text alert
                                alertManager.showAlertWithOKButton(title, messageText, null);
                            }
                        } else {
                            //no link, just show text alert to user
                            alertManager.showAlertWithOKButton(title, messageText, null);
                        }
                    } else {
                        //show the notification again
                        system.showNotification(message.getId(), title, messageText, linkToMapOrResource,
                                userTouchedNotificationWhenAppInBackground, true, true);
                    }

                    //actually save the message
                    final boolean finalalertWillCallback = alertWillCallback;
                    // The save runs whether the message was shown as an alert or as a
                    // notification. A failed save still reports true because the message itself
                    // was handled. When the two-button alert owns completion, neither branch
                    // reports, so the caller hears back only after the user taps a button.
                    messageService.saveMessageForUser(message, new BaseOndagoAPIService.WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            if (!finalalertWillCallback && callback != null) {
                                callback.handleComplete(true);
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            if (!finalalertWillCallback && callback != null) {
                                callback.handleComplete(true);
                            }
                        }
                    });
                } else {
                    // Declining to notify still counts as processed and reports true, unlike
                    // handleMessageNotProcessed, which reports false.
                    if (callback != null) {
                        callback.handleComplete(true);
                    }
                }
            }

            @Override
            public void handleMessageNotProcessed() {
                if (callback != null) {
                    callback.handleComplete(false);
                }
            }
        };

        //check the message's active time and location
        if (!canProcessBasedOnActiveTime(message)) {
            if (callback != null) {
                callback.handleComplete(false);
            }
            return;
        }

        // Location is checked only after the time window passes, so messages outside their active
        // window never need a GPS reading.
        if (!canProcessBasedOnLocation(message)) {
            if (callback != null) {
                callback.handleComplete(false);
            }
            return;
        }

        if (message instanceof ReportMessage) {
            processReportMessage((ReportMessage)message, processMessageCallback);
        } else if (message instanceof EmergencyMessage) {
            processEmergencyMessage((EmergencyMessage)message, processMessageCallback);
        } else if (message instanceof PublisherMessage) {
            processPublisherMessage((PublisherMessage)message, processMessageCallback);
        } else if (message instanceof NormalMessage) {
            processNormalMessage((NormalMessage)message, processMessageCallback);
        } else {
            if (callback != null) {
                callback.handleComplete(false);
            }
        }
    }

    /**
     * Active-window check with inclusive bounds, where 0 at either end means unbounded. Example:
     * start 1000, end 0, now 5000 gives okFrom true and okTo true, so the message is accepted; an
     * end of 4000 would reject it. The bounds are compared with System.currentTimeMillis, so they
     * must be epoch milliseconds.
     */
    private boolean canProcessBasedOnActiveTime(Message message) {
        //message must be currently active
        long now = System.currentTimeMillis();
        long fromTime = message.getActiveStartTime();
        long toTime = message.getActiveEndTime();

        boolean okFrom = (fromTime == 0 || now >= fromTime);
        boolean okTo = (toTime == 0 || now <= toTime);

        return okFrom && okTo;
    }

    /**
     * A message with no center location always passes. With a center set, an unknown device
     * location rejects the message. Otherwise the radius is rounded to an int before the distance
     * test; for example, 149.6 becomes 150.
     */
    private boolean canProcessBasedOnLocation(Message message) {
        //if location and radius are set, device must be within that radius right now for message to qualify
        Location activeCenterLocation = message.getActiveCenterLocation();

        if (activeCenterLocation != null) {
            Location currentLocation =  gpsManager.getLastKnownLocation() != null ? gpsManager.getLastKnownLocation().getLocation() : null;

            if (currentLocation == null) {
                return false;
            }

            return GPSUtils.isWithinRadius(currentLocation, activeCenterLocation, (int)Math.round(message.getActiveRadiusFromCenter()));
        }

        return true;
    }

    /**
     * The title falls back to the localized "New Report" text. The body uses the message text
     * first, then the summary, and is null if both are missing. Public reports need their bundle
     * installed on the device. Private reports need SEE_TERRAIN_REPORT in a context scoped to the
     * publisher, bundle, map and map object, and the answer arrives through an asynchronous
     * callback.
     */
    private void processReportMessage(ReportMessage message, final ProcessedMessageCallback callback) {
        String title = null;
        String msg = null;
        if (message.getTitle() != null) {
            title = resourceManager.getString(message.getTitle());
        } else {
            title = resourceManager.getString(MessagingResources.NEW_REPORT_TITLE);
        }

        if (message.getMessage() != null) {
            msg = resourceManager.getString(message.getMessage());
        } else if (message.getSummary() != null) {
            msg = resourceManager.getString(message.getSummary());
        }

        // The link is built before the public or private branch, so both branches share the same
        // bundle, map and object deep link.
        final String link = DeepLinkingBuilder.create(appConfig.getBaseAppDomain())
                .forMapBundle(message.getBundleId())
                .forMap(message.getMapId())
                .forMapObject(message.getMapObjectId())
                .build();

        if (message.isPublicReport()) {
            //public report must be for a map bundle that the user already has installed on their device
            if (mapBundleService.isMapBundleInstalled(message.getBundleId())) {
                callback.handleMustNotifyUser(true, title, msg, link);
            } else {
                //report is not to be seen by user
                callback.handleMessageNotProcessed();
            }
        } else {
            //security check
            SecurityContext context = SecurityContext.create().forPublisher(message.getPublisherId())
                    .forMapBundle(message.getBundleId()).forMap(message.getMapId()).forMapObject(message.getMapObjectId());
            // Final copies are needed because title and msg are reassigned above, so the anonymous
            // callback cannot capture them directly.
            final String ftitle = title;
            final String fmsg = msg;
            securityManager.can(ArrayUtils.<Permission>newList(Permission.SEE_TERRAIN_REPORT), context, new SecurityManager.CanCallback() {
                @Override
                public void handleCan(boolean can, Map<Permission, Boolean> permissionResults) {
                    if (can) {
                        properlyProcessLink(callback, ftitle, fmsg, link);
                    } else {
                        //report is not to be seen by user
                        callback.handleMessageNotProcessed();
                    }
                }
            });
        }
    }

    /**
     * Resolves the title, body and link the same way as reports, including the "New Report"
     * default title. The permission check uses SEE_EMERGENCY_REPORT, and its context is scoped
     * only to the publisher, not to the bundle, map or object.
     */
    private void processEmergencyMessage(EmergencyMessage message, final ProcessedMessageCallback callback) {
        String title = null;
        String msg = null;
        if (message.getTitle() != null) {
            title = resourceManager.getString(message.getTitle());
        } else {
            title = resourceManager.getString(MessagingResources.NEW_REPORT_TITLE);
        }
        if (message.getMessage() != null) {
            msg = resourceManager.getString(message.getMessage());
        } else if (message.getSummary() != null) {
            msg = resourceManager.getString(message.getSummary());
        }

        final String link = DeepLinkingBuilder.create(appConfig.getBaseAppDomain())
                .forMapBundle(message.getBundleId())
                .forMap(message.getMapId())
                .forMapObject(message.getMapObjectId())
                .build();

        if (message.isPublicReport()) {
            //public report must be for a map bundle that the user already has installed on their device
            if (mapBundleService.isMapBundleInstalled(message.getBundleId())) {
                callback.handleMustNotifyUser(true, title, msg, link);
            } else {
                //report is not to be seen by user
                callback.handleMessageNotProcessed();
            }
        } else {
            //security check
            SecurityContext context = SecurityContext.create().forPublisher(message.getPublisherId());
            // Final copies let the anonymous permission callback capture the reassigned title and
            // body.
            final String ftitle = title;
            final String fmsg = msg;
            securityManager.can(ArrayUtils.<Permission>newList(Permission.SEE_EMERGENCY_REPORT), context, new SecurityManager.CanCallback() {
                @Override
                public void handleCan(boolean can, Map<Permission, Boolean> permissionResults) {
                    if (can) {
                        properlyProcessLink(callback, ftitle, fmsg, link);
                    } else {
                        //report is not to be seen by user
                        callback.handleMessageNotProcessed();
                    }
                }
            });
        }
    }

    /**
     * Looks up the subscribed topic asynchronously. On any lookup error it continues with a null
     * topic, so the message's own ids decide visibility and the link.
     */
    private void processPublisherMessage(PublisherMessage message, final ProcessedMessageCallback callback) {
        //fetch the notification topic first; if it cannot be found, process the message using its own data
        subscriptionManager.getNotificationTopicFromId(message.getTopicId())
                .then((result) ->
                    processPublisherMessage(result, message, callback)
                ).error((err) -> {
                    processPublisherMessage(null, message, callback);
                });
    }

    /**
     * With a topic, every link id comes from the topic: a route topic adds its route id, and a
     * map-object topic adds its object id. Without a topic, the message is shown only if its own
     * map is installed. If the message has no bundle id, the installed bundle holding that map
     * supplies one.
     */
    private void processPublisherMessage(NotificationTopic topic, PublisherMessage message, final ProcessedMessageCallback callback) {
        //we must get information from the topic
        //however if topic is not present, use data from the message
        boolean mustNotify = true;

        String title = resourceManager.getString(message.getTitle());
        String msg = resourceManager.getString(message.getMessage());

        String bundleId;
        String mapId;
        String appId;
        String mapObjectId;
        String routeId;

        String baseDomain = null;
        if (topic != null) {
            baseDomain = appConfig.getBaseAppDomain();
            bundleId = topic.getMapBundleId();
            mapId = topic.getMapId();
            appId = topic.getApplicationId();

            if (topic instanceof NotificationTopicRoute) {
                routeId = ((NotificationTopicRoute)topic).getRouteId();
                mapObjectId = null;
            } else if (topic instanceof NotificationTopicMapObject) {
                mapObjectId = ((NotificationTopicMapObject)topic).getMapObjectId();
                routeId = null;
            } else {
                mapObjectId = null;
                routeId = null;
            }
        } else {
            //start with best case: a specific map (and bundle) from the message
            if (mapBundleService.isMapInstalled(message.getBundleId(), message.getMapId())) {
                baseDomain = appConfig.getBaseAppDomain();
                bundleId = message.getBundleId();
                mapId = message.getMapId();
                if (bundleId == null) {
                    MapBundle bundle = mapBundleService.findInstalledMapBundleForMapId(mapId);
                    if (bundle != null) {
                        bundleId = bundle.getId();
                    }
                }
                appId = null;
                mapObjectId = null;
                routeId = null;
            } else {
                mustNotify = false;
                bundleId = null;
                mapId = null;
                appId = null;
                mapObjectId = null;
                routeId = null;
            }
        }

        String link = null;
        // For a notifiable message, DELETE_TOPIC unsubscribes from the topic and notifies with no
        // link; any other action builds a deep link from the resolved ids. If the message is not
        // yet notifiable, a publisher-wide message with no bundle or map id is still shown,
        // without a link, when any bundle from that publisher is installed. Failing that, a
        // message with an application id is shown with an application-only link.
        if (mustNotify) {
            //action is either delete topic, or open link
            if (message.getAction().equals(Message.Action.DELETE_TOPIC)) {
                subscriptionManager.unsubscribe(topic);
                link = null;
            } else {
                link = DeepLinkingBuilder.create(baseDomain).forMapBundle(bundleId)
                        .forMap(mapId).forApplication(appId).forMapObject(mapObjectId).forRoute(routeId).build();
            }
        } else if (message.getPublisherId() != null && message.getBundleId() == null && message.getMapId() == null
                && mapBundleService.isMapBundleFromPublisherInstalled(message.getPublisherId())) {
            //publisher-level message and the user has installed a map from that publisher
            mustNotify = true;
        } else if (message.getApplicationId() != null) {
            //otherwise only an application link can be offered
            link = DeepLinkingBuilder.create(appConfig.getBaseAppDomain()).forApplication(message.getApplicationId()).build();
            mustNotify = true;
        }

        // Example: no topic, map not installed, publisher id set, bundle and map ids null, and a
        // bundle from that publisher installed. mustNotify becomes true with a null link, so the
        // user gets a plain alert or notification.
        if (mustNotify) {
            callback.handleMustNotifyUser(true, title, msg, link);
        } else {
            callback.handleMessageNotProcessed();
        }
    }

    /**
     * Normal messages skip every install and permission check and always notify, with no link,
     * after the time and location checks in receiveMessage.
     */
    private void processNormalMessage(NormalMessage message, final ProcessedMessageCallback callback) {
        callback.handleMustNotifyUser(true, resourceManager.getString(message.getTitle()),
                resourceManager.getString(message.getMessage()), null);
    }

    /**
     * Passes title, body and link through unchanged as a notify-true result for both report
     * handlers' permission-granted branch.
     */
    private void properlyProcessLink(ProcessedMessageCallback callback, String title, String msg, String link) {
        callback.handleMustNotifyUser(true, title, msg, link);
    }
}
