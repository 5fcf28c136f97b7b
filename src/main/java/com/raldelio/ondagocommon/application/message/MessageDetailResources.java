package com.raldelio.ondagocommon.application.message;

import com.raldelio.ondagocommon.resource.TextResource;

/**
 * Field labels, buttons and titles for the message detail screen, each with English and French text.
 */
public class MessageDetailResources {

    public static final TextResource TITLE_LABEL = new TextResource("en", "Title", "fr", "Titre");
    public static final TextResource MESSAGE_LABEL = new TextResource("en", "Message", "fr", "Message");
    public static final TextResource READ_BUTTON = new TextResource("en", "Mark as read", "fr", "Marquer comme lu");
    public static final TextResource UNREAD_BUTTON = new TextResource("en", "Mark as unread", "fr", "Marquer comme non lu");
    public static final TextResource NEW_MESSAGE_TITLE = new TextResource("en", "Message", "fr", "Message");

}
