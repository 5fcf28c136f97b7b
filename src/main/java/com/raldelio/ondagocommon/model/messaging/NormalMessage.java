package com.raldelio.ondagocommon.model.messaging;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A plain message with a title and a text, such as one received as a push notification.
 */
public class NormalMessage extends Message {

	public NormalMessage(MultiValue<String> title, MultiValue<String> message) {
		setTitle(title);
		setMessage(message);
	}
}
