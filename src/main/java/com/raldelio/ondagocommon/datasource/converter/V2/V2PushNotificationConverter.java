/*
 * Maps push notifications to and from JSON maps. Reading copies six string fields and an optional
 * nested params map into a new PushNotification. Writing puts only the non-null fields, so a
 * missing key and a null field mean the same thing in both directions.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.notification.PushNotification;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.util.Map;

public class V2PushNotificationConverter extends BaseConverter<PushNotification> {

    public static final String FIELD_SENDER_USER_ID = "senderUserId";
    public static final String FIELD_RECEIVER_USER_ID = "receiverUserId";
    public static final String FIELD_MESSAGE_ID = "messageId";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_DEEP_LINK = "deepLink";
    public static final String FIELD_PARAMS = "params";

    /**
     * Each string is read with null as the fallback argument, so an absent key leaves the
     * notification field null.
     */
    @Override
    public PushNotification convert(JSONMap sourceObject) {
        PushNotification notification = new PushNotification();
        notification.setSenderUserId(getString(sourceObject, FIELD_SENDER_USER_ID, null));
        notification.setReceiverUserId(getString(sourceObject, FIELD_RECEIVER_USER_ID, null));
        notification.setMessageId(getString(sourceObject, FIELD_MESSAGE_ID, null));
        notification.setTitle(getString(sourceObject, FIELD_TITLE, null));
        notification.setMessage(getString(sourceObject, FIELD_MESSAGE, null));
        notification.setDeepLink(getString(sourceObject, FIELD_DEEP_LINK, null));
        // The params map is read straight from the source; when the key is absent, setParams is
        // not called and params keeps whatever the new PushNotification starts with.
        JSONMap paramsMap = sourceObject.getMap(FIELD_PARAMS);
        if (paramsMap != null) {
            // The JSON map is turned into a plain map with toMap, then passed through
            // UnsafeCastUtils.cast to fit the params type of the notification.
            notification.setParams(UnsafeCastUtils.cast(paramsMap.toMap()));
        }
        return notification;
    }

    @Override
    public JSONMap convert(PushNotification targetObject) {
        JSONMap jsonMap = new SimpleJSONMap();
        // Null fields are skipped rather than written, so the output carries only keys that have
        // values.
        if (targetObject.getSenderUserId() != null)
            jsonMap.put(FIELD_SENDER_USER_ID, targetObject.getSenderUserId());
        if (targetObject.getReceiverUserId() != null)
            jsonMap.put(FIELD_RECEIVER_USER_ID, targetObject.getReceiverUserId());
        if (targetObject.getMessageId() != null)
            jsonMap.put(FIELD_MESSAGE_ID, targetObject.getMessageId());
        if (targetObject.getTitle() != null)
            jsonMap.put(FIELD_TITLE, targetObject.getTitle());
        if (targetObject.getMessage() != null)
            jsonMap.put(FIELD_MESSAGE, targetObject.getMessage());
        if (targetObject.getDeepLink() != null)
            jsonMap.put(FIELD_DEEP_LINK, targetObject.getDeepLink());
        if (targetObject.getParams() != null) {
            // Params go the other way: they are cast to a String-keyed map and wrapped in a new
            // SimpleJSONMap, so they nest as a JSON object under "params".
            Map<String, Object> paramsMap = UnsafeCastUtils.cast(targetObject.getParams());
            jsonMap.put(FIELD_PARAMS, new SimpleJSONMap(paramsMap));
        }
        return jsonMap;
    }
}
