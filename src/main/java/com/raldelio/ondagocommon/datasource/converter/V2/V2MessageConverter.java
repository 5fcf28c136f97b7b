/*
 * Converts messages between a JSON map and three message subclasses, with the subclass chosen by
 * the "type" entry. Reading builds the subclass from the type string, fills its own fields, and
 * then fills the fields shared by all messages. Writing works the other way round: it puts the
 * shared fields first, and then the subclass writer adds the type string and its own fields. Most
 * values are written only when they differ from the default that the reader falls back to, so
 * leaving an entry out reads back as the same value.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.messaging.EmergencyMessage;
import com.raldelio.ondagocommon.model.messaging.Message;
import com.raldelio.ondagocommon.model.messaging.PublisherMessage;
import com.raldelio.ondagocommon.model.messaging.ReportMessage;

public class V2MessageConverter extends BaseConverter<Message> {

    /**
     * Keys shared by every message type, read in convertBaseFields and written in
     * convertBaseFieldsToJSON; publisherId, bundleId, applicationId and mapId are used only by the
     * subclass readers and writers.
     */
    public static final String FIELD_MESSAGE_ID = "id";
    public static final String FIELD_MESSAGE_FORMAT_VERSION = "formatVersion";
    public static final String FIELD_MESSAGE_TYPE = "type";
    public static final String FIELD_MESSAGE_TITLE = "title";
    public static final String FIELD_MESSAGE_MESSAGE = "message";
    public static final String FIELD_MESSAGE_PUBLISHER_ID = "publisherId";
    public static final String FIELD_MESSAGE_BUNDLE_ID = "bundleId";
    public static final String FIELD_MESSAGE_APPLICATION_ID = "applicationId";
    public static final String FIELD_MESSAGE_MAP_ID = "mapId";
    public static final String FIELD_MESSAGE_ACTIVE_START_TIME = "activeStartTime";
    public static final String FIELD_MESSAGE_ACTIVE_END_TIME = "activeEndTime";
    public static final String FIELD_MESSAGE_ACTIVE_CENTER_LOCATION = "activeCenterLocation";
    public static final String FIELD_MESSAGE_ACTIVE_RADIUS_FROM_CENTER = "activeRadiusFromCenter";
    public static final String FIELD_MESSAGE_DATA_ONLY = "dataOnly";
    public static final String FIELD_MESSAGE_READ = "messageRead";
    public static final String FIELD_TOPIC_ID = "topicId";
    public static final String FIELD_ACTION = "action";

    /**
     * Keys named for report messages, but emergency messages read and write mapObjectId, summary
     * and publicReport under the same keys.
     */
    public static final String FIELD_REPORT_MESSAGE_RECIPIENT_USER_ID = "recipientUserId";
    public static final String FIELD_REPORT_MESSAGE_MAP_OBJECT_ID = "mapObjectId";
    public static final String FIELD_REPORT_MESSAGE_SUMMARY = "summary";
    public static final String FIELD_REPORT_MESSAGE_PUBLIC_REPORT = "publicReport";

    /**
     * Values of the "type" entry, compared with equals and so case-sensitive; each subclass writer
     * puts back exactly one of these.
     */
    public static final String TYPE_TERRAIN_REPORT = "terrain_report";
    public static final String TYPE_EMERGENCY = "emergency";
    public static final String TYPE_PUBLISHER = "publisher";

    @Override
    public Message convert(JSONMap map) {
        Message message = null;
        // A missing type gives null, which matches none of the branches below.
        String type = getString(map, FIELD_MESSAGE_TYPE, null);
        if (TYPE_TERRAIN_REPORT.equals(type)) {
            message = new ReportMessage();
            ReportMessage reportMessage = (ReportMessage) message;
            convertToReportMessage(reportMessage, map);
        } else if (TYPE_EMERGENCY.equals(type)) {
            message = new EmergencyMessage();
            EmergencyMessage emergencyMessage = (EmergencyMessage) message;
            convertToEmergencyMessage(emergencyMessage, map);
        } else if (TYPE_PUBLISHER.equals(type)) {
            message = new PublisherMessage();
            PublisherMessage publisherMessage = (PublisherMessage) message;
            convertToPublisherMessage(publisherMessage, map);
        }

        // An absent or unrecognised type leaves message null, so the shared fields are skipped and
        // the caller receives null rather than a bare Message.
        if (message != null) {
            convertBaseFields(message, map);
        }
        return message;
    }

    @Override
    public JSONMap convert(Message message) {
        JSONMap map = new SimpleJSONMap();
        // Shared fields go in first, and the type entry is added afterwards by the subclass
        // writer; a Message that is none of the three subclasses gets no type entry, so converting
        // that map back yields null.
        convertBaseFieldsToJSON(map, message);

        if (message instanceof ReportMessage) {
            convertReportMessageToJSON(map, (ReportMessage) message);
        } else if (message instanceof EmergencyMessage) {
            convertEmergencyMessageToJSON(map, (EmergencyMessage) message);
        } else if (message instanceof PublisherMessage) {
            convertPublisherMessageToJSON(map, (PublisherMessage) message);
        }

        return map;
    }

    private void convertBaseFields(Message message, JSONMap jsonMap) {
        message.setId(getString(jsonMap, FIELD_MESSAGE_ID, null));
        // Each getter's last argument is the fallback used when the key is absent, and the
        // writer's omit rules mirror these fallbacks: 0, null or false.
        message.setFormatVersion(getInt(jsonMap, FIELD_MESSAGE_FORMAT_VERSION, 0));
        message.setTitle(getStringMultiValue(jsonMap, FIELD_MESSAGE_TITLE, null));
        message.setMessage(getStringMultiValue(jsonMap, FIELD_MESSAGE_MESSAGE, null));
        message.setActiveStartTime(getLong(jsonMap, FIELD_MESSAGE_ACTIVE_START_TIME, 0));
        message.setActiveEndTime(getLong(jsonMap, FIELD_MESSAGE_ACTIVE_END_TIME, 0));
        message.setActiveCenterLocation(getLocation(jsonMap, FIELD_MESSAGE_ACTIVE_CENTER_LOCATION, null));
        message.setActiveRadiusFromCenter(getDouble(jsonMap, FIELD_MESSAGE_ACTIVE_RADIUS_FROM_CENTER, 0));
        message.setDataOnly(getBoolean(jsonMap, FIELD_MESSAGE_DATA_ONLY, false));
        message.setMessageRead(getBoolean(jsonMap, FIELD_MESSAGE_READ, false));
        message.setTopicId(getString(jsonMap, FIELD_TOPIC_ID, null));
        // Absent actions fall back to the string form of NO_ACTION, which fromString turns back
        // into NO_ACTION; the writer never emits NO_ACTION, so the pair round-trips.
        message.setAction(Message.Action.fromString(getString(jsonMap, FIELD_ACTION, Message.Action.NO_ACTION.toString())));
    }

    private void convertBaseFieldsToJSON(JSONMap map, Message message) {
        if (message.getId() != null) {
            map.put(FIELD_MESSAGE_ID, message.getId());
        }
        // Only positive values are written, so a format version of 0 is left out and reads back as
        // the fallback 0.
        if (message.getFormatVersion() > 0) {
            map.put(FIELD_MESSAGE_FORMAT_VERSION, message.getFormatVersion());
        }
        if (message.getTitle() != null) {
            map.put(FIELD_MESSAGE_TITLE, message.getTitle().toJSONMap());
        }
        if (message.getMessage() != null) {
            map.put(FIELD_MESSAGE_MESSAGE, message.getMessage().toJSONMap());
        }
        // Times and radius follow the same rule: for example, an activeEndTime of 0 is omitted and
        // getLong returns the fallback 0 on the next read.
        if (message.getActiveStartTime() > 0) {
            map.put(FIELD_MESSAGE_ACTIVE_START_TIME, message.getActiveStartTime());
        }
        if (message.getActiveEndTime() > 0) {
            map.put(FIELD_MESSAGE_ACTIVE_END_TIME, message.getActiveEndTime());
        }
        if (message.getActiveCenterLocation() != null) {
            map.put(FIELD_MESSAGE_ACTIVE_CENTER_LOCATION, message.getActiveCenterLocation().toJSONMap());
        }
        if (message.getActiveRadiusFromCenter() > 0) {
            map.put(FIELD_MESSAGE_ACTIVE_RADIUS_FROM_CENTER, message.getActiveRadiusFromCenter());
        }
        // Only true is written, because the reader defaults dataOnly to false.
        if (message.isDataOnly()) {
            map.put(FIELD_MESSAGE_DATA_ONLY, message.isDataOnly());
        }
        // Unlike dataOnly, messageRead is written whether true or false.
        map.put(FIELD_MESSAGE_READ, message.isMessageRead());
        if (message.getTopicId() != null) {
            map.put(FIELD_TOPIC_ID, message.getTopicId());
        }
        if (message.getAction() != null && message.getAction() != Message.Action.NO_ACTION) {
            // Written in lower case, so Action.fromString must accept that form for the value to
            // come back unchanged.
            map.put(FIELD_ACTION, message.getAction().toString().toLowerCase());
        }
    }

    /**
     * Only report messages carry recipientUserId; otherwise this reads the same keys as the
     * emergency reader.
     */
    private void convertToReportMessage(ReportMessage reportMessage, JSONMap jsonMap) {
        reportMessage.setRecipientUserId(getString(jsonMap, FIELD_REPORT_MESSAGE_RECIPIENT_USER_ID, null));
        reportMessage.setPublisherId(getString(jsonMap, FIELD_MESSAGE_PUBLISHER_ID, null));
        reportMessage.setBundleId(getString(jsonMap, FIELD_MESSAGE_BUNDLE_ID, null));
        reportMessage.setMapId(getString(jsonMap, FIELD_MESSAGE_MAP_ID, null));
        reportMessage.setMapObjectId(getString(jsonMap, FIELD_REPORT_MESSAGE_MAP_OBJECT_ID, null));
        reportMessage.setSummary(getStringMultiValue(jsonMap, FIELD_REPORT_MESSAGE_SUMMARY, null));
        reportMessage.setPublicReport(getBoolean(jsonMap, FIELD_REPORT_MESSAGE_PUBLIC_REPORT, false));
    }

    /**
     * Reads the same keys as the report reader apart from recipientUserId, which is not read here.
     */
    private void convertToEmergencyMessage(EmergencyMessage emergencyMessage, JSONMap jsonMap) {
        emergencyMessage.setPublisherId(getString(jsonMap, FIELD_MESSAGE_PUBLISHER_ID, null));
        emergencyMessage.setBundleId(getString(jsonMap, FIELD_MESSAGE_BUNDLE_ID, null));
        emergencyMessage.setMapId(getString(jsonMap, FIELD_MESSAGE_MAP_ID, null));
        emergencyMessage.setMapObjectId(getString(jsonMap, FIELD_REPORT_MESSAGE_MAP_OBJECT_ID, null));
        emergencyMessage.setSummary(getStringMultiValue(jsonMap, FIELD_REPORT_MESSAGE_SUMMARY, null));
        emergencyMessage.setPublicReport(getBoolean(jsonMap, FIELD_REPORT_MESSAGE_PUBLIC_REPORT, false));
    }

    /**
     * Publisher messages have no map object, summary or public flag, but they are the only
     * subclass that reads applicationId.
     */
    private void convertToPublisherMessage(PublisherMessage publisherMessage, JSONMap jsonMap) {
        publisherMessage.setPublisherId(getString(jsonMap, FIELD_MESSAGE_PUBLISHER_ID, null));
        publisherMessage.setBundleId(getString(jsonMap, FIELD_MESSAGE_BUNDLE_ID, null));
        publisherMessage.setApplicationId(getString(jsonMap, FIELD_MESSAGE_APPLICATION_ID, null));
        publisherMessage.setMapId(getString(jsonMap, FIELD_MESSAGE_MAP_ID, null));
    }

    private void convertReportMessageToJSON(JSONMap map, ReportMessage reportMessage) {
        // The type string is put unconditionally, so any ReportMessage written here reads back as
        // a ReportMessage.
        map.put(FIELD_MESSAGE_TYPE, TYPE_TERRAIN_REPORT);
        if (reportMessage.getRecipientUserId() != null) {
            map.put(FIELD_REPORT_MESSAGE_RECIPIENT_USER_ID, reportMessage.getRecipientUserId());
        }
        if (reportMessage.getPublisherId() != null) {
            map.put(FIELD_MESSAGE_PUBLISHER_ID, reportMessage.getPublisherId());
        }
        if (reportMessage.getBundleId() != null) {
            map.put(FIELD_MESSAGE_BUNDLE_ID, reportMessage.getBundleId());
        }
        if (reportMessage.getMapId() != null) {
            map.put(FIELD_MESSAGE_MAP_ID, reportMessage.getMapId());
        }
        if (reportMessage.getMapObjectId() != null) {
            map.put(FIELD_REPORT_MESSAGE_MAP_OBJECT_ID, reportMessage.getMapObjectId());
        }
        if (reportMessage.getSummary() != null) {
            map.put(FIELD_REPORT_MESSAGE_SUMMARY, reportMessage.getSummary().toJSONMap());
        }
        // As with dataOnly, only a true publicReport is written.
        if (reportMessage.isPublicReport()) {
            map.put(FIELD_REPORT_MESSAGE_PUBLIC_REPORT, reportMessage.isPublicReport());
        }
    }

    private void convertEmergencyMessageToJSON(JSONMap map, EmergencyMessage emergencyMessage) {
        map.put(FIELD_MESSAGE_TYPE, TYPE_EMERGENCY);
        if (emergencyMessage.getPublisherId() != null) {
            map.put(FIELD_MESSAGE_PUBLISHER_ID, emergencyMessage.getPublisherId());
        }
        if (emergencyMessage.getBundleId() != null) {
            map.put(FIELD_MESSAGE_BUNDLE_ID, emergencyMessage.getBundleId());
        }
        if (emergencyMessage.getMapId() != null) {
            map.put(FIELD_MESSAGE_MAP_ID, emergencyMessage.getMapId());
        }
        if (emergencyMessage.getMapObjectId() != null) {
            map.put(FIELD_REPORT_MESSAGE_MAP_OBJECT_ID, emergencyMessage.getMapObjectId());
        }
        if (emergencyMessage.getSummary() != null) {
            map.put(FIELD_REPORT_MESSAGE_SUMMARY, emergencyMessage.getSummary().toJSONMap());
        }
        if (emergencyMessage.isPublicReport()) {
            map.put(FIELD_REPORT_MESSAGE_PUBLIC_REPORT, emergencyMessage.isPublicReport());
        }
    }

    /**
     * Writes the same fields that convertToPublisherMessage reads, each one left out when null.
     */
    private void convertPublisherMessageToJSON(JSONMap map, PublisherMessage publisherMessage) {
        map.put(FIELD_MESSAGE_TYPE, TYPE_PUBLISHER);
        if (publisherMessage.getPublisherId() != null) {
            map.put(FIELD_MESSAGE_PUBLISHER_ID, publisherMessage.getPublisherId());
        }
        if (publisherMessage.getBundleId() != null) {
            map.put(FIELD_MESSAGE_BUNDLE_ID, publisherMessage.getBundleId());
        }
        if (publisherMessage.getApplicationId() != null) {
            map.put(FIELD_MESSAGE_APPLICATION_ID, publisherMessage.getApplicationId());
        }
        if (publisherMessage.getMapId() != null) {
            map.put(FIELD_MESSAGE_MAP_ID, publisherMessage.getMapId());
        }
    }
}
