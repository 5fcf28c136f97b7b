/*
 * Maps string message ids to bilingual notification templates, each a NotificationMessage that
 * pairs a title TextResource with a body TextResource. Callers look a template up by id through
 * getNotificationMessage, which builds the id-to-message map on its first call and only reads it
 * afterwards. The map is shared static state that is created and read only under that method's
 * class lock. The templates hold a {userDisplayName} token that nothing here replaces, so whoever
 * shows them must fill it in.
 */
package com.raldelio.ondagocommon.application.resource.notification;

import com.raldelio.ondagocommon.newnotification.NotificationMessage;
import com.raldelio.ondagocommon.resource.TextResource;

import java.util.HashMap;
import java.util.Map;

public class NewNotificationManagerResources {
    /**
     * These string values are the lookup keys accepted by getNotificationMessage; all five are
     * distinct, so each maps to exactly one template.
     */
    public static final String MESSAGE_ID_FRIEND_SHARE_HIS_LOCATION_WITH_YOU = "friend_shared_his_location_with_you";
    public static final String MESSAGE_ID_FRIEND_INVITES_YOU_TO_BE_ON_HIS_LIST = "friend_invite_you_to_be_on_his_list";
    public static final String MESSAGE_ID_FRIEND_HAS_ACCEPTED_YOUR_INVITATION = "friend_has_accepted_your_invitation";
    public static final String MESSAGE_ID_FRIEND_HAS_DECLIDED_YOUR_INVITATION = "friend_has_declided_your_invitation";
    public static final String MESSAGE_ID_FRIEND_ADDED_YOU_TO_HIS_FRIEND_LIST = "friend_added_you_to_his_fried_list";

    /**
     * Stays null until the first getNotificationMessage call; it is written only by
     * initNotificationMessagesMap.
     */
    private static Map<String, NotificationMessage> NOTIFICATION_MESSAGES_BY_ID;

    /**
     * Constructor arguments are the title first, then the body; each TextResource alternates a
     * language code with its text.
     */
    public static final NotificationMessage FRIEND_SHARE_HIS_LOCATION_WITH_YOU = new NotificationMessage(
            new TextResource("en", "Shared Location.", "fr", "Position partagée."),
            new TextResource("en", "{userDisplayName} is now sharing his/her location with you.", "fr", "{userDisplayName} partage maintenant sa position avec vous.")
    );

    public static final NotificationMessage FRIEND_INVITES_YOU_TO_BE_ON_HIS_LIST = new NotificationMessage(
            new TextResource("en", "Invitation", "fr", "Invitation"),
            new TextResource("en", "{userDisplayName} wants to add you as a friend.", "fr", "{userDisplayName} veut vous ajouter en tant qu'ami.")
    );

    public static final NotificationMessage FRIEND_HAS_ACCEPTED_YOUR_INVITATION = new NotificationMessage(
            new TextResource("en", "Accepted Invitation.", "fr", "Invitation acceptée."),
            new TextResource("en", "{userDisplayName} has accepted your invitation.", "fr", "{userDisplayName} a accepté votre invitation.")
    );

    public static final NotificationMessage FRIEND_HAS_DECLINED_YOUR_INVITATION = new NotificationMessage(
            new TextResource("en", "Refused Invitation.", "fr", "Invitation refusée."),
            new TextResource("en", "{userDisplayName} has declined your invitation.", "fr", "{userDisplayName} a décliné votre invitation.")
    );

    /**
     * Unlike the other templates, this one also uses {userDisplayName} in its title, so the name
     * must be substituted in both parts.
     */
    public static final NotificationMessage FRIEND_ADDED_YOU_TO_HIS_FRIEND_LIST = new NotificationMessage(
            new TextResource("en", "{userDisplayName} added you.", "fr", "{userDisplayName} vous a ajouté."),
            new TextResource("en", "{userDisplayName} added you to his/her friends list.", "fr", "{userDisplayName} vous a ajouté à sa liste d'amis.")
    );

    /**
     * Lazily builds the map on first use, then returns the template for the id, or null for an
     * unknown id, since HashMap.get returns null for missing keys. Being synchronized keeps two
     * first callers from both building the map, and keeps readers from seeing it before it is
     * filled.
     */
    public static synchronized NotificationMessage getNotificationMessage(String id) {
        if (NOTIFICATION_MESSAGES_BY_ID == null) { initNotificationMessagesMap(); }
        return NOTIFICATION_MESSAGES_BY_ID.get(id);
    }

    /**
     * Runs inside a method rather than a static initializer at the map's declaration. Static
     * fields are assigned in textual order, so an initializer placed above the constants would
     * store nulls.
     */
    private static void initNotificationMessagesMap() {
        NOTIFICATION_MESSAGES_BY_ID = new HashMap<>();

        NOTIFICATION_MESSAGES_BY_ID.put(MESSAGE_ID_FRIEND_SHARE_HIS_LOCATION_WITH_YOU, FRIEND_SHARE_HIS_LOCATION_WITH_YOU);
        NOTIFICATION_MESSAGES_BY_ID.put(MESSAGE_ID_FRIEND_INVITES_YOU_TO_BE_ON_HIS_LIST, FRIEND_INVITES_YOU_TO_BE_ON_HIS_LIST);
        NOTIFICATION_MESSAGES_BY_ID.put(MESSAGE_ID_FRIEND_HAS_ACCEPTED_YOUR_INVITATION, FRIEND_HAS_ACCEPTED_YOUR_INVITATION);
        NOTIFICATION_MESSAGES_BY_ID.put(MESSAGE_ID_FRIEND_HAS_DECLIDED_YOUR_INVITATION, FRIEND_HAS_DECLINED_YOUR_INVITATION);
        NOTIFICATION_MESSAGES_BY_ID.put(MESSAGE_ID_FRIEND_ADDED_YOU_TO_HIS_FRIEND_LIST, FRIEND_ADDED_YOU_TO_HIS_FRIEND_LIST);
    }
}
