package com.raldelio.ondagocommon.model;

/**
 * A notification topic for a whole map.
 */
public class NotificationTopicMap extends NotificationTopic {

	public NotificationTopicMap(String id) {
		super(id);
	}

}
