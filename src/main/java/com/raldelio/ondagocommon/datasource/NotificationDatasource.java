/*
 * Keeps registered notifications in a single JSON list file at the path given by FileLocator,
 * converted both ways by a V105NotificationConverter. Each read loads and converts the whole file,
 * then filters in memory; a file that does not load reads as an empty list. Each write or delete
 * loads the whole file, builds the complete new list and saves it back in one piece, so every
 * operation sees what the previous one saved. Callbacks are called synchronously before the method
 * returns.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.v105.V105NotificationConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationDatasource {

    /**
     * Receives the matching notifications, which may be an empty list.
     */
    public interface NotificationLoadedCallback {
        void handleSuccess(List<Notification> notifications);
    }

    public interface NotificationSavedCallback {
        void handleSuccess();
    }

    /**
     * The success value holds the removed notifications only for application-wide deletion; the
     * other delete methods pass null.
     */
    public interface NotificationDeletedCallback {
        void handleSuccess(List<Notification> deletedNotifications);
        void handleFailure(OndagoError error);
    }

    private final FileManager fileManager;
    private final FileLocator fileLocator;
    private final V105NotificationConverter notificationConverter;

    /**
     * The converter is built from the configuration and is used both to read and to write the
     * file.
     */
    public NotificationDatasource(FileManager fileManager,
                                  FileLocator fileLocator,
                                  ApplicationConfiguration applicationConfiguration) {
        this.fileManager = fileManager;
        this.fileLocator = fileLocator;
        this.notificationConverter = new V105NotificationConverter(applicationConfiguration);
    }

    /**
     * Returns a list rather than a single item: it is empty when no notification has that id, and
     * holds more than one when several share it.
     */
    public void loadNotification(String notificationId, NotificationLoadedCallback callback) {
        List<Notification> notifications = loadAllNotifications();
        Iterator<Notification> iter = notifications.iterator();
        List<Notification> result = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            if (ObjectUtils.areValuesEqual(notificationId, item.getId())) {
                result.add(item);
            }
        }
        if (callback != null) callback.handleSuccess(result);
    }

    /**
     * Filters by bundle id alone, across every map in the bundle.
     */
    public void loadNotificationsForMapBundle(String mapBundleId, NotificationLoadedCallback callback) {
        List<Notification> notifications = loadAllNotifications();
        Iterator<Notification> iter = notifications.iterator();
        List<Notification> result = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            if (ObjectUtils.areValuesEqual(mapBundleId, item.getMapBundleId())) {
                result.add(item);
            }
        }
        if (callback != null) callback.handleSuccess(result);
    }

    /**
     * Unlike the id and bundle lookups, this returns its result directly. Both the bundle id and
     * the map id must match.
     */
    public List<Notification> loadNotificationsForMap(String mapBundleId, String mapId) {
        List<Notification> notifications = loadAllNotifications();
        Iterator<Notification> iter = notifications.iterator();
        List<Notification> result = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            if (ObjectUtils.areValuesEqual(mapBundleId, item.getMapBundleId()) &&
                    ObjectUtils.areValuesEqual(mapId, item.getMapId())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns a new empty list when the file does not load as a JSON list, so callers can iterate
     * without a null check.
     */
    private List<Notification> loadAllNotifications() {
        JSONList notificationsFile = fileManager.loadJSONListFile(fileLocator.registeredNotificationsPath());
        if (notificationsFile != null) {
            return notificationConverter.convert(notificationsFile);
        }
        return new ArrayList<Notification>();
    }

    /**
     * Makes the stored set for one map match updatedNotifications. Existing ones whose id is
     * absent from the new list are deleted one at a time, each a full read and write of the file,
     * and then the new list is upserted. Example: stored [1, 2] for the map and updated [2, 3]
     * deletes 1 and saves 2 and 3. Any exception is swallowed, so deletions already written stay
     * and the caller sees no error.
     */
    public void updateNotificationsForMap(String mapBundleId, String mapId, List<Notification> updatedNotifications) {
        try {
            List<Notification> existingNotifications = loadNotificationsForMap(mapBundleId, mapId);
            // delete each existing notification not present on updated list
            existingLoop:
            for (Notification notification : existingNotifications) {
                for (Notification updatedNotification : updatedNotifications) {
                    if (ObjectUtils.areValuesEqual(updatedNotification.getId(), notification.getId())) {
                        // A matching id means this notification is kept, so the loop moves on to
                        // the next existing one without deleting it.
                        continue existingLoop;
                    }
                }
                deleteNotification(notification.getId(), null);
            }

            // The upsert is not limited to this map; each updated notification replaces any stored
            // one with the same id.
            saveNotifications(updatedNotifications, null);

        } catch(Exception e) {
            // ignore
        }
    }

    public void saveNotifications(List<Notification> notifications, NotificationSavedCallback callback) {
        updateNotifications(notifications);
        if (callback != null)
            callback.handleSuccess();
    }

    /**
     * Upserts by id: the given notifications come first and win over stored ones with the same id,
     * and stored notifications with other ids follow in their original order. Example: stored [1,
     * 2, 3] and given [2', 4] saves [2', 4, 1, 3].
     */
    public void updateNotifications(List<Notification> notifications) {
        // load all existing notifications
        List<Notification> existingNotifications = loadAllNotifications();
        // create a list with updated notifications + those not already in the list from existing ones
        List<Notification> updatedNotifications = new ArrayList<Notification>();
        updatedNotifications.addAll(notifications);
        for (Notification item: existingNotifications) {
            if (getNotificationFromList(item.getId(), updatedNotifications) == null) {
                updatedNotifications.add(item);
            }
        }
        // convert to JSON, and save
        JSONList jsonList = notificationConverter.convert(updatedNotifications);
        fileManager.saveJSONFile(fileLocator.registeredNotificationsPath(), jsonList);
    }

    public void deleteNotification(String notificationId, NotificationDeletedCallback callback) {
        List<Notification> existingNotifications = loadAllNotifications();
        Iterator<Notification> iter = existingNotifications.iterator();
        List<Notification> updatedNotifications = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            // Keeps everything whose id differs, so every notification with that id is removed. An
            // id that matches nothing still rewrites the file unchanged.
            if (!ObjectUtils.areValuesEqual(item.getId(), notificationId)) {
                updatedNotifications.add(item);
            }
        }
        JSONList jsonList = notificationConverter.convert(updatedNotifications);
        fileManager.saveJSONFile(fileLocator.registeredNotificationsPath(), jsonList);
        if (callback != null) callback.handleSuccess(null);
    }

    public void deleteNotificationsForMap(String mapBundleId, String mapId) {
        List<Notification> existingNotifications = loadAllNotifications();
        Iterator<Notification> iter = existingNotifications.iterator();
        List<Notification> updatedNotifications = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            // Keeps an item when either its bundle id or its map id differs, so only items
            // matching both are removed.
            if (!ObjectUtils.areValuesEqual(item.getMapBundleId(), mapBundleId) ||
                    !ObjectUtils.areValuesEqual(item.getMapId(), mapId)) {
                updatedNotifications.add(item);
            }
        }
        JSONList jsonList = notificationConverter.convert(updatedNotifications);
        fileManager.saveJSONFile(fileLocator.registeredNotificationsPath(), jsonList);
    }

    /**
     * Removes every notification of the bundle, whatever its map.
     */
    public void deleteNotificationForMapBundle(String mapBundleId, NotificationDeletedCallback callback) {
        List<Notification> existingNotifications = loadAllNotifications();
        Iterator<Notification> iter = existingNotifications.iterator();
        List<Notification> updatedNotifications = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            if (!ObjectUtils.areValuesEqual(item.getMapBundleId(), mapBundleId)) {
                updatedNotifications.add(item);
            }
        }
        JSONList jsonList = notificationConverter.convert(updatedNotifications);
        fileManager.saveJSONFile(fileLocator.registeredNotificationsPath(), jsonList);
        if (callback != null) callback.handleSuccess(null);
    }

    /**
     * Splits the list by application id, saves the kept part and reports the removed part to the
     * callback.
     */
    public void deleteNotificationForApplication(int appId, NotificationDeletedCallback callback) {
        List<Notification> existingNotifications = loadAllNotifications();
        Iterator<Notification> iter = existingNotifications.iterator();
        List<Notification> updatedNotifications = new ArrayList<Notification>();
        List<Notification> deletedNotifications = new ArrayList<Notification>();
        while (iter.hasNext()) {
            Notification item = iter.next();
            if (!ObjectUtils.areValuesEqual(item.getApplicationId(), appId)) {
                updatedNotifications.add(item);
            } else {
                deletedNotifications.add(item);
            }
        }
        JSONList jsonList = notificationConverter.convert(updatedNotifications);
        fileManager.saveJSONFile(fileLocator.registeredNotificationsPath(), jsonList);
        if (callback != null) callback.handleSuccess(deletedNotifications);
    }

    /**
     * Returns the first match by id, or null; the upsert uses it to tell whether a stored
     * notification has been replaced.
     */
    private Notification getNotificationFromList(String notificationId, List<Notification> notifications) {
        for (Notification item: notifications) {
            if (ObjectUtils.areValuesEqual(notificationId, item.getId()))
                return item;
        }
        return null;
    }

}
